/*
 * Tests S2Offerwall's static API under Robolectric. It covers where the app id comes from, how the
 * ad id is read at each start, how offerwall URLs are built, consent state and its dialog,
 * startActivity with its consent prompt and popup animation, and S2Log's level filter. Every test
 * begins from TestSupport.reset, so no core exists until a test calls start.
 */
package s2.adapi.sdk.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static s2.adapi.sdk.offerwall.TestSupport.idle;
import static s2.adapi.sdk.offerwall.TestSupport.lastLoadedUrl;
import static s2.adapi.sdk.offerwall.TestSupport.start;
import static s2.adapi.sdk.offerwall.TestSupport.webViewOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import s2.adapi.sdk.offerwall.impl.Constants;
import s2.adapi.sdk.offerwall.impl.SdkCore;

@RunWith(RobolectricTestRunner.class)
public class S2OfferwallTest {
	/**
	 * These are the expected URL prefixes: MAIN without popup builds the first, and a named
	 * placement or an unstarted core builds the second.
	 */
	private static final String MAINWALL = "https://ads.offerwall.example/api/main/offerwall/reqmain?app_id=";
	private static final String OFFERWALL = "https://ads.offerwall.example/api/main/offerwall/reqlist?app_id=";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/**
	 * Writes s2_app_id into the package's manifest meta-data as Robolectric reports it; start
	 * reads this value when no app id was set in code.
	 */
	private void setManifestAppId(String appId) {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("s2_app_id", appId);
	}

	@Test
	public void startFailsWithoutAnAppId() throws Exception {
		// With no app id in code or manifest, initSdk reports failure and getOfferwallUrl returns
		// null.
		assertFalse(start(app));
		assertFalse(S2Offerwall.isInitialized());
		assertNull(S2Offerwall.getOfferwallUrl(app, S2Offerwall.MAIN, false));
	}

	@Test
	public void appIdComesFromCodeBeforeTheManifest() throws Exception {
		setManifestAppId("manifest-app");
		assertTrue(start(app));
		assertTrue(S2Offerwall.isInitialized());
		assertTrue(S2Offerwall.getOfferwallUrl(app, S2Offerwall.MAIN, false).startsWith(MAINWALL + "manifest-app&"));

		// reset does not touch the manifest value, so this second start shows that setAppId wins
		// over it.
		TestSupport.reset();
		S2Offerwall.setAppId(app, "code-app");
		assertTrue(start(app));
		assertTrue(S2Offerwall.getOfferwallUrl(app, S2Offerwall.MAIN, false).startsWith(MAINWALL + "code-app&"));
	}

	@Test
	public void adIdIsReadAtEachStartAndKeptWhileTrackingIsLimited() throws Exception {
		// The advertising-id client reads its id and limit-ad-tracking flag from this preferences
		// file, so the test can change what the next start will see.
		SharedPreferences device = app.getSharedPreferences("adid_stub", Context.MODE_PRIVATE);
		S2Offerwall.setAppId(app, "app");
		assertNull(S2Offerwall.getADID());
		assertTrue(start(app));
		assertEquals(device.getString("adid", null), S2Offerwall.getADID());

		device.edit().putString("adid", "renewed").commit();
		// The first start took whatever id the file held; changing the file and starting again
		// replaces the stored ad id.
		assertTrue(start(app));  // a second start refreshes the ad id
		String adid = S2Offerwall.getADID();
		assertEquals("renewed", adid);

		// With tracking limited, the new "hidden" id is not taken and the id from the previous
		// start stays.
		device.edit().putBoolean("limit_ad_tracking", true).putString("adid", "hidden").commit();
		assertTrue(start(app));
		assertEquals(adid, S2Offerwall.getADID());

		// The app-set id arrives later on the main looper. The URL then carries adid, asid and
		// app_pkg in that order.
		String asid = TestSupport.awaitAppSetId(app);
		assertFalse(asid.isEmpty());
		String url = S2Offerwall.getOfferwallUrl(app, S2Offerwall.MAIN, false);
		assertTrue(url, url.contains("&adid=" + adid + "&asid=" + asid + "&app_pkg=" + app.getPackageName() + "&"));
	}

	@Test
	public void offerwallUrlRules() throws Exception {
		// A core that was never started still builds a list URL, with app_id written as "null" and
		// only ph_os and sdk_ver after it.
		assertEquals(OFFERWALL + "null&ph_os=Android&sdk_ver=1.07", new SdkCore().getOfferwallUrl(false));

		S2Offerwall.setAppId(app, "app");
		assertTrue(start(app));
		String main = S2Offerwall.getOfferwallUrl(app, S2Offerwall.MAIN, false);
		assertTrue(main.startsWith(MAINWALL + "app&"));
		assertTrue(main.endsWith("&ph_os=Android&sdk_ver=1.07"));

		S2Offerwall.setUserName(app, "kim");
		assertEquals("kim", S2Offerwall.getUserName(app));
		// The placement name is form-encoded (space becomes +, & becomes %26), pub_user_nm follows
		// sdk_ver, and a popup ends with embed_yn=P.
		String popup = S2Offerwall.getOfferwallUrl(app, "a b&c", true);
		assertTrue(popup.startsWith(OFFERWALL + "app&"));
		assertTrue(popup.endsWith("&sdk_ver=1.07&pub_user_nm=kim&plcmt_nm=a+b%26c&embed_yn=P"));

		// resetUserName leaves an empty string, not null, and the main URL is then the same as the
		// one built before any name was set.
		S2Offerwall.resetUserName(app);
		assertEquals("", S2Offerwall.getUserName(app));
		assertEquals(main, S2Offerwall.getOfferwallUrl(app, S2Offerwall.MAIN, false));
	}

	@Test
	public void consentIsRequiredUntilAgreedOrSkipped() {
		// With fresh preferences the dialog is required and nothing is agreed, so consent is
		// required. It stops being required once the user agrees or once the dialog requirement is
		// turned off.
		assertTrue(S2Offerwall.isConsentDialogRequired(app));
		assertFalse(S2Offerwall.isConsentAgreed(app));
		assertTrue(S2Offerwall.isConsentRequired(app));

		S2Offerwall.setConsentAgreed(app, true);
		assertTrue(S2Offerwall.isConsentAgreed(app));
		assertFalse(S2Offerwall.isConsentRequired(app));

		S2Offerwall.setConsentAgreed(app, false);
		S2Offerwall.setConsentDialogRequired(app, false);
		assertFalse(S2Offerwall.isConsentDialogRequired(app));
		assertFalse(S2Offerwall.isConsentRequired(app));
	}

	@Test
	public void consentDialogStoresTheAnswerAndRunsItsCallback() {
		Activity publisher = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> ran = new ArrayList<>();

		// Denying dismisses the dialog, stores consent_yn as "N" and runs the deny callback.
		S2Offerwall.showConsentDialog(publisher, () -> ran.add("agree"), () -> ran.add("deny"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.consentDeny).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("N", Constants.getPreferences(app).getString("consent_yn", null));

		// The overload that takes a layout plus agree and deny view ids behaves the same way when
		// given the SDK's own layout.
		S2Offerwall.showConsentDialog(publisher, R.layout.offerwall_consent_dialog, R.id.consentAgree, R.id.consentDeny, () -> ran.add("agree"));
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.consentAgree).performClick();
		assertTrue(S2Offerwall.isConsentAgreed(publisher));

		ShadowAlertDialog.reset();
		// Once consent is agreed, no dialog is shown and the callback runs at once, which makes
		// the order deny, agree, at once.
		S2Offerwall.showConsentDialog(publisher, () -> ran.add("at once"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(List.of("deny", "agree", "at once"), ran);
	}

	@Test
	public void startActivityAsksForConsentThenOpensTheMainWall() throws Exception {
		S2Offerwall.setAppId(app, "app");
		assertTrue(start(app));
		Activity publisher = Robolectric.buildActivity(Activity.class).setup().get();

		// While consent is required and not given, startActivity starts nothing until the user
		// agrees in the dialog.
		S2Offerwall.startActivity(publisher, S2Offerwall.MAIN);
		assertNull(shadowOf(publisher).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.consentAgree).performClick();

		Intent intent = shadowOf(publisher).getNextStartedActivity();
		assertEquals(S2OfferwallActivity.class.getName(), intent.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(S2OfferwallActivity.class, intent).setup().get();
		idle();
		assertEquals(S2Offerwall.getOfferwallUrl(app, S2Offerwall.MAIN, false), lastLoadedUrl(webViewOf(screen)));
	}

	@Test
	public void popupStyleSlidesInFromBelowAndLoadsThePlacementAsPopup() throws Exception {
		S2Offerwall.setAppId(app, "app");
		S2Offerwall.setConsentDialogRequired(app, false);
		assertTrue(start(app));
		Activity publisher = Robolectric.buildActivity(Activity.class).setup().get();

		// A popup start sets present_type "P" and the slide-from-bottom enter animation. The
		// screen then loads the placement with embed_yn=P as the last parameter.
		S2Offerwall.startActivity(publisher, "event", true);
		assertEquals(R.anim.slide_from_bottom, shadowOf(publisher).getPendingTransitionEnterAnimationResourceId());
		Intent intent = shadowOf(publisher).getNextStartedActivity();
		assertEquals("P", intent.getStringExtra("present_type"));
		Activity screen = Robolectric.buildActivity(S2OfferwallActivity.class, intent).setup().get();
		idle();
		assertTrue(lastLoadedUrl(webViewOf(screen)).endsWith("&plcmt_nm=event&embed_yn=P"));

		S2Offerwall.startActivity(app, "event", true);  // from the application or a service: in a new task
		assertTrue((shadowOf(app).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void logLevelDecidesWhatIsWritten() {
		// At ERROR only e1 is written, at INFO i2 passes but d2 does not, and DEBUG lets d3
		// through, so the levels rank DEBUG below INFO below ERROR.
		S2Log.setLogLevel(S2Log.ERROR);
		S2Log.d("d1");
		S2Log.i("i1");
		S2Log.e("e1");
		S2Log.setLogLevel(S2Log.INFO);
		S2Log.d("d2");
		S2Log.i("i2");
		S2Log.setLogLevel(S2Log.DEBUG);
		S2Log.d("d3");

		List<String> written = ShadowLog.getLogsForTag(S2Log.TAG).stream()
				.map(item -> item.type + ":" + item.msg).collect(Collectors.toList());
		assertEquals(List.of(Log.ERROR + ":e1", Log.INFO + ":i2", Log.DEBUG + ":d3"), written);
	}
}

/*
 * Runs S2OfferwallActivity under Robolectric with the SDK started and the consent dialog turned
 * off, recording global listener events with a "global-" prefix. The tests check three things. A
 * close link finishes the screen, while a login link reaches only the app. A child screen opened
 * by an embed_yn=M link makes its parent page run S2Sdk.onShow when it is destroyed. The image
 * chooser first asks for the media permission, then hands the picked URI, or null on cancel, to
 * the page's callback.
 */
package s2.adapi.sdk.offerwall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static s2.adapi.sdk.offerwall.TestSupport.OFFERWALL_PAGE;
import static s2.adapi.sdk.offerwall.TestSupport.follow;
import static s2.adapi.sdk.offerwall.TestSupport.idle;
import static s2.adapi.sdk.offerwall.TestSupport.lastLoadedUrl;
import static s2.adapi.sdk.offerwall.TestSupport.start;
import static s2.adapi.sdk.offerwall.TestSupport.webViewOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class S2OfferwallActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// reset clears the static core and listener left by an earlier test, so each test here
		// starts its own SDK.
		TestSupport.reset();
		S2Offerwall.setAppId(app, "app");
		S2Offerwall.setConsentDialogRequired(app, false);
		assertTrue(start(app));
		S2Offerwall.setEventListener(TestSupport.recorder(events, "global-"));
	}

	/**
	 * Builds the screen with only placement_nm set, as for the main wall, and idles the main
	 * looper so that anything posted during setup has run before the test looks at the WebView.
	 */
	private Activity mainWall() {
		Intent intent = new Intent(app, S2OfferwallActivity.class).putExtra("placement_nm", S2Offerwall.MAIN);
		Activity screen = Robolectric.buildActivity(S2OfferwallActivity.class, intent).setup().get();
		idle();
		return screen;
	}

	@Test
	public void closeLinkFinishesTheScreenAndLoginGoesToTheApp() {
		Activity screen = mainWall();
		WebView webView = webViewOf(screen);
		assertEquals(S2Offerwall.getOfferwallUrl(app, S2Offerwall.MAIN, false), lastLoadedUrl(webView));

		assertTrue(follow(webView, "login://kim"));
		assertEquals(List.of("global-login:kim"), events);
		assertFalse(screen.isFinishing());
		assertTrue(follow(webView, "close://"));
		assertTrue(screen.isFinishing());
		assertEquals(List.of("global-login:kim"), events);
	}

	@Test
	public void pageScreenOpenedFromTheWallShowsTheWallAgainWhenItEnds() {
		Activity first = mainWall();
		WebView firstPage = webViewOf(first);
		// The parent page is first reported as a finished offerwall page. Only after that does the
		// embed_yn=M link open a child screen, and the parent receive the setPubUserName call
		// checked below.
		shadowOf(firstPage).getWebViewClient().onPageFinished(firstPage, OFFERWALL_PAGE);

		assertTrue(follow(firstPage, OFFERWALL_PAGE + "&embed_yn=M"));
		Intent intent = shadowOf(first).getNextStartedActivity();
		ActivityController<S2OfferwallActivity> second = Robolectric.buildActivity(S2OfferwallActivity.class, intent).setup();
		idle();
		assertEquals(OFFERWALL_PAGE + "&embed_yn=M", lastLoadedUrl(webViewOf(second.get())));
		assertEquals("javascript:S2Offerwall.setPubUserName('')", lastLoadedUrl(firstPage));

		// Destroying the child passes its parent_key to removeActivityKey, which makes the first
		// page load S2Sdk.onShow.
		second.pause().stop().destroy();
		assertEquals("javascript:S2Sdk.onShow()", lastLoadedUrl(firstPage));
	}

	@Test
	public void imageUploadAsksForPermissionThenHandsThePickedImageToThePage() {
		Activity screen = mainWall();
		WebView webView = webViewOf(screen);
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		List<Uri[]> picked = new ArrayList<>();

		// Without READ_MEDIA_IMAGES the chooser returns false, starts no activity and only raises
		// a permission event.
		assertFalse(chrome.onShowFileChooser(webView, picked::add, null));
		assertEquals(List.of("global-permission:" + Manifest.permission.READ_MEDIA_IMAGES), events);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());

		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		assertTrue(chrome.onShowFileChooser(webView, picked::add, null));
		// A second request is refused while a chooser is still pending.
		assertFalse(chrome.onShowFileChooser(webView, picked::add, null));  // already open
		ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Uri image = Uri.parse("content://media/images/7");
		shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
		assertArrayEquals(new Uri[]{image}, picked.get(0));

		assertTrue(chrome.onShowFileChooser(webView, picked::add, null));
		// A cancelled pick still answers the callback, with null instead of an array.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(picked.get(1));
	}
}

/*
 * Tests S2OfferwallView placed directly in a plain publisher activity, by calling its
 * WebViewClient and WebChromeClient as the page would. The tests cover loading before start and
 * with consent, pushing the user name into a finished page, and how events are split between the
 * view's listener and the global one. They also cover which links open new screens, the install
 * check answered through requestInstallPay, ad-id settings and intent links, and JavaScript
 * dialogs and windows. setUp only sets the app id, so each test decides whether to start the SDK.
 */
package s2.adapi.sdk.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static s2.adapi.sdk.offerwall.TestSupport.OFFERWALL_PAGE;
import static s2.adapi.sdk.offerwall.TestSupport.follow;
import static s2.adapi.sdk.offerwall.TestSupport.idle;
import static s2.adapi.sdk.offerwall.TestSupport.lastLoadedUrl;
import static s2.adapi.sdk.offerwall.TestSupport.start;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class S2OfferwallViewTest {
	private final List<String> events = new ArrayList<>();
	private Activity publisher;
	private S2OfferwallView view;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		publisher = Robolectric.buildActivity(Activity.class).setup().get();
		S2Offerwall.setAppId(publisher, "app");
	}

	/** Lays the view out in the publisher's screen, as a layout would. */
	private void layOut() {
		// The view's first child is the WebView that TestSupport.webViewOf reads.
		view = new S2OfferwallView(publisher, null);
		publisher.setContentView(view);
		webView = TestSupport.webViewOf(view);
	}

	private void loadOfferwallPage() {
		// Reporting a finished offerwall page is what lets the view push JavaScript calls such as
		// setPubUserName into the page.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, OFFERWALL_PAGE);
	}

	@Test
	public void loadBeforeStartShowsTheNotInitializedPage() {
		S2Offerwall.setConsentDialogRequired(publisher, false);
		layOut();
		view.load(S2Offerwall.MAIN, false);
		idle();
		// Without a started core nothing is loaded by URL; instead the view shows inline HTML with
		// a not-initialized message.
		assertNull(lastLoadedUrl(webView));
		assertTrue(shadowOf(webView).getLastLoadData().data.contains("SDK not initialized"));
	}

	@Test
	public void loadAsksForConsentAndClosesWhenDenied() throws Exception {
		assertTrue(start(publisher));
		layOut();
		view.setEventListener(TestSupport.recorder(events, ""));

		view.load("event", true);
		// Denying consent sends a close event with a null message and loads nothing. A later load
		// asks again, and agreeing loads the popup URL.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.consentDeny).performClick();
		idle();
		assertEquals(List.of("close:null"), events);
		assertNull(lastLoadedUrl(webView));

		view.load("event", true);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.consentAgree).performClick();
		idle();
		assertEquals(S2Offerwall.getOfferwallUrl(publisher, "event", true), lastLoadedUrl(webView));
	}

	@Test
	public void userNameReachesALoadedPageEscaped() throws Exception {
		assertTrue(start(publisher));
		layOut();
		S2Offerwall.setUserName(publisher, "before");
		// A name set before any page has finished reaches nothing.
		assertNull(lastLoadedUrl(webView));

		loadOfferwallPage();
		assertEquals("javascript:S2Offerwall.setPubUserName('before')", lastLoadedUrl(webView));
		// The quote, backslash and newline are each escaped with a backslash before the name goes
		// into the single-quoted JavaScript string.
		S2Offerwall.setUserName(publisher, "o'k\\\n");
		assertEquals("javascript:S2Offerwall.setPubUserName('o\\'k\\\\\\n')", lastLoadedUrl(webView));
	}

	@Test
	public void eventsGoToTheViewListenerBeforeTheGlobalOne() {
		layOut();
		S2Offerwall.setEventListener(TestSupport.recorder(events, "global-"));
		assertTrue(follow(webView, "login://kim"));
		assertFalse(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> { }, null));
		view.setEventListener(TestSupport.recorder(events, ""));
		assertTrue(follow(webView, "close://done"));
		assertTrue(follow(webView, "login://lee"));
		assertEquals(List.of("global-login:kim", "global-permission:" + Manifest.permission.READ_MEDIA_IMAGES,
				"close:done", "login:lee"), events);
	}

	@Test
	public void offerwallLinksOpenNewScreensAndOtherLinksStayInThePage() throws Exception {
		assertTrue(start(publisher));
		layOut();
		ShadowActivity screen = shadowOf(publisher);

		// An embed_yn=M link on an offerwall page starts S2OfferwallActivity with the unchanged
		// URL, present_type "M", a parent_key and the slide-from-right animation.
		assertTrue(follow(webView, OFFERWALL_PAGE + "&embed_yn=M"));
		Intent page = screen.getNextStartedActivity();
		assertEquals(S2OfferwallActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(OFFERWALL_PAGE + "&embed_yn=M", page.getStringExtra("url_to_load"));
		assertEquals("M", page.getStringExtra("present_type"));
		assertNotNull(page.getStringExtra("parent_key"));
		assertEquals(R.anim.slide_from_right, screen.getPendingTransitionEnterAnimationResourceId());

		// An embed_yn=P link becomes a popup screen whose URL carries embed_yn=S instead, sliding
		// in from below.
		assertTrue(follow(webView, OFFERWALL_PAGE + "&embed_yn=P"));
		Intent popup = screen.getNextStartedActivity();
		assertEquals(OFFERWALL_PAGE + "&embed_yn=S", popup.getStringExtra("url_to_load"));
		assertEquals("P", popup.getStringExtra("present_type"));
		assertEquals(R.anim.slide_from_bottom, screen.getPendingTransitionEnterAnimationResourceId());

		// A link without embed_yn, one on a different host and about:blank are all left to the
		// WebView and start nothing.
		assertFalse(follow(webView, OFFERWALL_PAGE));
		assertFalse(follow(webView, "https://adsnapplay.io/offerwall/list?embed_yn=M"));
		assertFalse(follow(webView, "about:blank"));
		assertNull(screen.getNextStartedActivity());
	}

	@Test
	public void installCheckAnswersThePage() throws Exception {
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		shadowOf(publisher.getPackageManager()).installPackage(game);
		publisher.getPackageManager().setInstallerPackageName("com.example.game", "com.android.vending");
		layOut();
		loadOfferwallPage();

		// A payinst link carries package, code, number and installer. An installer of * accepts
		// any recorded installer, while a named one must match, and the Y or N answer goes to
		// requestInstallPay.
		assertTrue(follow(webView, "payinst://com.example.game/code1/77/*"));
		idle();
		assertEquals("javascript:S2Offerwall.requestInstallPay('code1',77,'Y')", lastLoadedUrl(webView));
		assertTrue(follow(webView, "payinst://com.example.game/code2/78/com.other.store"));
		idle();
		assertEquals("javascript:S2Offerwall.requestInstallPay('code2',78,'N')", lastLoadedUrl(webView));

		// A link with no installer segment is still taken over but gets no answer, so the last
		// call is still the previous one.
		assertTrue(follow(webView, "payinst://com.example.game/code3/79"));
		idle();
		assertEquals("javascript:S2Offerwall.requestInstallPay('code2',78,'N')", lastLoadedUrl(webView));
	}

	@Test
	public void adIdAndIntentLinksOpenOtherScreens() {
		layOut();
		assertTrue(follow(webView, "adid://settings"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(publisher).getNextStartedActivity().getAction());

		// An intent: link is parsed into an intent for its package, with the scheme rebuilt into
		// the data string and the browsable category added.
		assertTrue(follow(webView, "intent://open#Intent;scheme=game;package=com.example.game;end"));
		Intent app = shadowOf(publisher).getNextStartedActivity();
		assertEquals("com.example.game", app.getPackage());
		assertEquals("game://open", app.getDataString());
		assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
	}

	@Test
	public void pageDialogsAndWindows() {
		layOut();
		view.setEventListener(TestSupport.recorder(events, ""));
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		List<Boolean> answers = new ArrayList<>();

		// An alert shows its message in a dialog and confirms the result from the positive button.
		// A confirm's negative button cancels its result.
		assertTrue(chrome.onJsAlert(webView, OFFERWALL_PAGE, "hello", new JsResult(r -> answers.add(r.getResult()))));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("hello", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of(true), answers);
		JsResult confirm = new JsResult(r -> answers.add(r.getResult()));
		assertTrue(chrome.onJsConfirm(webView, OFFERWALL_PAGE, "sure?", confirm));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(shadowOf(confirm).wasCancelled());

		WebView.WebViewTransport transport = webView.new WebViewTransport();
		// A new window gets its own WebView. Its links open as an external ACTION_VIEW intent, and
		// closing the window sends a close event with a null message.
		assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
		WebView window = transport.getWebView();
		assertTrue(follow(window, "https://shop.example/item"));
		Intent browser = shadowOf(publisher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://shop.example/item", browser.getDataString());

		chrome.onCloseWindow(window);
		assertEquals(List.of("close:null"), events);
	}
}

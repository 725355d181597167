package s2.adapi.sdk.offerwall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import s2.adapi.sdk.offerwall.impl.Constants;

/** What the tests share: a fresh SDK state, a start that waits, and the page's side of a WebView. */
final class TestSupport {
	static final String OFFERWALL_PAGE = "https://ads.snapplay.io/offerwall/list?cat=1";

	private TestSupport() { }

	/** S2Offerwall's statics outlive a Robolectric test: each test starts from an SDK not yet started. */
	static void reset() throws Exception {
		Field sdkCore = S2Offerwall.class.getDeclaredField("sdkCore");
		sdkCore.setAccessible(true);
		sdkCore.set(null, null);
		S2Offerwall.eventListener = null;
		S2Log.setLogLevel(S2Log.INFO);
	}

	/** initSdk as an app calls it; waits for its listener and runs what it left on the main looper. */
	static boolean start(Context context) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		boolean[] succeeded = {false};
		S2Offerwall.initSdk(context, new S2Offerwall.InitializeListener() {
			@Override
			public void onSuccess() {
				succeeded[0] = true;
				done.countDown();
			}

			@Override
			public void onFailure() {
				done.countDown();
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		idle();
		return succeeded[0];
	}

	/** The app-set id comes back on the main looper after start, once the client has it. */
	static String awaitAppSetId(Context context) throws InterruptedException {
		for (int i = 0; i < 100 && Constants.getPreferences(context).getString("asid", "").isEmpty(); i++) {
			Thread.sleep(50);
			idle();
		}
		return Constants.getPreferences(context).getString("asid", "");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static WebView webViewOf(S2OfferwallView view) {
		return (WebView) view.getChildAt(0);
	}

	static WebView webViewOf(Activity screen) {
		ViewGroup content = screen.findViewById(android.R.id.content);
		return webViewOf((S2OfferwallView) content.getChildAt(0));
	}

	/** The page following a link: true when the SDK took the link over. */
	static boolean follow(WebView webView, String url) {
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		});
	}

	static String lastLoadedUrl(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** An event listener that writes down what it gets, as "close:", "login:" or "permission:" lines. */
	static S2Offerwall.EventListener recorder(List<String> events, String prefix) {
		return new S2Offerwall.EventListener() {
			@Override
			public void onLoginRequested(String userNameToLogin) { events.add(prefix + "login:" + userNameToLogin); }

			@Override
			public void onCloseRequested(String message) { events.add(prefix + "close:" + message); }

			@Override
			public void onPermissionRequested(String permission) { events.add(prefix + "permission:" + permission); }
		};
	}
}

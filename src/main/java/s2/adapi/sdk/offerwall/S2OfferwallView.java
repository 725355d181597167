/*
 * Hosts a WebView that shows the offerwall page and bridges it to the app. load() checks consent,
 * then builds the URL through S2Offerwall and loads it on the UI thread. The WebViewClient
 * intercepts custom-scheme links (close, login, install check, ad ID) and offerwall links that
 * must open in a new S2OfferwallActivity. Once an offerwall page finishes loading, the view pushes
 * the user name into the page's JavaScript and keeps it current through a LiveData observer that
 * is registered while the view is attached. When it launches a child activity, it registers its
 * random key with SdkCore and calls the page's onShow once that key leaves the shared key set.
 */
package s2.adapi.sdk.offerwall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.Set;
import java.util.UUID;

import s2.adapi.sdk.offerwall.impl.Constants;
import s2.adapi.sdk.offerwall.impl.SdkCore;
import s2.adapi.sdk.offerwall.impl.Utils;

/**
 * 퍼블리셔가 오퍼월창 등을 이용하는 화면에 적용할 수 있는 View 클래스
 */
public class S2OfferwallView extends RelativeLayout {
	/**
	 * Per-view listener; when set, it takes precedence over S2Offerwall.eventListener for close,
	 * login and permission events.
	 */
	private S2Offerwall.EventListener eventListener = null;

	private WebView webView = null;
	private String pubUserName = "";
	/**
	 * True only while the current page is an offerwall page; every invokeJavascript_* method does
	 * nothing while it is false, so no script is sent to other pages or to a page that has not
	 * finished loading.
	 */
	private boolean offerwallLoaded = false;
	/**
	 * Random per-view key, passed to child activities as parent_key and tracked in SdkCore's key
	 * set to detect when the child is gone.
	 */
	private final String activityKey = UUID.randomUUID().toString();

	/**
	 * Registered in onAttachedToWindow. It caches the name so onPageFinished can resend it after a
	 * reload, and pushes it at once if an offerwall page is already loaded.
	 */
	private final Observer<String> userNameObserver = userName -> {
		this.pubUserName = userName;
		invokeJavascript_setPubUserName(userName);
	};

	/**
	 * Runs on each change of the key set; once this view's key is absent, it notifies the page and
	 * unregisters itself, so onShow is sent once per launch.
	 */
	private final Observer<Set<String>> activityKeyObserver = keys -> {
		if (!keys.contains(activityKey)) {
			invokeJavascript_onShow();
			removeActivityKeyObserver();
		}
	};

	private void removeActivityKeyObserver() {
		SdkCore sdkCore = S2Offerwall.getCoreInstance();
		if (sdkCore != null) {
			LiveData<Set<String>> liveActivityKeys = sdkCore.getActivityKeys();
			if (liveActivityKeys != null) {
				liveActivityKeys.removeObserver(activityKeyObserver);
			}
		}
	}

	/**
	 * Fragments are matched by substring, not prefix, against the path of URLs on the offerwall
	 * host; e.g. the path /v1/offerwall/main/x matches through /offerwall/main.
	 */
	private final String[] offerwallPaths = {
			"/offerwall/list",
			"/offerwall/info",
			"/offerwall/help",
			"/offerwall/main",
			"event/page/",
	};

	/**
	 * Loaded in place of a URL when getOfferwallUrl returns null because no SdkCore exists yet.
	 */
	private static final String ERROR_HTML_NOT_INITIALIZED = "<html><body>SDK not initialized</body></html>";

	private final int FILE_CHOOSER_REQUEST_CODE = 1127;
	/**
	 * Holds the WebView's file-chooser callback between openFileChooserActivity and
	 * handleFileChooserActivityResult; a non-null value means a chooser is open.
	 */
	private ValueCallback<Uri[]> filePathCallbackGlobal = null;

	private void invokeJavascript_setPubUserName(String userName) {
		S2Log.d("#### invoke javascript  " + userName + ", " + offerwallLoaded);

		if (webView != null && offerwallLoaded) {
			// Escaping keeps quotes, backslashes and line breaks in the name from ending the
			// single-quoted JS literal; e.g. a'b is sent as a\'b.
			webView.loadUrl("javascript:S2Offerwall.setPubUserName('" + escapeJsString(userName) + "')");
		}
	}

	// 자바스크립트 문자열 리터럴 안에 넣을 수 있도록 특수 문자를 이스케이프한다
	private String escapeJsString(String value) {
		if (value == null) return null;

		// Backslashes are doubled first; doing it later would also double the backslashes just
		// added before quotes.
		return value.replace("\\", "\\\\")
				.replace("'", "\\'")
				.replace("\n", "\\n")
				.replace("\r", "\\r");
	}

	private void invokeJavascript_onShow() {
		if (webView != null && offerwallLoaded) {
			webView.loadUrl("javascript:S2Sdk.onShow()");
		}
	}

	private void invokeJavascript_requestInstallPay(String actionCode, String deviceKey, boolean isInstalled) {
		if (webView != null && offerwallLoaded) {
			String url = String.format("javascript:S2Offerwall.requestInstallPay('%s',%s,'%s')", actionCode, deviceKey, isInstalled ? "Y" : "N");
			webView.loadUrl(url);
		}
	}

	private void onCloseRequested(String message) {
		// 오퍼월창에서 이벤트를 받아 처리할 때 우선 순위 : 뷰에 별도로 등록된 리스너, 전역 리스너
		if (eventListener != null) {
			eventListener.onCloseRequested(message);
		}
		else if (S2Offerwall.eventListener != null) {
			S2Offerwall.eventListener.onCloseRequested(message);
		}
	}

	private void onLoginRequested(String username) {
		// 오퍼월창에서 이벤트를 받아 처리할 때 우선 순위 : 뷰에 별도로 등록된 리스너, 전역 리스너
		if (eventListener != null) {
			eventListener.onLoginRequested(username);
		}
		else if (S2Offerwall.eventListener != null) {
			S2Offerwall.eventListener.onLoginRequested(username);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		SdkCore sdkCore = S2Offerwall.getCoreInstance();
		if (sdkCore != null) {
			// observeForever is not tied to a lifecycle, so onDetachedFromWindow must remove this
			// observer; if SdkCore did not exist at attach time, this view never observes name
			// changes.
			sdkCore.getCurrentUserName().observeForever(userNameObserver);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		SdkCore sdkCore = S2Offerwall.getCoreInstance();
		if (sdkCore != null) {
			sdkCore.getCurrentUserName().removeObserver(userNameObserver);
		}

		// Also drops any pending child-activity observer, so a detached view is no longer
		// notified.
		removeActivityKeyObserver();
	}

	/**
	 * Only the XML-inflation constructor exists; init builds and adds the WebView immediately.
	 */
	public S2OfferwallView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init(context);
	}

	public void setEventListener(S2Offerwall.EventListener eventListener) {
		this.eventListener = eventListener;
	}

	/**
	 * 오퍼월을 로드한다. 개인정보 수집 동의가 필요하면 동의 팝업창을 먼저 띄운다.
	 *
	 * - placementName 에 월 이름을 제공한다. 메인 월을 사용하려면 MAIN 을 지정하면 된다.
	 * - isPopupStyle 을 true 로 제공하면 팝업 형태 월을, false 로 제공하면 페이지 형태 월을 띄운다.
	 *
	 * @param placementName 월 명 (만약 개별 명이 아니고 메인월이라면 MAIN 타입 사용)
	 * @param isPopupStyle 페이지 스타일 월인지, 팝업 스타일 월인지 여부
	 */
	public void load(String placementName, boolean isPopupStyle) {
		// If the user denies consent, a close request with a null message goes to the listeners
		// and nothing is loaded.
		if (S2Offerwall.isConsentRequired(getContext())) {
			S2Offerwall.showConsentDialog(getContext(), () -> {
				loadInternal(placementName, isPopupStyle);
			}, () -> {
				onCloseRequested(null);
			});
		}
		else {
			loadInternal(placementName, isPopupStyle);
		}
	}

	private void loadInternal(String placementName, boolean isPopupStyle) {
		// Posted to the view's message queue so the WebView is touched on the UI thread after the
		// current call returns.
		post(() -> {
			String url = S2Offerwall.getOfferwallUrl(getContext(), placementName, isPopupStyle);  // 최신 userName 이 반영되도록...
			if (url == null) {
				webView.loadData(ERROR_HTML_NOT_INITIALIZED, "text/html", "utf-8");
			}
			else {
				webView.loadUrl(url);
			}
		});
	}

	/**
	 * Loads a given URL directly, without the consent check or URL building that load() does.
	 */
	void loadUrl(String url) {
		post(() -> {
			webView.loadUrl(url);
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init(Context context) {
		// SDK 디버그 빌드에서만 웹뷰 디버깅을 활성화한다
		if (Constants.IS_DEBUG) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		params.setMargins(0, 0, 0, 0);

		webView = new WebView(context);
		webView.setPadding(0,0,0,0);

		webView.getSettings().setJavaScriptEnabled(true);
		// With multiple windows on, target=_blank links and window.open reach onCreateWindow below
		// instead of replacing this page.
		webView.getSettings().setSupportMultipleWindows(true);  // multi window 지원
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				WebView newwin = getWebViewForPopup(view);

				// 팝업 창을 띄우기 때문에 약속된 API 로 새 윈도우를 초기화하고 resultMsg 를 이용하여 윈도우가 떴음을 알림
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newwin);
				resultMsg.sendToTarget();

				return true;
			}

			@Override
			public void onCloseWindow(WebView window) {
				// window.close() from the page is handled as a close request with no message.
				onCloseRequested(null);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Native dialog in place of the JS alert; the JsResult must be confirmed or the
				// page's script stays blocked, so the dialog can only be left through OK.
				new AlertDialog.Builder(view.getContext())
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> result.confirm())
						.setCancelable(false)
						.create()
						.show();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				// OK and Cancel map to confirm() returning true or false in the page; the dialog
				// is not cancelable, so the result is always settled.
				new AlertDialog.Builder(view.getContext())
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> result.confirm())
						.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> result.cancel())
						.setCancelable(false)
						.create()
						.show();
				return true;
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// 콘솔 메시지는 출력하지 않는다.
				return true;
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				// When openFileChooserActivity returns false, the callback is not kept, and the
				// WebView learns that no chooser will answer it.
				return openFileChooserActivity(filePathCallback);
			}

		});

		webView.setWebViewClient(new WebViewClient() {
			// Returning false lets the WebView load the URL itself; returning true means the link
			// was handled here.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				if (request == null) return false;

				Uri uri = request.getUrl();
				String url = uri.toString();
				String host = nullToEmpty(uri.getHost());
				String path = nullToEmpty(uri.getPath());

				S2Log.d("#### overrideUrlLoading " + url);

				if (url.equals("about:blank")) {
					return false;
				}
				else if (url.startsWith("http://") || url.startsWith("https://")) {

					// Offerwall links carrying embed_yn=M or embed_yn=P open in a new activity;
					// other offerwall links and all other http(s) links load in place.
					if (isOfferwallUrl(host, path)) {
						if (url.contains("embed_yn=M")) {  // 페이지 형태로 새 화면을 띄운다
							startOfferwallActivityWithUrl(url, false);
							return true;
						}
						else if (url.contains("embed_yn=P")) {  // 팝업 형태는 S 로 바꾸어 새 화면을 띄운다
							// e.g. .../offerwall/list?embed_yn=P becomes
							// .../offerwall/list?embed_yn=S and starts as a popup.
							url = url.replace("embed_yn=P", "embed_yn=S");
							startOfferwallActivityWithUrl(url, true);
							return true;
						}
						else {
							return false;
						}
					}
					else {
						return false;
					}
				}
				else if (url.startsWith("intent://")) {
					try {
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						// With the component and selector cleared and BROWSABLE added, the intent
						// is resolved only among activities that accept browsable intents, not a
						// component named in the link.
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						view.getContext().startActivity(intent);
						return true;
					} catch (Exception e) {
						// Parse errors and a missing handler both fall back to letting the WebView
						// load the URL.
						return false;
					}
				}
				else if (url.startsWith("close://")) {
					onCloseRequested(host);
					return true;
				}
				else if (url.startsWith("login://")) {
					onLoginRequested(host);
					return true;
				}
				else if (url.startsWith("payinst://")) {  // 앱 설치 여부를 확인하여 자바스크립트로 콜백
					String[] params = url.substring(10).split("/");  // appid/checkcode/deviceKey/flag
					if (params.length > 3) {
						final String appId = params[0];
						final String checkcode = params[1];
						final String deviceKey = params[2];
						final String flag = params[3];

						// The install check and the JS callback run later on the UI thread, after
						// this method has returned.
						post(() -> {
							boolean isInstalled = Utils.isInstalled(getContext(), appId, flag);
							invokeJavascript_requestInstallPay(checkcode, deviceKey, isInstalled);
						});
					}

					return true;
				}
				else if (url.startsWith("adid://")) {
					showAdidAlert(getContext());
					return true;
				}
				else {
					return false;
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Each finished page recomputes the flag, so returning to an offerwall page
				// re-enables scripts and resends the cached name.
				if (isOfferwallUrl(url)) {
					offerwallLoaded = true;

					invokeJavascript_setPubUserName(pubUserName);
				}
				else {
					offerwallLoaded = false;  // 오퍼월이 아닌 페이지로 이동하면 더 이상 스크립트를 호출하지 않는다
				}
			}
		});

		addView(webView);
		this.pubUserName = S2Offerwall.getUserName(context);  // onAttachedToWindow 에서 하지 않아도 되도록...
	}

	@NonNull
	private WebView getWebViewForPopup(WebView view) {
		// Created without being added to the layout; onCreateWindow hands it over through the
		// WebViewTransport, and each URL it is asked to open goes to an ACTION_VIEW intent, which
		// is skipped when nothing can handle it.
		WebView newwin = new WebView(view.getContext());
		newwin.setWebViewClient(new WebViewClient() {
			// 새 윈도우가 띄워져서 새 URL 로 열려야 할 때 우리 화면에서 띄우지 않고, 웹 브라우저로 열기 위해 처리
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(request.getUrl());
				try {
					view.getContext().startActivity(intent);
				} catch (ActivityNotFoundException ignored) { }
				return true;
			}
		});
		return newwin;
	}

	private void startOfferwallActivityWithUrl(String url, boolean isPopupStyle) {
		// An Activity is required in the context chain; without one, nothing is registered or
		// started.
		Activity activity = getActivity();
		if (activity == null) {
			// 어플리케이션이 오퍼월을 구현할 때는 항상 activity 가 전달되도록 만들어야 한다. (service 를 이용할 수 없다)
			S2Log.e("## cannot get activity from offerwall.");
			return;
		}

		SdkCore sdkCore = S2Offerwall.getCoreInstance();
		if (sdkCore != null) {
			// The observer sends onShow to this page once this key is no longer in SdkCore's key
			// set.
			sdkCore.addActivityKey(activityKey);

			LiveData<Set<String>> liveActivityKeys = sdkCore.getActivityKeys();
			if (liveActivityKeys != null) {
				liveActivityKeys.observeForever(activityKeyObserver);
			}
		}

		Intent intent = new Intent(activity, S2OfferwallActivity.class);
		// The child gets this view's key as parent_key and the final URL, whose embed_yn was
		// already rewritten for popups.
		intent.putExtra("parent_key", activityKey);
		intent.putExtra("url_to_load", url);

		if (isPopupStyle) {
			intent.putExtra("present_type", "P");  // 팝업창 모달 화면으로 띄우게 되면...
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_from_bottom, 0);
		}
		else {
			// M pages slide in from the right, while P popups slide up from the bottom.
			intent.putExtra("present_type", "M");
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_from_right, 0);
		}
	}

	private Activity getActivity() {
		return findActivity(getContext());
	}

	/**
	 * Unwraps ContextWrapper layers recursively, since a view's context may wrap the Activity;
	 * returns null for contexts that hold no Activity.
	 */
	private Activity findActivity(Context context) {
		if(context instanceof Activity) {
			return (Activity)context;
		} else if (context instanceof ContextWrapper) {
			Context baseContext = ((ContextWrapper)context).getBaseContext();
			if (baseContext == null) return null;

			return findActivity(baseContext);
		}

		return null;
	}

	private String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	private boolean isOfferwallUrl(String host, String path) {
		// Only the fixed offerwall host or its subdomains qualify; a matching path on any other
		// host never does.
		if (host != null && (host.equals("snapplay.io") || host.endsWith(".snapplay.io"))) {
			for (String offerwallPath : offerwallPaths) {
				if (path.contains(offerwallPath)) {
					return true;
				}
			}

			return false;
		}
		else {
			return false;
		}
	}

	/**
	 * Used by onPageFinished; opaque URLs such as about:blank have a null host and are rejected by
	 * the host check in the two-argument overload.
	 */
	private boolean isOfferwallUrl(String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		String path = uri.getPath();
		return isOfferwallUrl(host, path);
	}

	private boolean openFileChooserActivity(ValueCallback<Uri[]> filePathCallback) {
		Activity activity = findActivity(getContext());
		if (activity == null) {
			S2Log.e("## no activity found. cannot choose image file.");
			return false;
		}

		// file chooser 가 이미 열려 있으면 다시 열지 않고
		// 리턴값으로 오픈하지 않았음을 명확하게 표시
		if (filePathCallbackGlobal != null) {
			S2Log.e("## file choser is already open.");
			return false;
		}

		// 이미지 읽기 권한이 없으면 리스너로 권한을 요청한다.
		String readPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? android.Manifest.permission.READ_MEDIA_IMAGES : android.Manifest.permission.READ_EXTERNAL_STORAGE;
		int permissionReadStorage = ContextCompat.checkSelfPermission(activity, readPermission);
		if (permissionReadStorage != PackageManager.PERMISSION_GRANTED) {
			if (eventListener != null) {
				eventListener.onPermissionRequested(readPermission);
			}
			else if (S2Offerwall.eventListener != null) {
				S2Offerwall.eventListener.onPermissionRequested(readPermission);
			}

			// After asking for the permission, this request ends unopened; a later request from
			// the page can open the chooser once permission is granted.
			return false;
		}

		// 선택 결과를 전달할 콜백은 필드로 보관한다.
		filePathCallbackGlobal = filePathCallback;

		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		// The Activity receives the result, so it must route it to
		// handleFileChooserActivityResult, or the callback never fires and later requests are
		// refused.
		activity.startActivityForResult(Intent.createChooser(i,"이미지 선택"), FILE_CHOOSER_REQUEST_CODE);

		return true;
	}

	/**
	 * Returns true for this request code even when no callback is pending, so the caller knows the
	 * result was consumed. A cancelled result or a missing intent sends null to the WebView, and
	 * the field is cleared so a new chooser can open.
	 */
	boolean handleFileChooserActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
			if (filePathCallbackGlobal != null) {
				Uri[] resultUris = null;

				if (resultCode == Activity.RESULT_OK && intent != null) {
					// Only the single URI from getData is passed back to the page.
					resultUris = new Uri[]{intent.getData()};
				}

				filePathCallbackGlobal.onReceiveValue(resultUris);
				filePathCallbackGlobal = null;
			}

			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * 광고 ID 설정이 필요함을 알리는 알럿창을 띄운다.
	 * @param context
	 */
	private void showAdidAlert(Context context) {
		// Settings opens system privacy settings; the alert itself changes nothing.
		new AlertDialog.Builder(context)
				.setMessage("광고 참여를 위해서는 광고 ID 가 필요합니다. 설정 후 앱을 재실행 해주세요.\n\n[설정 > 개인정보 보호 > 개인정보 설정 > 광고 > 광고 ID 받기]")
				.setPositiveButton("설정하기", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openAdidSetting(context);
						dialog.dismiss();
					}
				})
				.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	private void openAdidSetting(Context context) {
		try {
			// Falls back to the general settings screen when no activity resolves the privacy
			// settings or starting it throws.
			Intent intent = new Intent(Settings.ACTION_PRIVACY_SETTINGS);
			if (intent.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(intent);
			}
			else {
				context.startActivity(new Intent(Settings.ACTION_SETTINGS));
			}
		} catch (Exception e) {
			context.startActivity(new Intent(Settings.ACTION_SETTINGS));
		}
	}

}

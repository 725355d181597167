/*
 * Shows an S2OfferwallView as a full screen. onCreate routes the view's close event to finish()
 * and passes login and permission events on to the global S2Offerwall.eventListener. It then loads
 * either the url_to_load extra as given or the placement named in placement_nm. parent_key is kept
 * until onDestroy, which hands it to SdkCore.removeActivityKey. onActivityResult returns the
 * file-chooser result to the view.
 */
package s2.adapi.sdk.offerwall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import s2.adapi.sdk.offerwall.impl.SdkCore;

/**
 * SDK 가 직접 띄우는 오퍼월 화면 (S2Offerwall.startActivity 또는 오퍼월 페이지의 embed_yn=M/P 링크로 열림)
 */
public class S2OfferwallActivity extends Activity {
	private S2OfferwallView offerwallView = null;
	private String parentKey = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		offerwallView = new S2OfferwallView(this, null);
		offerwallView.setEventListener(new S2Offerwall.EventListener() {
			@Override
			public void onLoginRequested(String userNameToLogin) {
				// When no global listener is set, login and permission requests are dropped.
				if (S2Offerwall.eventListener != null) {
					S2Offerwall.eventListener.onLoginRequested(userNameToLogin);
				}
			}

			@Override
			public void onCloseRequested(String message) {
				finish();  // 닫기 요청이 오면 이 화면을 닫는다.
			}

			@Override
			public void onPermissionRequested(String permission) {
				if (S2Offerwall.eventListener != null) {
					S2Offerwall.eventListener.onPermissionRequested(permission);
				}
			}
		});
		setContentView(offerwallView);

		Intent intent = getIntent();
		// This is null when the intent has no parent_key, and onDestroy then leaves the core
		// alone.
		parentKey = intent.getStringExtra("parent_key");
		String urlToLoad = intent.getStringExtra("url_to_load");

		// url_to_load takes priority. Otherwise the placement is loaded as a popup only when
		// present_type is exactly "P"; a missing or different value loads it as a plain wall.
		if (urlToLoad != null) {
			offerwallView.loadUrl(urlToLoad);
		}
		else {
			offerwallView.load(intent.getStringExtra("placement_nm"), "P".equals(intent.getStringExtra("present_type")));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		offerwallView.handleFileChooserActivityResult(requestCode, resultCode, data);  // 이미지 선택 결과를 페이지로 전달
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 이 화면을 띄운 오퍼월 페이지가 다시 보이게 됨을 알린다 (S2Sdk.onShow)
		SdkCore sdkCore = S2Offerwall.getCoreInstance();
		if (parentKey != null && sdkCore != null) {
			sdkCore.removeActivityKey(parentKey);
		}
	}
}

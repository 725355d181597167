package s2.adapi.sdk.offerwall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import java.net.URLEncoder;

import s2.adapi.sdk.offerwall.impl.Constants;
import s2.adapi.sdk.offerwall.impl.SdkCore;

/**
 * SDK를 사용하는 퍼블리셔가 호출할 SDK 함수들을 모아놓은 클래스
 */
public class S2Offerwall {
	public static final String MAIN = "main";
	private static SdkCore sdkCore = null;

	static EventListener eventListener = null;

	static SdkCore getCoreInstance() {
		return sdkCore;
	}

	/**
	 * 애드온 포인트 포탈 화면의 위치를 알려주는 URL 을 생성
	 * @param context Context or Activity 둘 다 가능
	 * @param placementName MAIN 이면 메인월, MAIN 이 아니면 그 이름의 월
	 * @param isPopupStyle 팝업으로 화면을 띄우려면 true 를,  메인월 등으로 화면을 띄우려면 false 제공
	 * @return 화면을 띄워야 할 URL
	 */
	static String getOfferwallUrl(Context context, String placementName, boolean isPopupStyle) {
		if (sdkCore == null) return null;

		boolean isMainwall = MAIN.equals(placementName);
		String url = sdkCore.getOfferwallUrl(isMainwall);
		String pubUserName = getUserName(context);

		if (!pubUserName.isEmpty()) {
			try {
				pubUserName = URLEncoder.encode(pubUserName, "UTF-8");
			} catch (Exception ignored) { }

			url += "&pub_user_nm=" + pubUserName;
		}

		if (placementName != null && !isMainwall) {
			try {
				placementName = URLEncoder.encode(placementName, "UTF-8");
			} catch (Exception ignored) { }

			url += "&plcmt_nm=" + placementName;
		}

		if (isPopupStyle) {
			url += "&embed_yn=P";
		}

		return url;
	}

	/**
	 * 구글에서 발급받은 광고 ID 를 제공
	 * @return 광고 ID (ADID)
	 */
	public static String getADID() {
		if (sdkCore == null) return null;

		return sdkCore.getADID();
	}

	/**
	 * 오퍼월에서 특정 일화들이 발생할 때 호출되는 이벤트들을 받을 리스너를 설정
	 * 뷰에 별도로 이벤트 리스너를 설정한 경우 이 함수의 동작을 무시함.
	 * - 로그인 필요
	 * - 화면 닫기 요청
	 * - 권한 요청
	 * @param listener
	 */
	public static void setEventListener(EventListener listener) {
		eventListener = listener;
	}

	/**
	 * 퍼블리셔가 보유하고 있는 사용자 아이디를 set
	 * @param context
	 * @param userName
	 */
	public static void setUserName(Context context, String userName) {
		SharedPreferences setting = Constants.getPreferences(context);
 		SharedPreferences.Editor editor = setting.edit();
		editor.putString("user_nm", userName).apply();

		if (sdkCore != null) {
			sdkCore.getCurrentUserName().setValue(userName);  // onChange 를 트리거
		}
	}

	/**
	 * 현재 지정된 사용자 아이디를 clear 시킴
	 * 사용자가 로그아웃 시 사용
	 * @param context
	 */
	public static void resetUserName(Context context) {
 		setUserName(context, "");
	}

	/**
	 * 현재 지정된 사용자 아이디를 제공 (구글 광고 ID 가 아닌 퍼블리셔가 이용하고 있는 사용자 아이디)
	 * @param context
	 * @return
	 */
	public static String getUserName(Context context) {
		SharedPreferences setting = Constants.getPreferences(context);
		return setting.getString("user_nm", "");
	}

	public static void setAppId(Context context, String appId) {
		SharedPreferences setting = Constants.getPreferences(context);
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("app_id", appId).apply();
	}

	/**
	 * 개인정보 수집 팝업창을 화면에 표시해야 하는지 여부를 설정
	 * @param context
	 * @param value true 이면 개인정보 수집 팝업창이 나오고, false 이면 개인정보 수집 팝업창을 생략
	 */
	public static void setConsentDialogRequired(Context context, boolean value) {
		SharedPreferences setting = Constants.getPreferences(context);
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("consent_skip", value ? "N" : "Y").apply();
	}

	/**
	 * 퍼블리셔가 설정한 개인정보 수집 팝업창이 화면에 노출되어야 하는지 여부를 return
	 * @param context
	 * @return
	 */
	public static boolean isConsentDialogRequired(Context context) {
		SharedPreferences setting = Constants.getPreferences(context);
		return "N".equals(setting.getString("consent_skip", "N"));
	}

	/**
	 * 개인정보 수집 팝업창의 동의/미동의 결과를 저장
	 * @param context
	 * @param value true 이면 동의, false 이면 미동의로 설정
	 */
	public static void setConsentAgreed(Context context, boolean value) {
		SharedPreferences setting = Constants.getPreferences(context);
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("consent_yn", value ? "Y" : "N").apply();
	}

	/**
	 * 지금까지 사용자가 받은 개인정보 수집 팝업창에 대한 응답을 전달
	 * (퍼블리셔가 이 결과를 통해 알럿창을 사용자에게 보여야 하는지 여부를 결정할 수 있음)
	 * @param context
	 * @return true 이면 동의, false 이면 미동의
	 */
	public static boolean isConsentAgreed(Context context) {
		SharedPreferences setting = Constants.getPreferences(context);
		return "Y".equals(setting.getString("consent_yn", "N"));
	}

	/**
	 * 개인정보 수집 팝업창을 표시해야 할 지 여부를 return 한다
	 * (isConsentDialogRequired() 이고 isConsentAgreed() 가 아닌 경우)
	 * @param context
	 * @return true 면 팝업창이 뜨는 상태, false 면 안 뜨는 상태
	 */
	public static boolean isConsentRequired(Context context) {
		return isConsentDialogRequired(context) && !isConsentAgreed(context);
	}

	/**
	 * 전면 오퍼월, 메인 팝업창을 띄운다.
	 * @param context Context 를 사용해야 하므로 Activity 나 Service 등을 이용한다.
	 * @param placementName MAIN 이면 메인월, MAIN 이 아니면 그 영역 이름을 의미한다.
	 */
	public static void startActivity(Context context, String placementName) {
		startActivity(context, placementName, false);
	}

	/**
	 * 전면 오퍼월, 메인 팝업창을 띄운다.
	 * @param context Context 를 사용해야 하므로 Activity 나 Service 등을 이용한다.
	 * @param placementName MAIN 이면 메인월, MAIN 이 아니면 그 영역 이름을 의미한다.
	 * @param isPopupStyle 페이지 화면 팝업으로 띄우려면 true 제공, 메인월 등 페이지 스타일로 띄우려면 false 제공
	 */
	public static void startActivity(Context context, String placementName, boolean isPopupStyle) {
		if (isConsentRequired(context)) {
			showConsentDialog(context, () -> startActivityInternal(context, placementName, isPopupStyle));
		}
		else {
			startActivityInternal(context, placementName, isPopupStyle);
		}
	}

	private static void startActivityInternal(Context context, String placementName, boolean isPopupStyle) {
		Intent intent = new Intent(context, S2OfferwallActivity.class);

		if (placementName != null) {
			intent.putExtra("placement_nm", placementName);
		}

		if (context instanceof Activity && isPopupStyle) {
			intent.putExtra("present_type", "P");  // 모달 팝업창을 아래에서 애니메이션으로 띄운다.
			Activity activity = (Activity) context;
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_from_bottom, 0);
		}
		else {
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // Activity 가 아닌 Context 에서는 새 task 로 띄워야 한다.
			}
			context.startActivity(intent);
		}
	}

	/**
	 * 시작시 SDK 를 구동하는데만 사용된다.
	 * 즉, 구글에서 ADID 를 가져오는 등의 작업이 오래 걸릴 수 있으므로 한번 미리 SDK 를 구동하는데 사용된다
	 *
	 * @param context Context 를 사용해야 한다. Activity 나 Service 등을 이용한다.
	 */
	public static void initSdk(Context context) {
		initSdk(context, null);
	}

	/**
	 * 이미 초기화 되었는지 여부 확인
	 * @return
	 */
	public static boolean isInitialized() {
		return sdkCore != null;
	}

	/**
	 * 시작시 SDK 를 구동하는데만 사용된다.
	 * 즉, 구글에서 ADID 를 가져오는 등의 작업이 오래 걸릴 수 있으므로 한번 미리 SDK 를 구동하는데 사용된다
	 *
	 * @param context Context 를 사용해야 한다. Activity 나 Service 등을 이용한다.
	 * @param listener 초기화 완료후 성공 또는 실패 여부에 대해 콜백을 받을 수 있다.
	 */
	public static void initSdk(Context context, InitializeListener listener) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (sdkCore != null) {
					sdkCore.updateAdid(context);

					if (listener != null) listener.onSuccess();
				} else {
					sdkCore = SdkCore.getInstance(context);

					if (sdkCore != null) {
						if (listener != null) listener.onSuccess();
					} else {
						if (listener != null) listener.onFailure();
					}
				}
			}
		});
		t.start();
	}

	/**
	 *  개인정보 수집 알럿창을 표시해야 하는지 여부를 판단해서 그 여부에 따라
	 *  resourceIdDialogLayout 으로 지정된 레이아웃을 모달 팝업창으로 띄워 사용자가 개인정보 수집에 동의할 수 있게 한다
	 * @param context Context
	 * @param resourceIdDialogLayout 팝업창 레이아웃 리소스 ID
	 * @param resourceIdButtonAgree 동의 버튼 리소스 ID
	 * @param resourceIdButtonDeny 미동의 버튼 리소스 ID
	 */
	public static void showConsentDialog(Context context,
										 int resourceIdDialogLayout,
										 int resourceIdButtonAgree,
										 int resourceIdButtonDeny,
										 Runnable onAgree) {
		showConsentDialog(context, resourceIdDialogLayout, resourceIdButtonAgree, resourceIdButtonDeny, onAgree, null);
	}

	/**
	 *  개인정보 수집 알럿창의 동의 버튼을 눌렀을 때와 미동의 버튼을 눌렀을 때의 콜백을 등록할 수 있다.
	 * @param context Context
	 * @param resourceIdDialogLayout
	 * @param resourceIdButtonAgree
	 * @param resourceIdButtonDeny
	 * @param onAgree 개인정보 수집 동의 버튼을 눌렀을 때의 콜백
	 * @param onDeny 개인정보 수집 미동의 버튼을 눌렀을 때의 콜백
	 */
	public static void showConsentDialog(Context context,
										 int resourceIdDialogLayout,
										 int resourceIdButtonAgree,
										 int resourceIdButtonDeny,
										 Runnable onAgree,
										 Runnable onDeny) {
		if (!isConsentRequired(context)) {
			// 현재는 동의를 받을 필요가 없는 경우.. 동의 콜백을 바로 실행한다.
			if (onAgree != null) onAgree.run();
			return;
		}

		View customView = LayoutInflater.from(context).inflate(resourceIdDialogLayout, null);
		AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setView(customView)
				.setCancelable(false)
				.create();

		View btnAgree = customView.findViewById(resourceIdButtonAgree);
		View btnDeny = customView.findViewById(resourceIdButtonDeny);
		btnAgree.setOnClickListener(view -> {
			setConsentAgreed(context, true);
			alertDialog.dismiss();
			if (onAgree != null) onAgree.run();
		});

		btnDeny.setOnClickListener(view -> {
			setConsentAgreed(context, false);
			alertDialog.dismiss();
			if (onDeny != null) onDeny.run();
		});

		alertDialog.show();
	}

	/**
	 * 개인정보 수집 알럿창을 표시해야 하는지 여부를 판단해서 그 여부에 따라
	 * 미리 SDK 에 저장된 디자인으로 알럿창을 표시해서 별도 개발 없이 쉽게 적용할 수 있게 한다

	 * @param context Context
	 * @param onAgree 개인정보 수집 동의 버튼을 눌렀을 때의 콜백
	 * @param onDeny 개인정보 수집 미동의 버튼을 눌렀을 때의 콜백
	 */
	public static void showConsentDialog(Context context, Runnable onAgree, Runnable onDeny) {
		showConsentDialog(context, R.layout.offerwall_consent_dialog, R.id.consentAgree, R.id.consentDeny, onAgree, onDeny);
	}

	/**
	 * 개인정보 수집 미동의 버튼을 눌렀을 때는 아무 피드백 액션을 취하지 않는 경우에 사용
	 * @param context Context
	 * @param onAgree 개인정보 수집 동의 버튼을 눌렀을 때의 콜백
	 */
	public static void showConsentDialog(Context context, Runnable onAgree) {
		showConsentDialog(context, R.layout.offerwall_consent_dialog, R.id.consentAgree, R.id.consentDeny, onAgree, null);
	}

	public interface InitializeListener {
		void onSuccess();
		void onFailure();
	}

	public interface EventListener {
		void onLoginRequested(String userNameToLogin);
		void onCloseRequested(String message);
		void onPermissionRequested(String permission);
	}

}

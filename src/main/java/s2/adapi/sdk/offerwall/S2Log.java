/*
 * Wraps Android logging under one tag with a static level filter: d() prints only at DEBUG, i() at
 * DEBUG or INFO, and e() always prints.
 */
package s2.adapi.sdk.offerwall;

import android.util.Log;

/**
 * 로그를 출력하기 위한 클래스
 */
public class S2Log {
	public static final int DEBUG = 1;
	public static final int INFO = 2;
	public static final int ERROR = 3;
	
	public static final String TAG = "s2api";
	
	/**
	 * Starts at INFO, so d() stays silent until setLogLevel(DEBUG) is called.
	 */
	private static int logLevel = INFO;

	public static void setLogLevel(int value) {
		logLevel = value;
	}

	public static void d(String message) {

		if (logLevel == DEBUG) {
			Log.d(TAG, message);
		}
	}

	public static void i(String message) {

		if (logLevel <= INFO) {
			Log.i(TAG, message);
		}
	}

	public static void e(String message, Throwable t) {
		Log.e(TAG, message, t);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}

}

package s2.adapi.sdk.offerwall.impl;

import android.content.Context;
import android.content.SharedPreferences;

public class Constants {
    /**
     * When true, offerwall URLs carry "&debug=Y" and the SDK's web views can be debugged. A release
     * SDK leaves it false.
     */
    public final static boolean IS_DEBUG = false;

    private final static String PREFERENCES_NAME = "s2_offerwall";

    /**
     * The SDK's own private preferences: app_id, user_nm, consent_skip, consent_yn and asid.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}

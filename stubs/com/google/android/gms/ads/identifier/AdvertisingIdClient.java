/*
 * Stand-in for Google Play services' advertising-id client (play-services-ads-identifier).
 * The real client asks the Google Play services app of a device, which no machine here has, so it
 * only throws. This one answers as a device would: an id made once (a random UUID) and kept, and
 * the device's limit-ad-tracking choice (off unless set). Both live in this stand-in's own
 * preferences file "adid_stub" (keys "adid" and "limit_ad_tracking"), where a test can set them.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("adid_stub", Context.MODE_PRIVATE);
        String id = preferences.getString("adid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("adid", id).apply();
        }
        return new Info(id, preferences.getBoolean("limit_ad_tracking", false));
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}

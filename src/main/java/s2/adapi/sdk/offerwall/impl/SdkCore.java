/*
 * Gathers app and device identifiers and turns them into offerwall request URLs, and also holds
 * observable activity keys and a user name. getInstance builds a new object and runs initInstance,
 * which reads the package version, the installer, an app id (preferences first, manifest meta-data
 * second), the cached app-set id, the advertising id and build info; it returns null if no app id
 * is found or a package lookup throws. The app-set id is refreshed asynchronously by a task
 * listener that overwrites the field and the stored preference, so URLs built before it fires
 * carry the cached value. getOfferwallUrl reads these fields without changing them.
 */
package s2.adapi.sdk.offerwall.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

import s2.adapi.sdk.offerwall.S2Log;

public class SdkCore {
    private final static String OFFERWALL_URL = "https://ads.offerwall.example/api/main/offerwall/reqlist";
    private final static String MAINWALL_URL = "https://ads.offerwall.example/api/main/offerwall/reqmain";

    private String packageName = null;
    private String appVersion = null;
    private String installMarket = null;
    private String appId = null;
    private String adid = null;
    private String asid = null;
    private String deviceModel = null;
    private String deviceOs = "Android";
    private String osVersion = null;
    private String osVersionCode = null;

    private final static String META_S2_APP_ID = "s2_app_id";
    private MutableLiveData<String> pubUserName;

    /**
     * Each call constructs a fresh SdkCore and repeats every lookup, so callers that share the
     * LiveData state must keep the returned object themselves; a null result means initialisation
     * failed and must be checked.
     */
    public static SdkCore getInstance(Context context) {
        SdkCore instance = new SdkCore();

        if (instance.initInstance(context)) {
            return instance;
        } else {
            return null;
        }
    }

    /**
     * Starts as an empty set and is replaced with a new set on each change rather than mutated in
     * place, which is what makes LiveData notify observers.
     */
    private final MutableLiveData<Set<String>> activityKeys = new MutableLiveData<>(new HashSet<>());

    public LiveData<Set<String>> getActivityKeys() {
        return activityKeys;
    }

    public void addActivityKey(String activityId) {
        // If the current activityKeys value is null, create a new set
        if (activityKeys.getValue() == null) {
            activityKeys.setValue(new HashSet<>());
        }
        // Copy the current set and add the key, so observers see a new value
        Set<String> newSet = new HashSet<>(activityKeys.getValue());
        newSet.add(activityId);
        activityKeys.setValue(newSet);
    }

    /**
     * Removing a key that is not in the set still publishes a new copy, so observers fire even
     * when the contents did not change.
     */
    public void removeActivityKey(String activityId) {
        if (activityKeys.getValue() == null) {
            return;
        }
        Set<String> newSet = new HashSet<>(activityKeys.getValue());
        newSet.remove(activityId);
        activityKeys.setValue(newSet);
    }

    /**
     * Created lazily on the first call; later calls return the same holder, so all observers of
     * one SdkCore share one user name.
     */
    public MutableLiveData<String> getCurrentUserName() {
        if (pubUserName == null) {
            pubUserName = new MutableLiveData<>();
        }
        return pubUserName;
    }

    /**
     * Only the device model is URL-encoded; other values are appended as they are, and app_id,
     * ph_os and sdk_ver always appear. Example: isMainwall false, appId "A1", adid null, asid "X",
     * all else null gives OFFERWALL_URL + "?app_id=A1&asid=X&ph_os=Android&sdk_ver=1.07".
     */
    public String getOfferwallUrl(boolean isMainwall) {
        String url = isMainwall ? MAINWALL_URL : OFFERWALL_URL;
        String params = "?app_id=" + appId;
        if (adid != null) {
            params += ("&adid=" + adid);
        }
        if (asid != null) {
            params += ("&asid=" + asid);
        }
        if (packageName != null) {
            params += ("&app_pkg=" + packageName);
        }
        if (appVersion != null) {
            params += ("&app_ver=" + appVersion);
        }
        if (installMarket != null) {
            params += ("&inst_mkt=" + installMarket);
        }
        if (deviceModel != null) {
            params += ("&ph_mdl=" + Uri.encode(deviceModel));
        }
        if (osVersion != null) {
            params += ("&os_ver=" + osVersion);
        }
        params += ("&ph_os=" + deviceOs);
        params += ("&sdk_ver=" + "1.07");
        if (Constants.IS_DEBUG) {
            params += ("&debug=Y");
        }
        return url + params;
    }

    public String getADID() {
        return adid;
    }

    /**
     * The app id is resolved first; if that fails, false is returned before asid, adid or the
     * device fields are set.
     */
    private boolean initInstance(final Context context) {
        packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            appVersion = pi.versionName;
            installMarket = pm.getInstallerPackageName(packageName);

            // get app id
            appId = Constants.getPreferences(context).getString("app_id", "");
            // The stored preference wins over the manifest, which is read only when the preference
            // is absent or empty.
            if (Utils.isEmpty(appId)) {
                ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                // get app id from the manifest meta-data
                if (applicationInfo.metaData != null) {
                    appId = applicationInfo.metaData.getString(META_S2_APP_ID);
                }
            }
            if (Utils.isEmpty(appId)) {
                S2Log.e("## Init failed." +
                        " No <meta-data android:name=\"" + META_S2_APP_ID + "\" android:value=\"YOUR_VALUE\"/> in AndroidManifest.xml.");
                return false;
            } else {
                S2Log.e("## s2_app_id = " + appId);
            }
        } catch (Exception e) {
            S2Log.e("init error.", e);
            return false;
        }

        // get asid
        asid = Constants.getPreferences(context).getString("asid", "");

        // The cached asid (empty string if never stored) is used right away; this listener
        // replaces it once the task succeeds.
        AppSetIdClient client = AppSet.getClient(context);
        Task<AppSetIdInfo> task = client.getAppSetIdInfo();

        task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
            @Override
            public void onSuccess(AppSetIdInfo info) {
                String newAsid = info.getId();
                // Preferences are written only when the id changed, so the next initialisation
                // starts from the latest value.
                if (!asid.equals(newAsid)) {
                    asid = newAsid;

                    SharedPreferences preferences = Constants.getPreferences(context);
                    preferences.edit().putString("asid", asid).apply();
                }
                S2Log.d("## ASID = " + asid);
            }
        });

        // get adid
        updateAdid(context);

        // phone model
        deviceModel = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        osVersionCode = String.valueOf(Build.VERSION.SDK_INT);

        S2Log.d("## " + deviceModel + " , " + osVersion + " , " + osVersionCode);

        return true;
    }

    /**
     * Blocking lookup; if limit-ad-tracking is on or the call throws, adid keeps its previous
     * value (null on first init) and the URL leaves out adid. Can be called again later to refresh
     * it.
     */
    public void updateAdid(final Context context) {
        try {
            AdvertisingIdClient.Info adidInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if ( !adidInfo.isLimitAdTrackingEnabled() ){
                adid = adidInfo.getId();
                S2Log.d("## ADID = " + adid);
            }
        } catch (Exception e) {
            S2Log.e("## failed to get ADID.", e);
        }
    }

}

/*
 * Static helpers: a null-or-empty string test, and a check that a package is installed and,
 * optionally, that a given installer recorded it.
 */
package s2.adapi.sdk.offerwall.impl;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {
    /**
     * A null installer skips the installer check, "*" accepts any non-empty recorded installer,
     * and any other value must match exactly; for example, "*" with no recorded installer returns
     * false.
     */
    public static boolean isInstalled(Context context, String pkg, String installer) {
        if ( pkg == null || pkg.isEmpty() ){
            return false;
        }

        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            return false;
        }

        if ( installer == null ){
            return true;
        }

        // check installer package
        String recordedInstaller = pm.getInstallerPackageName(pkg);
        if ( recordedInstaller == null || recordedInstaller.isEmpty() ){
            return false;
        }

        if ( !installer.equals("*") && !installer.equals(recordedInstaller) ){
            return false;
        }

        return true;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}

/*
 * Checks Utils.isInstalled against packages installed through Robolectric's package manager: one
 * with an installer recorded and one sideloaded with none.
 */
package s2.adapi.sdk.offerwall.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void install(String packageName, String installer) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		PackageManager pm = app.getPackageManager();
		shadowOf(pm).installPackage(info);
		if (installer != null) {
			pm.setInstallerPackageName(packageName, installer);
		}
	}

	@Test
	public void isInstalledChecksThePackageAndItsInstaller() {
		install("com.example.store", "com.android.vending");
		install("com.example.sideloaded", null);

		// A missing or empty package name never counts as installed. With a null installer any
		// installed package counts; with * only a package that has some installer recorded counts;
		// and a named installer must match exactly.
		assertFalse(Utils.isInstalled(app, "com.example.missing", null));
		assertFalse(Utils.isInstalled(app, "", null));
		assertTrue(Utils.isInstalled(app, "com.example.sideloaded", null));
		assertFalse(Utils.isInstalled(app, "com.example.sideloaded", "*"));
		assertTrue(Utils.isInstalled(app, "com.example.store", "*"));
		assertTrue(Utils.isInstalled(app, "com.example.store", "com.android.vending"));
		assertFalse(Utils.isInstalled(app, "com.example.store", "com.other.store"));
	}
}

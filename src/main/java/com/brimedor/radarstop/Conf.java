/*
 * Caches package facts: version name, version code, package name, a product name cut from the
 * package, and a storage path built from it. Each synchronized getter calls get on first use,
 * which fills all five fields at once from PackageManager; if that lookup throws, the fields stay
 * unset and the next getter call tries again.
 */
package com.brimedor.radarstop;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Conf {
	/*
	 * Various path and filenames
	 */
	public static final String
	PREFS_NAME = "RadarStop",
	APP_INF = "app.inf",
	APP_DIR = "App",
	MAP_DIR = "Maps",
	APP_BASE_PATH = "/Android/data/"; // /Android/data/<product>

	private static String app_data_path = null;
	private static String app_version = null;
	private static String app_package = null;
	private static String app_product = null;
	private static int app_revision = 0;

	public static synchronized String getAppDataPath(Context c) {
		if (null == app_data_path) get(c);
		return app_data_path;
	}

	public static synchronized String getAppVersion(Context c) {
		if (null == app_version) get(c);
		return app_version;
	}

	public static synchronized String getAppPackage(Context c) {
		if (null == app_package) get(c);
		return app_package;
	}

	public static synchronized String getAppProduct(Context c) {
		if (null == app_product) get(c);
		return app_product;
	}

	public static synchronized int getAppRevision(Context c) {
		// A revision of 0 counts as not loaded, so a package whose versionCode is 0 is queried
		// again on every call.
		if (0 == app_revision) get(c);
		return app_revision;
	}

	private static void get(Context c) {
		try {
			PackageManager pm = c.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(c.getPackageName(), 0);
			app_version = pi.versionName;
			app_revision = pi.versionCode;
			app_package = pi.packageName;
			// The search for a dot starts at index 5: for com.brimedor.radarstop the dot at index
			// 12 is found, the product is radarstop and the path is /Android/data/radarstop.
			int dot = app_package.indexOf(".", 5);
			app_product = app_package.substring(dot + 1);
			app_data_path = Conf.APP_BASE_PATH + app_product;
		} catch (Exception e) {}
	}
}

package com.quadatix.mirror.plugin;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.quadatix.mirror.plugin.wra.PMC;

import java.util.Calendar;

/**
 * The working Java side of what AppGlobal declares: the application, its preferences by file
 * name and key, first launch and this apk's versions.
 */
public class AppGlobal2 {

    public static final String prefsName = "app_global";
    public static final String keyLastLaunchTime = "last_launch_time";
    public static final String keyBiInfo = "bi_info";
    public static final String loginPrefsName = "wx_login";
    public static final String keyHasLogin = "wx_login_success";
    public static final String wechatPackage = "com.tencent.mm";

    private static final String keyFirstLaunchTime = "first_launch_time";
    private static final String keyFirstVersionCode = "first_version_code";
    private static final String keyHasLaunched = "has_launched";

    private static Application application;

    /**
     * Records the first launch time and version once, on the app's first start.
     */
    public static void init(Application app) {
        application = app;
        if (getLong(prefsName, keyFirstLaunchTime, 0L) == 0L) {
            putLong(prefsName, keyFirstLaunchTime, System.currentTimeMillis());
            prefs(prefsName).edit().putInt(keyFirstVersionCode, getApkVersion()).apply();
        }
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application;
    }

    private static SharedPreferences prefs(String spName) {
        return application.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public static long getLong(String spName, String key, long defaultValue) {
        return prefs(spName).getLong(key, defaultValue);
    }

    public static void putLong(String spName, String key, long value) {
        prefs(spName).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String spName, String key, boolean defaultValue) {
        return prefs(spName).getBoolean(key, defaultValue);
    }

    public static String getString(String spName, String key, String defaultValue) {
        return prefs(spName).getString(key, defaultValue);
    }

    public static void putString(String spName, String key, String value) {
        prefs(spName).edit().putString(key, value).apply();
    }

    /**
     * A new user is one whose first launch was today, after the last midnight.
     */
    public static boolean isNewUser() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return getLong(prefsName, keyFirstLaunchTime, 0L) >= midnight.getTimeInMillis();
    }

    /**
     * Whether the cloned app was launched successfully before.
     */
    public static boolean hasLaunched() {
        return getBoolean(prefsName, keyHasLaunched, false);
    }

    public static void markLaunched() {
        prefs(prefsName).edit().putBoolean(keyHasLaunched, true).apply();
    }

    public static int getApkVersion() {
        PackageInfo info = ownPackage();
        return info != null ? info.versionCode : 0;
    }

    public static String getVersionName() {
        PackageInfo info = ownPackage();
        return info != null ? info.versionName : "";
    }

    /**
     * The version code this app had at its first launch.
     */
    public static int getFirstApkVersion() {
        return prefs(prefsName).getInt(keyFirstVersionCode, getApkVersion());
    }

    /**
     * The sandbox and flags the engine holds for a package, "" when it holds none.
     */
    public static String getLaunchFlags(Context context, String packageName, int userId) {
        String flags = PMC.getInstance().getSandboxAndFlags(userId, packageName);
        return flags != null ? flags : "";
    }

    private static PackageInfo ownPackage() {
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

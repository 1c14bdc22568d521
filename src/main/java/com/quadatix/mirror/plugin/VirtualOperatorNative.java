package com.quadatix.mirror.plugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.quadatix.mirror.plugin.wra.PMC;
import com.quadatix.virutal.api.virtual.ActivityLaunchCallback;
import com.quadatix.virutal.api.virtual.MirrorInfo;
import com.quadatix.virutal.api.virtual.VirtualOperator;

import java.util.List;
import java.util.Map;

/**
 * The operator that MainActivity hands to the host app. It holds this app's MirrorInfo config and
 * does the engine work through PMC.
 */
public class VirtualOperatorNative implements VirtualOperator {

    private static final String TAG = "VirtualOperatorNative";

    public static final VirtualOperatorNative INSTANCE = new VirtualOperatorNative();

    private MirrorInfo config;
    private Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void clearActivity() {
        this.activity = null;
    }

    /**
     * Builds the config from this app's own package and the locally stored bi info.
     */
    public void initConfig(Context context) {
        String biInfo = AppGlobal2.getString(AppGlobal2.prefsName, AppGlobal2.keyBiInfo, "");
        config = new MirrorInfo(context, context.getPackageName(), biInfo);
    }

    public MirrorInfo getConfig() {
        return config;
    }

    public ActivityManager.RunningAppProcessInfo findRunningProcess(String packageName) {
        Context context = AppGlobal2.getContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (packageName != null && (packageName.equals(process.processName)
                        || process.processName.startsWith(packageName + ":"))) {
                    return process;
                }
            }
        }
        return null;
    }

    /**
     * Installs the apk file apkPaths[0] into the engine.
     */
    public boolean checkFirstInstall(String[] apkPaths, String packageName, int userId) {
        int result = PMC.getInstance().installPackage(userId, packageName, apkPaths[0]);
        Log.d(TAG, "checkFirstInstall: " + packageName + ", " + apkPaths[0] + " = " + result);
        return result >= 0;
    }

    /**
     * Installs the device's copy of the package into the engine when the engine has none, or, with
     * updateIfOlder, when the engine's copy is older.
     */
    public boolean checkInstallOrUpdate(String[] paths, String packageName, int userId, boolean updateIfOlder) {
        PackageInfo device = config.getPackageInfo(packageName);
        if (device == null) {
            return false;
        }
        PMC pmc = PMC.getInstance();
        PackageInfo engine = pmc.getPackageInfoAsUser(userId, packageName, 0);
        if (engine != null && !(updateIfOlder && engine.versionCode < device.versionCode)) {
            return true;
        }
        int result = pmc.installPackage(userId, device);
        Log.d(TAG, "checkInstallOrUpdate: " + packageName + ", " + userId + " = " + result);
        return result >= 0;
    }

    /**
     * Starts the package's launcher activity in the engine for the configured user with the sandbox
     * and attributes of the map, and tells the callback.
     */
    public void startPlugin(Map<String, Object> map, String packageName, String[] paths, ActivityLaunchCallback callback) {
        int userId = config.userId;
        PMC pmc = PMC.getInstance();
        int error = -1;
        if (pmc.getPackageInfoAsUser(userId, packageName, 0) != null) {
            pmc.setPackageSandbox(userId, packageName, number(map.get("sandbox")).intValue(),
                    number(map.get("attribute")).longValue(), number(map.get("attribute2")).longValue());
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            error = pmc.startPackageActivity(userId, packageName, 0, intent);
        }
        Log.d(TAG, "startPlugin: " + packageName + ", " + userId + ", " + map + " = " + error);
        if (callback != null) {
            callback.onLaunch(packageName, userId, error);
        }
    }

    private static Number number(Object value) {
        return value instanceof Number ? (Number) value : 0;
    }
}

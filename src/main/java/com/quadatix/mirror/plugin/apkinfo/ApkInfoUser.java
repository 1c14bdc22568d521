/*
 * Stores comp-version numbers in the "platform" shared preferences, assembles a map of
 * mirror-config and device fields for reporting, turns such a map into a JSONObject, and detects
 * whether the installed APK file has changed. Static fields act as per-process caches: the current
 * comp version, the package lookup and the one-time modification result are each computed once and
 * then reused. getCompVersion combines the built-in and stored values, and collectReportInfo calls
 * it along with getFirstInstallTime. The modification check keeps its own time stamp in a separate
 * "vmUpdate" preferences file.
 */
package com.quadatix.mirror.plugin.apkinfo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.quadatix.mirror.plugin.PluginProcess;
import com.quadatix.mirror.plugin.VirtualOperatorNative;
import com.quadatix.virutal.api.virtual.MirrorInfo;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe : 获取APK信息的类
 */
public class ApkInfoUser {

    /**
     * In-memory copy of "current_use_compversion"; 0 means not loaded, so a stored 0 or missing
     * key is reread from preferences on every call.
     */
    private static int currentCompVersion = 0;
    /**
     * Created on the first apkHadModified call and reused after that.
     */
    private static SharedPreferences vmPrefs;
    /**
     * Stays null until a lookup succeeds, so a failed lookup is retried on the next call.
     */
    private static PackageInfo cachedPackageInfo;
    /**
     * Once true, apkHadModified returns apkModified for the rest of the process without touching
     * the file or preferences.
     */
    private static boolean resourceChecked = false;
    private static boolean apkModified;

    /**
     * Returns a fixed built-in value; getCompVersion uses it as the floor.
     */
    public static int getApkCompVersion() {
        int version = 110632;
        Log.d("DualaidApkInfoUser", "getApkCompVersion: " + version);
        return version;
    }

    /**
     * commit() writes synchronously before the cache is updated, so the getter sees the new value
     * without rereading.
     */
    public static void setCurrentUseCompVersion(Context ctx, int compVersion) {
        Log.d("DualaidApkInfoUser", "setCurrentUseCompVersion: " + compVersion);
        ctx.getSharedPreferences("platform", Context.MODE_MULTI_PROCESS).edit().putInt("current_use_compversion", compVersion).commit();
        currentCompVersion = compVersion;
    }

    public static int getCurrentUseCompVersion(Context ctx) {
        // 0 doubles as the "not loaded" sentinel.
        if (currentCompVersion == 0) {
            currentCompVersion = ctx.getSharedPreferences("platform", Context.MODE_MULTI_PROCESS).getInt("current_use_compversion", 0);
        }
        Log.d("DualaidApkInfoUser", "getCurrentUseCompVersion: " + currentCompVersion);
        return currentCompVersion;
    }


    /**
     * Unlike the current version, this value has no in-memory cache; the getter reads preferences
     * on each call.
     */
    public static void setServerCompVersion(Context ctx, int serverCompVersion) {
        Log.d("DualaidApkInfoUser", "setSeverCompVersion: " + serverCompVersion);
        ctx.getSharedPreferences("platform", Context.MODE_MULTI_PROCESS).edit().putInt("server_compversion", serverCompVersion).commit();
    }

    public static int getServerCompVersion(Context ctx) {
        Log.d("DualaidApkInfoUser", "getSeverCompVersion: ");
        return ctx.getSharedPreferences("platform", Context.MODE_MULTI_PROCESS).getInt("server_compversion", 0);
    }

        /**
         * Returns an empty map when getConfig gives null. LinkedHashMap keeps insertion order, so
         * toJson emits keys in this order.
         */
        public static Map<String, Object> collectReportInfo(Context context) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        MirrorInfo mirror = VirtualOperatorNative.INSTANCE.getConfig();
            if(mirror != null ) {
                params.put("vc", mirror.getVersionCode());
                params.put("vn", mirror.getApkVersionName());
                params.put("firstVer", mirror.getFirstVersionCode());
                // Sent as a string, not an int.
                params.put("compver", getCompVersion(context));
                params.put("chid", mirror.mainChannelId);
                params.put("subchid", mirror.subChannelId);
                params.put("api", Build.VERSION.SDK_INT);
                params.put("release", Build.VERSION.RELEASE);
                params.put("brand", Build.BRAND);
                params.put("manufacturer", Build.MANUFACTURER);
                params.put("model", Build.MODEL);
                params.put("product", Build.PRODUCT);
                params.put("rid", mirror.getUserRid());
                params.put("pkg", context.getPackageName());
                params.put("aid", mirror.getAccountId());
                params.put("issl", "1");
                // 0 when the package lookup fails.
                params.put("firstInstallTime", getFirstInstallTime(context));
                params.put("oaid", mirror.getAppOaid());
            }

        return params;
    }


    /**
     * Takes the larger of the two. Example: built-in 110632 and stored 110700 give "110700";
     * stored 0 gives "110632".
     */
    public static String getCompVersion(Context ctx) {
        int apkVersion = getApkCompVersion();//用apk的comp version
        int currentVersion = getCurrentUseCompVersion(ctx); //系统的comp version
        Log.d("DualaidApkInfoUser", "getCompVersion: apkCompVersion = " + apkVersion + ", currentCompVersion = " + currentVersion);

        int compVersion = Math.max(apkVersion, currentVersion);

        Log.d("DualaidApkInfoUser", "getCompVersion: " + compVersion);
        return String.valueOf(compVersion);
    }



    /**
     * Map转JSONObject
     */
    public static JSONObject toJson(Map<String, Object> params) {
        // A null map yields null. A key whose put throws is printed and skipped, and the loop
        // carries on with the rest.
        if (params != null) {
            JSONObject jsonObject = new JSONObject();
            Set<String> keySet = params.keySet();
            for (String key : keySet) {
                try {
                    jsonObject.put(key, params.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return jsonObject;
        }
        return null;
    }

    /**
     * 获取第一次安装的时间（系统记录）
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long getFirstInstallTime(Context context) {
        // The package lookup runs only while nothing is cached.
        if (cachedPackageInfo == null) {
            try {
                cachedPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cachedPackageInfo != null) {
            return cachedPackageInfo.firstInstallTime;
        }
        return 0;
    }

    /**
     * Treats the APK as modified when no time was saved (0) or the saved time differs from the
     * file's last-modified time. Only the process named after the package records the new time.
     * Other processes report modified but leave preferences alone, so they keep seeing a change
     * until that process runs. Not synchronized itself.
     */
    private static boolean apkHadModified(Context ctx) {
        if (resourceChecked) {
            return apkModified;
        }
        if (vmPrefs == null) {
            vmPrefs = ctx.getSharedPreferences("vmUpdate", Context.MODE_MULTI_PROCESS);
        }
        String processName = PluginProcess.getProcessName();
        // The suffix is a fixed 34, giving "version_resource_modified_time_34".
        final String modifiedTimeKey = "version_resource_modified_time_" + 34;
        long modifiedTimeCache = vmPrefs.getLong(modifiedTimeKey, 0L);
        String packageResourcePath = ctx.getPackageResourcePath();
        Log.d("DualaidApkInfoUser", processName+ ", " + "pid:" + Process.myPid() + ", "+ Thread.currentThread().getName() + ", " + "checkApkHadModify: packageResourcePath = " + packageResourcePath);
        File file = new File(packageResourcePath);
        long lastModifiedTime = file.lastModified();
        Log.d("DualaidApkInfoUser", processName+ ", " + "pid:" + Process.myPid() + ", "+ Thread.currentThread().getName() + ", " + "checkApkHadModify: apkVersion = " + 34 + ", modifiedTimeCache = " + modifiedTimeCache + ", lastModifiedTime = " + lastModifiedTime);
        // Example: saved 1000, file 2000, so modified; saved 2000, file 2000, so apkModified keeps
        // its default false.
        if (modifiedTimeCache == 0 || modifiedTimeCache != lastModifiedTime) {
            apkModified = true;
            if(TextUtils.equals(processName, ctx.getPackageName())) {
                Log.d("DualaidApkInfoUser", processName+ ", " + "pid:" + Process.myPid() + ", "+ Thread.currentThread().getName() + ", " + "checkApkHadModify: commit new time = " + lastModifiedTime);
                // clear() drops every key in "vmUpdate", not just the time. The new time is then
                // written in a second, separate commit.
                vmPrefs.edit().clear().commit();
                vmPrefs.edit().putLong(modifiedTimeKey, lastModifiedTime).commit();
            }
        }
        Log.d("DualaidApkInfoUser", processName+ ", " + "pid:" + Process.myPid() + ", "+ Thread.currentThread().getName() + ", " + "checkApkHadModify: sApkModify = " + apkModified);
        // Set on both outcomes, so a "not modified" result is also final for this process.
        resourceChecked = true;
        return apkModified;
    }


    /**
     * Synchronized on the class, so concurrent first calls in one process run the check only once.
     */
    public static synchronized boolean checkApkHadModified(Context ctx) {
        return apkHadModified(ctx);
    }



}

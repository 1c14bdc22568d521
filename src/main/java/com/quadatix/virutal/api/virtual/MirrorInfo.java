/*
 * Turns a mirrored package's manifest meta-data, plus an optional locally stored JSON document,
 * into one object holding names, ids and analytics values. The constructor looks up PackageInfo
 * and passes it to initParams, which copies the mirror.* meta-data keys into public fields and
 * then calls parseInfo. refreshLocalInfo later runs parseInfo again with a new local document.
 * parseInfo decodes the manifest JSON, keeps it or swaps in the local document by comparing header
 * version codes, and fills the private fields that the getters return. Every exception during
 * construction is caught, so an instance can be left partly filled.
 */
package com.quadatix.virutal.api.virtual;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.quadatix.mirror.plugin.common.AppInfoUtils;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MirrorInfo {

    public int userId;
    public String appName;
    /**
     * Starts as the empty string, so an instance whose construction failed still returns non-null
     * here. initParams replaces it with the "mirror.package" meta-data value, which can differ
     * from the name passed to the constructor.
     */
    public String mirrorPackageName = "";
    public String servicePackageName;
    public String mirrorLabel;
    /**
     * URL-encoded JSON from the "mirror.service.info" meta-data key; parseInfo decodes it again on
     * each run.
     */
    public String serviceInfo;
    /**
     * Local JSON document whose header.version_code competes with the manifest's; when it is null
     * or empty, the manifest is always used.
     */
    private String localHeaderJson;
    public String attribute;
    public boolean obb;
    /**
     * Looked up for the package name given to the constructor, whereas mirrorPackageInfo uses the
     * name read from meta-data.
     */
    private PackageInfo packageInfo;
    private Context applicationContext;
    private PackageInfo mirrorPackageInfo;
    private PackageManager packageManager;
    private static final Map<String, MirrorInfo> instances = new LinkedHashMap<>();
    public int index;
    /**
     * Where this launch came from: 2 when the host app started it.
     */
    public int intentFrom;
    /**
     * Whether this launch came through the CHECK_VERSION shortcut action.
     */
    public boolean shortcutCheckUpdate;

    /**
     * 投放 渠道号
     */
    public String mainChannelId;
    /**
     * 次渠道号
     */
    public String subChannelId;
    /**
     * 账户id
     */
    private String accountId;
    /**
     * 会话id
     */
    private String sessionId;
    /**
     * 设备id
     */
    private String deviceId;
    private String appId;

    /**
     * Header of whichever document parseInfo chose: the manifest's, or the local one when its
     * version code is not lower.
     */
    private JSONObject header;
    private JSONObject custom;
    private String abTestGroup;
    private String channel;
    /**
     * Always taken from the manifest header, even when the local header wins, so it can be lower
     * than the version_code of the header actually in use.
     */
    private int versionCode;
    /**
     * Always the manifest's app_version, while apkVersionName comes from the chosen header, so the
     * two differ when a local header with another app_version wins.
     */
    private String hostVersionName;
    private boolean vip;
    private String userRid;
    private int osApiLevel;
    private String huaweiTrackId;
    private String cqId;
    private String uqId;
    private String appOaid;
    private int firstVersionCode;
    private int appVersionCode;
    private String apkVersionName;
    private String installerPackage;
    private long newUserTime;

    public int getFirstVersionCode() {
        return firstVersionCode;
    }

    public String getApkVersionName() {
        return apkVersionName;
    }

    public long getNewUserTime() {
        return newUserTime;
    }

    public MirrorInfo(Context context, String mirrorPackageName, String localHeaderJson) {
        Log.d("MirrorC", "Mirror: " + context + ", packageName = " + mirrorPackageName);
        // Every exception below is caught and printed, including the RuntimeException for missing
        // meta-data and a bad "mirror.user" number. Fields keep whatever was assigned before the
        // failure.
        try {
            applicationContext = context.getApplicationContext();
            if (applicationContext == null) {
                applicationContext = context;
            }
            packageInfo = com.android.d.a_2.a(applicationContext, mirrorPackageName);
            Log.d("MirrorC", "Mirror: packageInfo = " + packageInfo);
            // A null result from the first lookup is retried with the extra true argument. If that
            // is also null, initParams logs and returns, leaving every meta-data field unset.
            if (packageInfo == null) {
                packageInfo = com.android.d.a_2.a(applicationContext, mirrorPackageName, true);
            }
            // Stored before initParams because parseInfo reads this field instead of taking it as
            // an argument.
            this.localHeaderJson = localHeaderJson;
            initParams(context, packageInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getHeader() {
        return header;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAccountId() {
        return accountId;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getHostVersionName() {
        return hostVersionName;
    }

    public boolean isVip() {
        return vip;
    }

    public String getUserRid() {
        return userRid;
    }

    public int getOsApiLevel() {
        return osApiLevel;
    }

    public String getHuaweiTrackId() {
        return huaweiTrackId;
    }

    public String getCqId() {
        return cqId;
    }

    public String getUqId() {
        return uqId;
    }

    public String getAppOaid() {
        return appOaid;
    }

    public String getAbTestGroup() {
        return abTestGroup;
    }

    public void refreshLocalInfo(Context context, String localHeaderJson) {
        // A null or empty argument is ignored, keeping the previous local document and every
        // parsed value. Otherwise parseInfo runs again against the same manifest serviceInfo, and
        // its JSON errors are printed rather than thrown.
        if (!TextUtils.isEmpty(localHeaderJson)) {
            this.localHeaderJson = localHeaderJson;
            try {
                parseInfo(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initParams(Context context, PackageInfo packageInfo) throws JSONException {
        Log.d("MirrorC", "initParams: packageInfo = " + packageInfo);
        if (packageInfo == null) {
            Log.e("MirrorC", "initParams: packageInfo is null");
            return;
        }
        Bundle metaData = packageInfo.applicationInfo.metaData;
        Log.d("MirrorC", "initParams: bundle = " + metaData);
        if (metaData == null) {
            throw new RuntimeException();
        }
        packageManager = context.getPackageManager();
        this.packageInfo = packageInfo;
        // String.valueOf turns a missing meta-data key into the text "null", not a null reference,
        // so absent keys below still yield non-null strings.
        appName = String.valueOf(AppInfoUtils.loadLabel(packageInfo.applicationInfo, packageManager));
        servicePackageName = String.valueOf(metaData.get("mirror.service"));
        serviceInfo = String.valueOf(metaData.get("mirror.service.info"));
        // A missing or non-numeric "mirror.user" throws NumberFormatException here, which ends
        // initParams before mirrorPackageName and the later fields are set.
        userId = Integer.parseInt(String.valueOf(metaData.get("mirror.user")));
        mirrorPackageName = String.valueOf(metaData.get("mirror.package"));
        attribute = String.valueOf(metaData.get("mirror.attribute"));
        // parseBoolean gives true only for "true" in any letter case, so a missing key gives
        // false.
        obb = Boolean.parseBoolean(String.valueOf(metaData.get("mirror.obb")));
        mirrorLabel = String.valueOf(metaData.get("mirror.label"));
        // Must come after serviceInfo is assigned above, since that field is parseInfo's only
        // manifest input.
        parseInfo(context);
        // Same two-step lookup as the constructor, but using the package name taken from
        // meta-data.
        mirrorPackageInfo = com.android.d.a_2.a(context, mirrorPackageName);
        if (null == mirrorPackageInfo) {
            mirrorPackageInfo = com.android.d.a_2.a(context, mirrorPackageName, true);
        }
        Log.d("MirrorC", "Mirror: mirrorPackageInfo = " + mirrorPackageInfo);
        com.android.a.a.b.a_2.a("MirrorC", "initParams: " + attribute);
    }

    /**
     * Parses the service info from the manifest; a locally stored header replaces it
     * when its version code is not lower. Errors while reading the local header propagate.
     */
    private void parseInfo(Context context) throws JSONException {
        com.android.a.a.b.a_2.a("MirrorC", "parseInfo: " + serviceInfo);
        // With no manifest service info nothing is parsed, so header, ids and custom values keep
        // their earlier values or defaults.
        if (!TextUtils.isEmpty(serviceInfo)) {
            int spMainVer = 0;
            if (!TextUtils.isEmpty(localHeaderJson)) {
                JSONObject jsonObject = new JSONObject(localHeaderJson);
                // A local document without a "header" object keeps 0.
                JSONObject localHeader = jsonObject.optJSONObject("header");
                spMainVer = localHeader != null ? localHeader.optInt("version_code") : 0;
                com.android.a.a.b.a_2.a("MirrorC", "parseInfo: spMainVer = " + spMainVer);
            }
            try {
                // A missing meta-data key arrives here as "null". It decodes without error but is
                // not a JSON object, so the JSONObject constructor throws and the catch below
                // handles it.
                String decodedInfo = URLDecoder.decode(serviceInfo, "utf-8");
                JSONObject jsonObject = new JSONObject(decodedInfo);
                header = jsonObject.optJSONObject("header");
                com.android.a.a.b.a_2.a("MirrorC", "parseInfo: header = " + header);
                // Without a manifest header the local document is never considered, and the ids
                // below come from the manifest JSON.
                if (null != header) {
                    versionCode = header.optInt("version_code");
                    hostVersionName = header.optString("app_version");
                    com.android.a.a.b.a_2.a("MirrorC", "initParams: spMainVer = " + spMainVer + ", mainifestVer = " + versionCode + ", hostVersionName = " + hostVersionName);
                    // Ties go to a stored local copy: manifest 12 against local 12 uses local, while
                    // local 11 keeps the manifest. When local wins, jsonObject becomes the whole
                    // local document, so the ids read below and the cached file come from it too.
                    if (spMainVer >= versionCode && !TextUtils.isEmpty(localHeaderJson)) {
                        jsonObject = new JSONObject(localHeaderJson);
                        JSONObject storedHeader = jsonObject.optJSONObject("header");
                        // If the local document has no header, the manifest header stays while the
                        // ids come from the local document. This happens when spMainVer is 0 and
                        // the manifest version_code is 0 or below, as a missing one gives 0.
                        if (storedHeader != null) {
                            header = storedHeader;
                        }
                    }
                }
                // optString yields "" and optLong 0 for absent keys. These fields are overwritten
                // on every parse, so a refresh clears any ids the chosen document lacks.
                mainChannelId = jsonObject.optString("mainChid");
                subChannelId = jsonObject.optString("subChid");
                accountId = jsonObject.optString("aid");
                installerPackage = jsonObject.optString("installerPkg");
                sessionId = jsonObject.optString("ssid");
                deviceId = jsonObject.optString("did");
                appId = jsonObject.optString("appid");
                newUserTime = jsonObject.optLong("new_user_time");
                // Unlike the ids above, these values are set only when the chosen header, and for
                // the inner ones its custom object, exist; otherwise values from an earlier parse
                // stay.
                if (header != null) {
                    apkVersionName = header.optString("app_version");
                    custom = header.optJSONObject("custom");
                    channel = header.optString("channel");
                    if (null != custom) {
                        abTestGroup = custom.optString("da_user_ab_test_group");
                        vip = custom.optBoolean("da_is_vip");
                        userRid = custom.optString("da_user_rid");
                        osApiLevel = custom.optInt("da_os_apilevel");
                        cqId = custom.optString("da_cqid");
                        uqId = custom.optString("da_uqid");
                        huaweiTrackId = custom.optString("da_huaweiTrackId");
                        appOaid = custom.optString("da_app_oaid");
                        firstVersionCode = custom.optInt("da_app_first_version_code");
                        appVersionCode = custom.optInt("da_app_version_code");
                    }
                }
                com.android.a.a.b.a_2.a("MirrorC", "parseInfo: currentApkVersionName = " + apkVersionName + ", firstApkVersion = "
                        + firstVersionCode + ", currentApkVersion = " + appVersionCode + ", " + installerPackage);
                //缓存信息
                String infoPath = context.getFilesDir().getAbsolutePath() + "/mirror.json";
                com.android.e.a_2.a(infoPath, jsonObject, false);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MirrorC", "initParams: has exception = " + e.getMessage());
            }
        }
    }

    /**
     * Fixed at false; no field affects it.
     */
    public boolean isFallback() {
        return false;
    }

    public boolean isShortcutCheckUpdate() {
        return shortcutCheckUpdate;
    }

    public String getMirrorPackageName() {
        return mirrorPackageName;
    }

    public String getServicePackageName() {
        return servicePackageName;
    }

    /**
     * Uses the application context captured by the constructor and the same true argument as the
     * constructor's retry lookup, for any package name.
     */
    public PackageInfo getPackageInfo(String packageName) {
        return com.android.d.a_2.a(applicationContext, packageName, true);
    }


    /**
     * Includes names, package data and ids, but not versionCode, vip or the other values taken
     * from custom.
     */
    @Override
    public String toString() {
        return "Mirror{" +
                "userId=" + userId +
                ", name='" + appName + '\'' +
                ", mirrorPackageName='" + mirrorPackageName + '\'' +
                ", servicePackageName='" + servicePackageName + '\'' +
                ", mirrorName='" + mirrorLabel + '\'' +
                ", attribute=" + attribute +
                ", obb=" + obb +
                ", packageInfo=" + packageInfo +
                ", applicationContext=" + applicationContext +
                ", mirrorPackageInfo=" + mirrorPackageInfo +
                ", pm=" + packageManager +
                ", mainChid='" + mainChannelId + '\'' +
                ", subChid='" + subChannelId + '\'' +
                ", aid='" + accountId + '\'' +
                ", ssid='" + sessionId + '\'' +
                ", did='" + deviceId + '\'' +
                ", appid='" + appId + '\'' +
                ", header=" + header +
                ", custom=" + custom +
                ", abBranch='" + abTestGroup + '\'' +
                ", channel='" + channel + '\'' +
                '}';
    }
}

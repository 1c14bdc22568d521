package com.quadatix.mirror.plugin.common;

import android.content.pm.PackageInfo;

public class ApkInfoUtil {

    /**
     * The apk path of the package, or null when it has none.
     */
    public static String getSourceDir(PackageInfo packageInfo) {
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            return null;
        }
        return packageInfo.applicationInfo.sourceDir;
    }
}

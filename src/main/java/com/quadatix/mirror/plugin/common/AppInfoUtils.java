package com.quadatix.mirror.plugin.common;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppInfoUtils {

    /**
     * The application's label, or its package name when the label can't be read.
     */
    public static CharSequence loadLabel(ApplicationInfo info, PackageManager pm) {
        try {
            return info.loadLabel(pm);
        } catch (Exception e) {
            e.printStackTrace();
            return info.packageName;
        }
    }
}

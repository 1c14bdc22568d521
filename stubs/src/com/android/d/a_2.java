// Stand-in for the outside utility library: package lookup on the device.
package com.android.d;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class a_2 {
    public static PackageInfo a(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_META_DATA);
        } catch (Throwable t) {
            return null;
        }
    }

    public static PackageInfo a(Context context, String pkg, boolean includeUninstalled) {
        PackageInfo info = a(context, pkg);
        if (info != null || !includeUninstalled) return info;
        try {
            int flags = PackageManager.GET_META_DATA
                    | PackageManager.MATCH_UNINSTALLED_PACKAGES
                    | PackageManager.MATCH_DISABLED_COMPONENTS;
            return context.getPackageManager().getPackageInfo(pkg, flags);
        } catch (Throwable t) {
            return null;
        }
    }
}

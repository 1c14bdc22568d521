package com.quadatix.mirror.plugin.net;

import android.net.Uri;

import com.quadatix.mirror.plugin.AppGlobal2;

public class UrlUtil {

    /**
     * Adds the asking app's package and version to a server address.
     */
    public static String buildUrl(String url) {
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("pkg", AppGlobal2.getContext().getPackageName())
                .appendQueryParameter("ver", String.valueOf(AppGlobal2.getApkVersion()))
                .build().toString();
    }
}

// Stand-in for the outside Umeng analytics module: analytics is not rebuilt; this only logs.
package com.other3rd.module.umeng.util;

import android.content.Context;
import android.util.Log;

public class UmengUtil {
    private static final String TAG = "UmengUtil";

    public static void preInit(Context context, String appKey, String channel) {
        Log.d(TAG, "preInit appKey=" + appKey + " channel=" + channel + " (analytics not rebuilt)");
    }

    public static void init(Context context, String appKey, String channel, String pushSecret) {
        Log.d(TAG, "init appKey=" + appKey + " channel=" + channel + " (analytics not rebuilt)");
    }
}

// Stand-in for the outside utility library: the device's ANDROID_ID.
package com.android.a.a.a;

import android.content.Context;
import android.provider.Settings;

public class a_2 {
    public static String a(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}

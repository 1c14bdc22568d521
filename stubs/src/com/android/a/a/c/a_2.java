// Stand-in for the outside utility library: screen size in pixels.
package com.android.a.a.c;

import android.content.Context;

public class a_2 {
    public static int b(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int a(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}

// Stand-in for the outside utility library: debug logging.
package com.android.a.a.b;

import android.util.Log;

public class a_2 {
    public static void a(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}

// Stand-in for the outside utility library: Base64 (NO_WRAP) of UTF-8 text.
package com.android.e.a;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class a_2 {
    public static String a(String content) {
        if (content == null) content = "";
        return Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}

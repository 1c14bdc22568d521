// Stand-in for the outside crypto library: the maker's cipher is not available, so this only
// Base64-encodes (DEFAULT) the UTF-8 text.
package com.android.crypto.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class CryptoUtil {
    public static String encryptToBase64(String text) {
        if (text == null) text = "";
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }
}

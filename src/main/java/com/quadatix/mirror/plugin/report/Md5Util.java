/*
 * Computes a file's MD5 digest by streaming it through MessageDigest in 8 KB chunks, then renders
 * the 16-byte result as 32 lower-case hex characters.
 */
package com.quadatix.mirror.plugin.report;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {

    /**
     * The file's MD5 as lower-case hex.
     */
    public static String getMd5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02x pads each byte to two digits and prints a negative byte as unsigned, so 0x0a
            // gives "0a" and -1 gives "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}

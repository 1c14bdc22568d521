/*
 * Sends a blocking POST of a UTF-8 text body and returns the answer body as a string, with null
 * standing for every kind of failure; readAll also drains answer streams for HttpClient.
 */
package com.quadatix.mirror.plugin.common;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking POST requests whose body is already encoded by the caller.
 */
public class CipherUtil {

    private static final String TAG = "CipherUtil";

    public static String post(String url, String body) {
        // Both timeouts are given in milliseconds, so each is 15 seconds.
        return postRequest(url, body, 15_000, 15_000);
    }

    /**
     * Returns the answer text, or null when the request fails or the answer is not 2xx.
     */
    public static String postRequest(String url, String body, int connectTimeout, int readTimeout) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                // A null body is sent as an empty payload instead of failing.
                out.write(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // Integer division keeps only the hundreds digit, so 200 to 299 pass, while 304 gives
            // 3 and the method returns null.
            if (status / 100 != 2) {
                Log.e(TAG, "postRequest: status = " + status + ", " + url);
                return null;
            }
            return readAll(conn.getInputStream());
        } catch (Exception e) {
            Log.e(TAG, "postRequest: " + e + ", " + url);
            return null;
        } finally {
            // Runs on every exit path, including the early null returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    static String readAll(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            // Bytes are collected first and decoded once, so a multi-byte character split across
            // two reads still decodes correctly.
            return bytes.toString("UTF-8");
        }
    }
}

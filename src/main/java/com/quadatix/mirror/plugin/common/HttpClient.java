/*
 * Runs GET or POST requests on AsyncExecutor's shared background pool and reports the outcome
 * through a ReportCallback: onFailed with the status or exception text, otherwise onSuccess with
 * the answer body read as UTF-8 by CipherUtil.readAll.
 */
package com.quadatix.mirror.plugin.common;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asynchronous HTTP requests. The callback runs on the request's background thread; a non-2xx
 * answer or an I/O error is a failure.
 */
public class HttpClient {

    private static final HttpClient instance = new HttpClient();

    public static HttpClient getInstance() {
        return instance;
    }

    public void get(String url, ReportCallback callback) {
        AsyncExecutor.runOnIo(() -> request("GET", url, null, callback));
    }

    public void post(String url, String body, ReportCallback callback) {
        AsyncExecutor.runOnIo(() -> request("POST", url, body, callback));
    }

    private void request(String method, String url, String body, ReportCallback callback) {
        String response;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(15_000);
            conn.setRequestMethod(method);
            // GET passes a null body, so no output stream is opened and the request carries no
            // payload.
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // Same hundreds-digit check as CipherUtil: 201 passes, while 404 gives 4 and is
            // reported as a failure.
            if (status / 100 != 2) {
                callback.onFailed("http status " + status);
                return;
            }
            response = CipherUtil.readAll(conn.getInputStream());
        } catch (Exception e) {
            callback.onFailed(String.valueOf(e));
            return;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Called after finally has disconnected and outside the try, so an exception thrown by
        // onSuccess is not turned into an onFailed call.
        callback.onSuccess(response);
    }

    public interface ReportCallback {
        void onSuccess(String response);

        void onFailed(String error);
    }
}

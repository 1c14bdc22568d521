// Stand-in for the outside file-download library: HTTP GET into a file on a background thread,
// callbacks delivered on the main thread.
package com.android.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

    public interface DownloadListener {
        void onStart();
        void onProgress(int percent);
        void onSuccess(String path);
        void onFailed(String error);
    }

    public static void download(Context context, String url, File target, DownloadListener l) {
        download(context, url, target, l, false);
    }

    public static void download(final Context context, final String url, final File target,
                                final DownloadListener l, final boolean deleteOnFailure) {
        final Handler main = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(() -> {
            post(main, () -> { if (l != null) l.onStart(); });
            try {
                fetch(url, target, main, l);
                final String path = target.getAbsolutePath();
                post(main, () -> { if (l != null) l.onSuccess(path); });
            } catch (Throwable t) {
                if (deleteOnFailure && target != null) target.delete();
                final String msg = t.getMessage() != null ? t.getMessage() : t.toString();
                post(main, () -> { if (l != null) l.onFailed(msg); });
            }
        }, "FileDownloader");
        worker.setDaemon(true);
        worker.start();
    }

    private static void fetch(String url, File target, Handler main, DownloadListener l)
            throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory()) parent.mkdirs();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) throw new IOException("HTTP " + code + " for " + url);
            long total = conn.getContentLengthLong();
            long done = 0;
            int lastPercent = -1;
            byte[] buf = new byte[16 * 1024];
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        final int percent = (int) Math.min(100, done * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            post(main, () -> { if (l != null) l.onProgress(percent); });
                        }
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    private static void post(Handler main, Runnable r) {
        main.post(r);
    }
}

package com.quadatix.mirror.plugin.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work runs on a shared pool; worker work runs in order on one thread; main work runs
 * on the main looper.
 */
public class AsyncExecutor {

    private static final ExecutorService background = Executors.newCachedThreadPool();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runInBackground(Runnable task) {
        background.execute(task);
    }

    public static void execute(Runnable task) {
        background.execute(task);
    }

    public static void runOnIo(Runnable task) {
        background.execute(task);
    }

    public static void runOnWorker(Runnable task) {
        worker.execute(task);
    }

    public static void post(Runnable task) {
        worker.execute(task);
    }

    public static void runOnMain(Runnable task) {
        mainHandler.post(task);
    }
}

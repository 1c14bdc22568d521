/*
 * Records the current process name once at startup, so callers can tell the app's main process
 * apart from the process whose name ends in ":lbcore".
 */
package com.quadatix.mirror.plugin;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

public class PluginProcess {

    private static Application application;
    private static String processName;

    /**
     * Must run before the other methods: isMainProcess reads application, and getProcessName
     * returns null until this has run.
     */
    public static void init(Application app) {
        application = app;
        // Application.getProcessName exists only from API 28, so older releases fall back to
        // ActivityThread.currentProcessName.
        if (Build.VERSION.SDK_INT >= 28) {
            processName = Application.getProcessName();
        } else {
            processName = ActivityThread.currentProcessName();
        }
    }

    public static String getProcessName() {
        return processName;
    }

    public static boolean isMainProcess() {
        // The process counts as main when its name equals the manifest's application process name,
        // which defaults to the package name.
        return TextUtils.equals(processName, application.getApplicationInfo().processName);
    }

    /**
     * The engine runs in the process whose name ends with ":lbcore".
     */
    public static boolean isVmProcess() {
        return processName != null && processName.endsWith(":lbcore");
    }

}

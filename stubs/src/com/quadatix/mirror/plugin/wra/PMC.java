// Stand-in for the outside virtual engine's controller (PMC). The engine (a jar the app loads,
// which runs other apps inside this one) is a whole host program and is not rebuilt; this plain
// stand-in keeps real state built only from its input.
package com.quadatix.mirror.plugin.wra;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.android.jar.loader.core.VmJarLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PMC {
    private static final PMC INSTANCE = new PMC();

    private static final class Installed {
        PackageInfo info;
        int flags;
        int sandbox;
        long attribute;
        long attribute2;
    }

    private boolean inited;
    private boolean started;
    private Context context;
    // By package: one install (the app installs as user 0) serves every engine user, its sandbox
    // and flags included.
    private final Map<String, Installed> installed = new HashMap<>();
    private final List<String> startedList = new ArrayList<>();
    private Integer autoInstallState;
    private Integer gmsState;
    private Integer crossSpaceState;

    public static PMC getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Application app, Context ctx) {
        if (VmJarLoader.getLoaded() == null) return;
        inited = true;
        context = ctx != null ? ctx : app;
    }

    public synchronized void start(Application app) {
        if (inited) started = true;
    }

    public synchronized boolean isLoaded() {
        return inited && started;
    }

    public synchronized boolean isPtLoaded() {
        return isLoaded();
    }

    public synchronized int installPackage(int userId, String packageName, String apkPath) {
        if (!isLoaded() || packageName == null || apkPath == null || !new File(apkPath).isFile()) {
            return -1;
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = packageName;
        ai.sourceDir = apkPath;
        ai.publicSourceDir = apkPath;
        info.applicationInfo = ai;
        PackageInfo archive = null;
        try {
            if (context != null) archive = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        } catch (Throwable ignored) {
        }
        info.versionCode = archive != null ? archive.versionCode : 0;
        info.versionName = archive != null ? archive.versionName : null;
        put(info);
        return 0;
    }

    public synchronized int installPackage(int userId, PackageInfo devicePackage) {
        if (!isLoaded() || devicePackage == null) return -1;
        PackageInfo info = new PackageInfo();
        info.packageName = devicePackage.packageName;
        info.versionCode = devicePackage.versionCode;
        info.versionName = devicePackage.versionName;
        ApplicationInfo ai = devicePackage.applicationInfo != null
                ? new ApplicationInfo(devicePackage.applicationInfo) : new ApplicationInfo();
        if (ai.packageName == null) ai.packageName = devicePackage.packageName;
        info.applicationInfo = ai;
        put(info);
        return 0;
    }

    public synchronized PackageInfo getPackageInfoAsUser(int userId, String pkg, int flags) {
        Installed in = installed.get(pkg);
        return in == null ? null : in.info;
    }

    public synchronized PackageInfo getPackageInfo(String pkg, int flags) {
        return getPackageInfoAsUser(0, pkg, flags);
    }

    public synchronized ApplicationInfo getApplicationInfoAsUser(int userId, String pkg, int flags) {
        Installed in = installed.get(pkg);
        return in == null ? null : in.info.applicationInfo;
    }

    public synchronized void setPackageFlags(int userId, String pkg, int flags, boolean add) {
        Installed in = installed.get(pkg);
        if (in == null) return;
        in.flags = add ? (in.flags | flags) : flags;
    }

    public synchronized void setPackageSandbox(int userId, String pkg, int sandbox,
                                               long attribute, long attribute2) {
        Installed in = installed.get(pkg);
        if (in == null) return;
        in.sandbox = sandbox;
        in.attribute = attribute;
        in.attribute2 = attribute2;
    }

    public synchronized String getSandboxAndFlags(int userId, String pkg) {
        Installed in = installed.get(pkg);
        if (in == null) return null;
        return "sandbox=" + in.sandbox
                + ",attribute=0x" + Long.toHexString(in.attribute)
                + ",attribute2=0x" + Long.toHexString(in.attribute2)
                + ",flags=0x" + Integer.toHexString(in.flags);
    }

    public synchronized int startPackageActivity(int userId, String pkg, int flags, Intent intent) {
        if (!isLoaded() || !installed.containsKey(pkg)) return -1;
        ComponentName cn = intent == null ? null : intent.getComponent();
        String activity = cn != null ? cn.getClassName() : "launcher";
        startedList.add(userId + ":" + pkg + ":" + activity);
        return 0;
    }

    public synchronized ComponentName startService(int userId, Intent intent) {
        if (!isLoaded() || intent == null) return null;
        ComponentName cn = intent.getComponent();
        String pkg = intent.getPackage();
        if (pkg == null && cn != null) pkg = cn.getPackageName();
        if (pkg == null || !installed.containsKey(pkg)) return null;
        String cls = cn != null ? cn.getClassName() : "";
        startedList.add(userId + ":" + pkg + ":service:" + cls);
        return cn != null ? cn : new ComponentName(pkg, "");
    }

    public synchronized List<String> getStarted() {
        return new ArrayList<>(startedList);
    }

    public synchronized void installAutoPackages(int userId) {
        autoInstallState = 1;
    }

    public synchronized Integer getAutoInstallState() {
        return autoInstallState;
    }

    public synchronized Integer getGmsState() {
        return gmsState;
    }

    public synchronized boolean disableGms(int userId) {
        gmsState = 0;
        return isLoaded();
    }

    public synchronized Integer getCrossSpaceState() {
        return crossSpaceState;
    }

    public synchronized void setCrossSpaceState(int state) {
        crossSpaceState = state;
    }

    public synchronized void reset() {
        inited = false;
        started = false;
        context = null;
        installed.clear();
        startedList.clear();
        autoInstallState = null;
        gmsState = null;
        crossSpaceState = null;
    }

    private void put(PackageInfo info) {
        Installed in = installed.get(info.packageName);
        if (in == null) {
            in = new Installed();
            installed.put(info.packageName, in);
        }
        in.info = info;
    }
}

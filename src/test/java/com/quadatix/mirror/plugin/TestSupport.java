package com.quadatix.mirror.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.util.Xml;

import c10.xamerifeerf.std.moc.x560f85.x0.R;

import com.android.jar.loader.core.VmJarLoader;
import com.quadatix.mirror.plugin.apkinfo.ApkInfoUser;
import com.quadatix.mirror.plugin.prefs.SpManager;
import com.quadatix.mirror.plugin.view.ProgressDialogUtil;
import com.quadatix.mirror.plugin.wra.PMC;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Does the host's part for the tests: the stand-in server on 127.0.0.1, the host and cloned apps
 * on the device, and a fresh start of the app's static state before each test.
 */
public final class TestSupport {

    public static final String HOST = "com.quadatix.mirror.service";
    public static final String CLONE = "com.example.cloned";
    public static final File data;
    public static final StubServer server;

    static {
        try {
            data = Files.createTempDirectory("stub-server").toFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server = StubServer.start(0, data);
        System.setProperty("mirror.server", server.baseUrl());
    }

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Forgets what earlier tests left in the app's statics, the engine and the server.
     */
    public static void reset() throws Exception {
        server.failRequests(false);
        for (String name : new String[]{"upgrade.json", "vm.json", "reports.log"}) {
            new File(data, name).delete();
        }
        set(MainActivity.class, "firstLaunch", true);
        set(BiReportManager.class, "instance", null);
        set(BiReportManager.class, "config", null);
        set(BiReport2.class, "instance", null);
        set(BiReport2.class, "mirror", null);
        set(VirtualLibLoader.class, "instance", null);
        set(VirtualLibLoader.class, "processChecking", false);
        set(VirtualLibLoader.class, "downloading", false);
        set(VirtualLibLoader.class, "vmConfigBean", null);
        set(VirtualLibLoader.class, "needDownloadNewJar", false);
        set(VirtualLibLoader.class, "rightClicked", false);
        set(VirtualLibLoader.class, "lastPullTime", 0L);
        set(VirtualLibLoader.class, "lastAppListStr", null);
        set(VirtualLibLoader.class, "netCallBack", null);
        VirtualLibLoader.uidInstallAutoMap.clear();
        set(ApkInfoUser.class, "currentCompVersion", 0);
        set(ApkInfoUser.class, "vmPrefs", null);
        set(ApkInfoUser.class, "cachedPackageInfo", null);
        set(ApkInfoUser.class, "resourceChecked", false);
        set(ApkInfoUser.class, "apkModified", false);
        set(SpManager.class, "spCache", new HashMap<>());
        set(ProgressDialogUtil.class, "instance", null);
        set(VmJarLoader.class, "loaded", null);
        PMC.getInstance().reset();
    }

    public static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void writeData(String name, String text) throws Exception {
        File file = new File(data, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The host app, with a launcher activity.
     */
    public static void installHost() {
        PackageInfo host = packageInfo(HOST, 7, "/data/app/host/base.apk");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.installPackage(host);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = HOST;
        launcher.activityInfo.name = HOST + ".MainActivity";
        launcher.activityInfo.applicationInfo = host.applicationInfo;
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(HOST), launcher);
    }

    /**
     * The device's copy of the cloned app.
     */
    public static PackageInfo installClone(int versionCode) {
        PackageInfo clone = packageInfo(CLONE, versionCode, "/data/app/cloned/base.apk");
        shadowOf(app().getPackageManager()).installPackage(clone);
        return clone;
    }

    public static PackageInfo packageInfo(String pkg, int versionCode, String apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = versionCode + ".0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk;
        return info;
    }

    /**
     * Changes one of this app's manifest meta-data values, as another build of the plug-in would.
     */
    public static void setMeta(String key, String value) {
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    /**
     * The intent of the launcher shortcut with this id, read from R.xml.shortcuts as the launcher does.
     */
    public static Intent shortcutIntent(String id) throws Exception {
        XmlResourceParser parser = app().getResources().getXml(R.xml.shortcuts);
        String shortcut = null;
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            if ("shortcut".equals(parser.getName())) {
                shortcut = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "shortcutId");
            } else if ("intent".equals(parser.getName()) && id.equals(shortcut)) {
                return Intent.parseIntent(app().getResources(), parser, Xml.asAttributeSet(parser));
            }
        }
        throw new AssertionError("no shortcut " + id);
    }

    /**
     * Makes this install an old one: first launched yesterday, so not a new user.
     */
    public static void firstLaunchedYesterday() {
        AppGlobal2.putLong(AppGlobal2.prefsName, "first_launch_time",
                System.currentTimeMillis() - 24 * 3600 * 1000L);
    }

    /**
     * Runs the main looper and the clock until the condition holds, letting the app's threads work
     * meanwhile.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Moves the clock on, so delayed work (report rounds, retries) runs.
     */
    public static void advance(int seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Thread.sleep(200);
    }

    /**
     * The decoded report lines the server got on one path that hold the text.
     */
    public static List<String> reports(String path, String text) {
        List<String> found = new ArrayList<>();
        for (String line : server.reports()) {
            if (line.startsWith(path + "\t") && line.contains(text)) {
                found.add(line);
            }
        }
        return found;
    }

    /**
     * The decoded JSON bodies the server got on one path that hold the text.
     */
    public static List<JSONObject> batches(String path, String text) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String line : reports(path, text)) {
            found.add(new JSONObject(line.substring(line.indexOf('\t') + 1)));
        }
        return found;
    }

    /**
     * The params of each event the server got in the app's report batches that hold the text.
     */
    public static List<JSONObject> events(String text) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject batch : batches("/apiservice/bi/behave", text)) {
            JSONArray events = batch.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject params = new JSONObject(events.getJSONObject(i).getString("params"));
                if (params.toString().contains(text)) {
                    found.add(params);
                }
            }
        }
        return found;
    }
}

/*
 * Drives MainActivity under Robolectric through the launch paths of the cloned app: no host app
 * installed, a new user launched straight into the engine, a returning user who first asks the
 * host app for launch parameters, the obb storage permission, engine upgrade hints and a built-in
 * package download. The tests rely on TestSupport helpers to install the host and clone packages,
 * set manifest meta-data, wait on background work and read what the fake server received. A
 * HeardCallback is wrapped by BinderWrapper into the binder that the host hands back, so a test
 * can assert which ActivityLaunchCallback calls MainActivity made and in what order.
 */
package com.quadatix.mirror.plugin;

import static com.quadatix.mirror.plugin.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import c10.xamerifeerf.std.moc.x560f85.x0.R;

import com.quadatix.mirror.plugin.wra.PMC;
import com.quadatix.virutal.api.binder.BinderWrapper;
import com.quadatix.virutal.api.virtual.ActivityLaunchCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    /**
     * TestSupport's reset runs before each test. Some tests call it again partway through to start
     * a second launch from the same state.
     */
    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * setup() drives the activity through create, start and resume, so whatever MainActivity
     * decides in those callbacks has already begun when this returns.
     */
    private static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Uses the package manager's own launch intent for this app, the same one the home screen
     * would send.
     */
    private static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** A host-side callback that notes each call it hears. */
    private static class HeardCallback implements ActivityLaunchCallback {
        /**
         * Each entry is a plain string, so a test can compare the whole call sequence with a
         * single assertEquals.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        public void onLaunch(String packageName, int userId, int error) {
            heard.add("onLaunch " + packageName + " " + userId + " " + error);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, String data, int extras) {
            heard.add("onActivityResult " + requestCode + " " + resultCode);
        }

        @Override
        public void onInfoCallBack(String info) {
            heard.add("onInfoCallBack " + info);
        }
    }

    /** The launch parameters the host app hands over, with its callback binder. */
    private static Intent launchParams(Intent intent, HeardCallback callback) {
        // The callback travels as a binder under "binder", alongside sandbox 2, attribute 0x20,
        // attribute2 0x1 and one shared path. The same values show up later in the flags the
        // engine receives.
        Bundle extras = new Bundle();
        extras.putBinder("binder", BinderWrapper.asBinder(callback, ActivityLaunchCallback.class));
        return intent.putExtras(extras).putExtra("sandbox", 2).putExtra("attribute", 0x20L)
                .putExtra("attribute2", 0x1L).putExtra("paths", new String[]{"shared"});
    }

    private static ShadowActivity.IntentForResult hostRequest(MainActivity activity) throws Exception {
        // A one-slot array lets the lambda keep the first request it finds, because
        // getNextStartedActivityForResult removes each entry as it reads it.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        waitFor(() -> request[0] != null || (request[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return request[0];
    }

    @Test
    public void withoutHostAppTheInstallDialogOffersTheStore() throws Exception {
        // A store activity is registered for the market intent so the chooser has a target. The
        // first launch declines the dialog and must only finish. The second accepts and must start
        // a chooser wrapping that market link.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + HOST));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "Store";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(market, store);

        MainActivity later = launch(launcher()).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("分身启动失败", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(later::isFinishing);

        MainActivity install = launch(launcher()).get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(install::isFinishing);
        Intent chooser = shadowOf(install).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(market.getData(), target.getData());
    }

    @Test
    public void newUserLaunchesTheClonedAppInTheEngine() throws Exception {
        // Without firstLaunchedYesterday the user counts as new, so no host request is awaited and
        // the activity finishes after starting the clone.
        installHost();
        installClone(5);
        MainActivity activity = launch(launcher()).get();
        waitFor(activity::isFinishing);

        // The launch leaves the engine jar under platformcache in the data folder, with the engine
        // loaded and the version 5 clone installed for user 0.
        File jar = new File(app().getApplicationInfo().dataDir, "platformcache/dualaidVM.jar");
        assertTrue(jar.isFile());
        assertTrue(PMC.getInstance().isLoaded());
        assertEquals(5, PMC.getInstance().getPackageInfoAsUser(0, CLONE, 0).versionCode);
        // Each started entry reads user:package:entry, so this one launch recorded exactly one
        // launcher start for user 0.
        assertEquals(Arrays.asList("0:" + CLONE + ":launcher"), PMC.getInstance().getStarted());
        waitFor(() -> !reports("/apiservice/bi/behave", "启动分身成功").isEmpty());

        // A new process whose engine is already loaded still goes on to the launch.
        set(MainActivity.class, "firstLaunch", true);
        waitFor(launch(launcher()).get()::isFinishing);
        // The second launch adds one more entry, giving two in total.
        assertEquals(2, PMC.getInstance().getStarted().size());
    }

    @Test
    public void hostAnswerStartsTheClonedAppWithItsFlags() throws Exception {
        installHost();
        installClone(5);
        // A first launch dated a day back makes MainActivity ask the host app for launch
        // parameters before starting anything.
        firstLaunchedYesterday();
        MainActivity activity = launch(launcher()).get();
        // The request targets the host package with the mirror action. It carries an operator
        // binder, the clone package, this app's version 34, and missingMirror false because the
        // clone is installed.
        ShadowActivity.IntentForResult request = hostRequest(activity);
        assertEquals("com.quadatix.mirror.action.mirror", request.intent.getAction());
        assertEquals(HOST, request.intent.getPackage());
        Bundle asked = request.intent.getExtras();
        assertTrue(asked.getBinder("operator") != null);
        assertEquals(CLONE, asked.getString("mirrorPackage"));
        assertEquals(34, asked.getInt("mirrorApkVer"));
        assertFalse(asked.getBoolean("missingMirror"));

        HeardCallback callback = new HeardCallback();
        // Answering RESULT_OK with the launch parameters makes MainActivity start the clone and
        // call onLaunch for user 0 with error 0 over the callback binder.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, launchParams(new Intent(), callback));
        waitFor(activity::isFinishing);
        assertEquals(Arrays.asList("onLaunch " + CLONE + " 0 0"), callback.heard);
        // The parameters reach the engine as sandbox=2, attribute=0x20 and attribute2=0x1, with
        // flags left at 0x0.
        assertEquals("sandbox=2,attribute=0x20,attribute2=0x1,flags=0x0",
                PMC.getInstance().getSandboxAndFlags(0, CLONE));
    }

    @Test
    public void secondCopyStartsForTheHostUser() throws Exception {
        installHost();
        installClone(5);
        firstLaunchedYesterday();
        // A mirror.user meta-data value of 2 moves the launch to user 2. This shows both in the
        // started entry and in the userId passed to onLaunch.
        setMeta("mirror.user", "2");
        MainActivity activity = launch(launcher()).get();
        ShadowActivity.IntentForResult request = hostRequest(activity);
        HeardCallback callback = new HeardCallback();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, launchParams(new Intent(), callback));
        waitFor(activity::isFinishing);

        assertEquals(Arrays.asList("2:" + CLONE + ":launcher"), PMC.getInstance().getStarted());
        assertEquals(Arrays.asList("onLaunch " + CLONE + " 2 0"), callback.heard);
        waitFor(() -> !reports("/apiservice/bi/behave", "启动分身成功").isEmpty());
        // The success event carries the launch flags in da_flags, starting with the sandbox and
        // attribute the host sent.
        assertTrue(events("启动分身成功").get(0).getString("da_flags").startsWith("sandbox=2,attribute=0x20,"));
    }

    @Test
    public void startedByHostAppStoresItsInfoAndUsesItsParameters() throws Exception {
        installHost();
        installClone(5);
        firstLaunchedYesterday();
        HeardCallback callback = new HeardCallback();
        // Passing biInfo together with from=2 stores it under keyBiInfo, and its mainChid replaces
        // the manifest channel once the config is read again.
        String biInfo = "{\"header\":{\"version_code\":20,\"custom\":{}},\"mainChid\":\"fromHost\"}";
        Intent intent = launchParams(launcher().putExtra("from", 2).putExtra("biInfo", biInfo), callback);
        MainActivity activity = launch(intent).get();
        waitFor(activity::isFinishing);

        // onActivityResult arrives before onLaunch, with request code 101 and -1, the value of
        // RESULT_OK.
        assertEquals(Arrays.asList("onActivityResult 101 -1", "onLaunch " + CLONE + " 0 0"), callback.heard);
        assertEquals(biInfo, AppGlobal2.getString(AppGlobal2.prefsName, AppGlobal2.keyBiInfo, ""));
        // initConfig rereads the stored info, which is what makes fromHost appear as the main
        // channel.
        VirtualOperatorNative.INSTANCE.initConfig(app());
        assertEquals("fromHost", VirtualOperatorNative.INSTANCE.getConfig().mainChannelId);
        assertTrue(PMC.getInstance().getSandboxAndFlags(0, CLONE).startsWith("sandbox=2,attribute=0x20,"));
        waitFor(() -> !reports("/apiservice/bi/behave", "启动分身成功").isEmpty());
        assertEquals("主界面ICON", events("启动分身成功").get(0).getString("da_launch_position"));
    }

    @Test
    public void newUserStartedByHostAppIsReportedAsMainScreenLaunch() throws Exception {
        installHost();
        installClone(5);
        // With from=2 set, even a new user's launch is reported with the main-screen icon
        // position.
        MainActivity activity = launch(launcher().putExtra("from", 2)).get();
        waitFor(activity::isFinishing);
        waitFor(() -> !reports("/apiservice/bi/behave", "启动分身成功").isEmpty());
        assertEquals("主界面ICON", events("启动分身成功").get(0).getString("da_launch_position"));
    }

    @Test
    public void engineUpgradeReachesTheHostRequestAndItsFailureDoesNotStopTheLaunch() throws Exception {
        installHost();
        installClone(5);
        firstLaunchedYesterday();
        // A local upgrade.json with version 99 and isForce 2 turns into forceUpdate true plus the
        // update text in the host request.
        writeData("upgrade.json", "{\"ver\":99,\"verName\":\"2.0\",\"updateContent\":\"新版本\",\"isForce\":2}");
        Bundle asked = hostRequest(launch(launcher()).get()).intent.getExtras();
        assertTrue(asked.getBoolean("forceUpdate"));
        assertEquals("新版本", asked.getString("updateContent"));

        reset();
        // With every server request failing, the host request carries no forceUpdate key but is
        // still sent, so the launch goes on.
        server.failRequests(true);
        asked = hostRequest(launch(launcher()).get()).intent.getExtras();
        assertFalse(asked.containsKey("forceUpdate"));

        reset();
        // The check_version shortcut opens MainActivity. Its host request carries
        // shortcutCheckUpdate, and a report names the long-press update check.
        Intent shortcut = shortcutIntent("check_version");
        assertEquals(MainActivity.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(hostRequest(launch(shortcut).get()).intent.getExtras().getBoolean("shortcutCheckUpdate"));
        waitFor(() -> !reports("/apiservice/bi/behave", "桌面长按Icon-检查更新").isEmpty());
    }

    @Test
    public void storagePermissionIsAskedForAnAppWithObbFiles() throws Exception {
        installHost();
        installClone(5);
        // mirror.obb set to true makes MainActivity ask for storage permission first. Refusing
        // finishes the activity with nothing started.
        setMeta("mirror.obb", "true");
        MainActivity refused = launch(launcher()).get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("存储权限"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(refused::isFinishing);
        assertTrue(PMC.getInstance().getStarted().isEmpty());

        reset();
        // With read access granted and package installs allowed, the same launch goes through to
        // the engine.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity granted = launch(launcher()).get();
        waitFor(granted::isFinishing);
        assertEquals(Arrays.asList("0:" + CLONE + ":launcher"), PMC.getInstance().getStarted());
    }

    @Test
    public void builtInImportDownloadsTheApkWithAProgressDialog() throws Exception {
        installHost();
        // Pointing mirror.package at the built-in package makes MainActivity offer a download. The
        // first attempt runs with no active network and must end in the network-error toast.
        setMeta("mirror.package", AppGlobal2.wechatPackage);
        ConnectivityManager network = app().getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        launch(launcher());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "网络连接失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(network).setActiveNetworkInfo(online);
        // Writes 150000 characters at that data path before the second attempt, after which the
        // download-success and install reports must follow.
        writeData("files/origapk/3rdapk/upbit/127867/e866cf5dddf21387b735af4c8cde62f9.apk", "apk".repeat(50000));
        launch(launcher());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !reports("/apiservice/bi/behave", "内置微信下载成功").isEmpty());

        Dialog download = null;
        // The download dialog is identified by its downPrg view. If several shown dialogs have
        // one, the last one wins.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.downPrg) != null) {
                download = shown;
            }
        }
        // The progress view's second child holds the percent text, which must read as digits
        // followed by %.
        TextView percent = (TextView) ((android.view.ViewGroup) download.findViewById(R.id.downPrg)).getChildAt(1);
        assertTrue(percent.getText().toString().matches("\\d+%"));
        waitFor(() -> !reports("/apiservice/bi/behave", "内置导入微信安装完成").isEmpty());
        assertNotNull(PMC.getInstance().getPackageInfoAsUser(0, AppGlobal2.wechatPackage, 0));
    }
}

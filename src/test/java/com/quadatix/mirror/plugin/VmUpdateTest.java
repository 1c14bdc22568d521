/*
 * Exercises VirtualLibLoader's VM jar update flow against the test server: pulling vm.json,
 * downloading the jar, showing the notice dialog, dropping a download whose MD5 does not match,
 * and loadVm choosing between the assets jar and a downloaded one. ApkInfoUser's server and
 * current comp versions are the state these steps hand to each other, and dialog choices persist
 * through SpManager in "platform". Each test rebuilds cache and download from the app's data
 * directory after reset().
 */
package com.quadatix.mirror.plugin;

import static com.quadatix.mirror.plugin.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import c10.xamerifeerf.std.moc.x560f85.x0.R;

import com.google.gson.Gson;
import com.quadatix.mirror.plugin.apkinfo.ApkInfoUser;
import com.quadatix.mirror.plugin.bean.VmConfigBean;
import com.quadatix.mirror.plugin.prefs.SpManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VmUpdateTest {

    private File cache;
    private File download;

    @Before
    public void setUp() throws Exception {
        reset();
        // cache holds the jar loadVm uses, as dualaidVM.jar. download is where a pulled jar lands
        // before loadVm takes it.
        cache = new File(app().getApplicationInfo().dataDir, "platformcache");
        download = new File(cache, "download/vm/dualaidVM.jar");
    }

    /**
     * A one-entry zip whose content is the entry name: a small valid jar whose bytes differ from
     * the assets jar.
     */
    private static byte[] zip(String entry) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(entry.getBytes());
        }
        return bytes.toByteArray();
    }

    private static byte[] serverJar() throws Exception {
        byte[] jar = zip("server.txt");
        // Put where vm.json's "file":"vm/dualaidVM.jar" reaches it on the server. The bytes are
        // returned so the download can be compared with them.
        File file = new File(data, "files/vm/dualaidVM.jar");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), jar);
        return jar;
    }

    private static byte[] assetsJar() throws Exception {
        try (InputStream in = app().getAssets().open("sdk/dualaidVM.jar")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void pulledVmJarIsDownloadedAndItsNoticeRestartsTheApp() throws Exception {
        byte[] jar = serverJar();
        // A vm.json offering version 110700 makes pullUpdateInfo download the jar and record the
        // server comp version. The test polls on that version because the pull completes later.
        writeData("vm.json", "{\"version\":110700,\"type\":2,\"noticeContent\":\"新引擎\",\"file\":\"vm/dualaidVM.jar\"}");
        VirtualLibLoader.pullUpdateInfo(app());
        waitFor(() -> ApkInfoUser.getServerCompVersion(app()) == 110700);
        assertArrayEquals(jar, Files.readAllBytes(download.toPath()));

        Activity activity = Robolectric.buildActivity(UninstallSureActivity.class).setup().get();
        int[] done = {0};
        // done counts calls of the continuation; it must stay 0 while the dialog waits for a
        // choice.
        VirtualLibLoader.checkAndHandleVmUpdate(activity, () -> done[0]++);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, done[0]);
        CheckBox noRemind = dialog.findViewById(R.id.cb_noToast);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_checkbox).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_left).getVisibility());
        // Ticking the checkbox stores the offered 110700 under vm_ver_not_remind. Confirming then
        // dismisses the dialog and starts DummyActivity3 instead of calling done, since the new
        // jar is already downloaded.
        noRemind.performClick();
        assertEquals(110700, SpManager.getInt(app(), "platform", "vm_ver_not_remind", 0));
        dialog.findViewById(R.id.tv_right).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(DummyActivity3.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With that version marked, a second check shows no new dialog, so the latest dialog is
        // unchanged, and it calls done at once.
        VirtualLibLoader.checkAndHandleVmUpdate(activity, () -> done[0]++);
        assertEquals(1, done[0]);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void confirmingAnUpdateWhoseJarIsNotYetDownloadedGoesOnWithTheLaunch() throws Exception {
        // The config is cached straight in "platform" at version 999999 with no jar downloaded.
        // Confirming therefore dismisses the dialog, calls done once, and starts nothing.
        SpManager.putString(app(), "platform", "server_config_vm_ver", "{\"status\":1,\"config\":{\"url\":\""
                + server.baseUrl() + "/vm/dualaidVM.jar\",\"version\":999999,\"type\":2,\"noticeContent\":\"新引擎\"}}");
        Activity activity = Robolectric.buildActivity(UninstallSureActivity.class).setup().get();
        int[] done = {0};
        VirtualLibLoader.checkAndHandleVmUpdate(activity, () -> done[0]++);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_right).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, done[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void upToDateCompVersionIsNotOfferedTheJar() throws Exception {
        serverJar();
        writeData("vm.json", "{\"version\":110700,\"type\":2,\"noticeContent\":\"x\",\"file\":\"vm/dualaidVM.jar\"}");
        // The current comp version already equals the offered 110700 and a jar sits in cache, so
        // the pull must neither download nor record a server version. processChecking turning
        // false marks the pull finished.
        ApkInfoUser.setCurrentUseCompVersion(app(), 110700);
        cache.mkdirs();
        Files.write(new File(cache, "dualaidVM.jar").toPath(), zip("server.txt"));
        VirtualLibLoader.pullUpdateInfo(app(), true, null);
        waitFor(() -> !VirtualLibLoader.processChecking);
        assertFalse(download.exists());
        assertEquals(0, ApkInfoUser.getServerCompVersion(app()));
    }

    @Test
    public void downloadWithWrongMd5IsDropped() throws Exception {
        serverJar();
        // The MD5 in the config does not match the served jar.
        VmConfigBean bean = new Gson().fromJson("{\"status\":1,\"config\":{\"url\":\"" + server.baseUrl()
                + "/vm/dualaidVM.jar\",\"md5\":\"0123456789abcdef0123456789abcdef\",\"version\":110700,\"type\":2}}",
                VmConfigBean.class);
        // downloadNewVmJar is private, so it is called by reflection. The thread named
        // FileDownloader is joined for up to 10 s and the main looper is idled so posted
        // completion work runs. Then neither the jar nor its .tmp file remains, and no server
        // version is recorded.
        Method method = VirtualLibLoader.class.getDeclaredMethod("downloadNewVmJar", Context.class, VmConfigBean.class, boolean.class);
        method.setAccessible(true);
        method.invoke(null, app(), bean, false);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("FileDownloader")) {
                thread.join(10_000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(download.exists());
        assertFalse(new File(download.getPath() + ".tmp").exists());
        assertEquals(0, ApkInfoUser.getServerCompVersion(app()));
    }

    @Test
    public void loadVmCopiesTheAssetsJarThenTakesANewerServerJar() throws Exception {
        File vm = new File(cache, "dualaidVM.jar");
        // With nothing in cache, loadVm copies the assets jar and sets the current comp version to
        // the APK's.
        assertTrue(VirtualLibLoader.getInstance(app()).loadVm(app()));
        assertArrayEquals(assetsJar(), Files.readAllBytes(vm.toPath()));
        assertEquals(ApkInfoUser.getApkCompVersion(), ApkInfoUser.getCurrentUseCompVersion(app()));

        byte[] jar = zip("server.txt");
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), jar);
        // With a downloaded jar and server version 110700, the next loadVm copies that jar into
        // cache and adopts 110700.
        ApkInfoUser.setServerCompVersion(app(), 110700);
        assertTrue(VirtualLibLoader.getInstance(app()).loadVm(app()));
        assertArrayEquals(jar, Files.readAllBytes(vm.toPath()));
        assertEquals(110700, ApkInfoUser.getCurrentUseCompVersion(app()));
    }

    @Test
    public void brokenVmJarOnALaterStartIsReplacedByTheAssetsCopy() throws Exception {
        // Recording the present APK time and comp version makes this look like a later start with
        // an unchanged APK, so the replacement is caused by the unreadable jar alone. loadVm still
        // returns true.
        app().getSharedPreferences("vmUpdate", Context.MODE_MULTI_PROCESS).edit().putLong(
                "version_resource_modified_time_34", new File(app().getPackageResourcePath()).lastModified()).commit();
        ApkInfoUser.setCurrentUseCompVersion(app(), ApkInfoUser.getApkCompVersion());
        File vm = new File(cache, "dualaidVM.jar");
        vm.getParentFile().mkdirs();
        Files.write(vm.toPath(), "not a zip".getBytes());
        assertTrue(VirtualLibLoader.getInstance(app()).loadVm(app()));
        assertArrayEquals(assetsJar(), Files.readAllBytes(vm.toPath()));
    }
}

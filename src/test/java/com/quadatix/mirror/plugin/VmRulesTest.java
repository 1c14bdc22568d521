/*
 * Checks ApkInfoUser, SpManager and FilePaths. It covers how the comp version is chosen, what the
 * report map carries, when the APK modification time is checked and recorded, which preference
 * files SpManager serves, and how the download, speed and dex2oat stamp paths are laid out. Each
 * test starts from reset(), so statics such as resourceChecked and spCache begin empty.
 */
package com.quadatix.mirror.plugin;

import static com.quadatix.mirror.plugin.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadatix.mirror.plugin.apkinfo.ApkInfoUser;
import com.quadatix.mirror.plugin.prefs.SpManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VmRulesTest {

    /**
     * The key in "vmUpdate" under which the main process records the APK's last-modified time.
     */
    private static final String TIME_KEY = "version_resource_modified_time_34";

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void compVersionIsTheLargerOfApkAndCurrent() {
        // Setting 5 still yields 110632, while 110700 is returned once it is set. The result is
        // therefore the larger of the APK's value and the current one, as a string.
        ApkInfoUser.setCurrentUseCompVersion(app(), 5);
        assertEquals("110632", ApkInfoUser.getCompVersion(app()));
        ApkInfoUser.setCurrentUseCompVersion(app(), 110700);
        assertEquals("110700", ApkInfoUser.getCompVersion(app()));
    }

    @Test
    public void reportInfoCarriesTheHostInfo() {
        Map<String, Object> info = ApkInfoUser.collectReportInfo(app());
        assertEquals(12, info.get("vc"));
        assertEquals("1.2.0", info.get("vn"));
        assertEquals(10, info.get("firstVer"));
        assertEquals("110632", info.get("compver"));
        assertEquals("main01", info.get("chid"));
        assertEquals("sub01", info.get("subchid"));
        assertEquals("1001", info.get("rid"));
        assertEquals("acc01", info.get("aid"));
        assertEquals("oaid1", info.get("oaid"));
        assertEquals(app().getPackageName(), info.get("pkg"));
    }

    /**
     * Clears the two statics that make the check once-per-process, as a fresh process would start.
     */
    private static void newProcess() throws Exception {
        set(ApkInfoUser.class, "resourceChecked", false);
        set(ApkInfoUser.class, "apkModified", false);
    }

    @Test
    public void apkModifiedCheckRunsOncePerProcessAndOnlyTheMainProcessRecords() throws Exception {
        SharedPreferences prefs = app().getSharedPreferences("vmUpdate", Context.MODE_MULTI_PROCESS);
        // "other" is a sentinel that shows whether the check wipes the whole file.
        prefs.edit().putString("other", "x").commit();
        set(PluginProcess.class, "processName", app().getPackageName() + ":lbcore");
        // In the ":lbcore" process the check reports a modification but writes nothing, and
        // "other" survives.
        assertTrue(ApkInfoUser.checkApkHadModified(app()));
        assertFalse(prefs.contains(TIME_KEY));
        assertTrue(prefs.contains("other"));

        newProcess();
        set(PluginProcess.class, "processName", app().getPackageName());
        // In the main process the first check clears the file, removing "other", and stores the
        // APK's lastModified under TIME_KEY.
        assertTrue(ApkInfoUser.checkApkHadModified(app()));
        assertEquals(new File(app().getPackageResourcePath()).lastModified(), prefs.getLong(TIME_KEY, 0));
        assertFalse(prefs.contains("other"));

        newProcess();
        // With the stored time matching, a fresh process sees no change. After TIME_KEY is
        // overwritten with 1 the check still returns false, because resourceChecked is now set and
        // the once-per-process result wins over the changed value.
        assertFalse(ApkInfoUser.checkApkHadModified(app()));
        prefs.edit().putLong(TIME_KEY, 1).commit();
        assertFalse(ApkInfoUser.checkApkHadModified(app()));
    }

    @Test
    public void spManagerOnlyServesItsTwoFiles() {
        // For "vmUpdate" and "platform", values go to the real SharedPreferences file and read
        // back.
        for (String name : new String[]{"vmUpdate", "platform"}) {
            SpManager.putInt(app(), name, "n", 3, true);
            SpManager.putString(app(), name, "s", "v", true);
            assertEquals(3, app().getSharedPreferences(name, Context.MODE_PRIVATE).getInt("n", 0));
            assertEquals("v", SpManager.getString(app(), name, "s", null));
        }
        // For any other name, writes are dropped, as the missing "s" shows. Reads ignore the file,
        // so the 4 written directly still gives the default 7, and a null name also gives the
        // default.
        SpManager.putInt(app(), "other", "n", 3, true);
        SpManager.putString(app(), "other", "s", "v", true);
        app().getSharedPreferences("other", Context.MODE_PRIVATE).edit().putInt("n", 4).commit();
        assertFalse(app().getSharedPreferences("other", Context.MODE_PRIVATE).contains("s"));
        assertEquals(7, SpManager.getInt(app(), "other", "n", 7));
        assertEquals("d", SpManager.getString(app(), null, "s", "d"));
    }

    @Test
    public void speedPathPrefersDownloadDirThenDownloadDir2() {
        String base = app().getFilesDir() + File.separator + "packages/";
        String pkg = CLONE + File.separator;
        // The download path uses download-new-Dir. The speed path falls back to downloadDir when
        // neither candidate exists, picks downloadDir-2 when only that exists, and picks
        // downloadDir again once it exists.
        assertEquals(base + "download-new-Dir/" + pkg, FilePaths.getApkDownloadPath(app(), CLONE));
        assertEquals(base + "downloadDir/" + pkg, FilePaths.getSpeedPath(app(), CLONE));
        new File(base + "downloadDir-2/" + pkg).mkdirs();
        assertEquals(base + "downloadDir-2/" + pkg, FilePaths.getSpeedPath(app(), CLONE));
        new File(base + "downloadDir/" + pkg).mkdirs();
        assertEquals(base + "downloadDir/" + pkg, FilePaths.getSpeedPath(app(), CLONE));
    }

    @Test
    public void dex2OatStampSitsNextToTheFile() throws Exception {
        File apk = new File(app().getFilesDir(), "base.apk");
        // The stamp path is null while the file is missing. Once the file exists it is ".dex2oat_"
        // + name + "_stamp" in the same directory, so base.apk gives .dex2oat_base.apk_stamp. The
        // exists check turns true only when that stamp file is created.
        assertNull(FilePaths.getDex2OatFilePath(app(), apk));
        assertFalse(FilePaths.checkDex2OatFileExists(app(), apk));
        assertTrue(apk.createNewFile());
        String stamp = app().getFilesDir() + File.separator + ".dex2oat_base.apk_stamp";
        assertEquals(stamp, FilePaths.getDex2OatFilePath(app(), apk));
        assertFalse(FilePaths.checkDex2OatFileExists(app(), apk));
        assertTrue(new File(stamp).createNewFile());
        assertTrue(FilePaths.checkDex2OatFileExists(app(), apk));
    }
}

package com.quadatix.mirror.plugin;

import static com.quadatix.mirror.plugin.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.quadatix.mirror.plugin.wra.PMC;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    @Test
    public void withoutHostAppTheInstallDialogOffersTheStore() throws Exception {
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
        installHost();
        installClone(5);
        MainActivity activity = launch(launcher()).get();
        waitFor(activity::isFinishing);

        File jar = new File(app().getApplicationInfo().dataDir, "platformcache/dualaidVM.jar");
        assertTrue(jar.isFile());
        assertTrue(PMC.getInstance().isLoaded());
        assertEquals(5, PMC.getInstance().getPackageInfoAsUser(0, CLONE, 0).versionCode);
        assertEquals(Arrays.asList("0:" + CLONE + ":launcher"), PMC.getInstance().getStarted());
        waitFor(() -> !reports("/apiservice/bi/behave", "启动分身成功").isEmpty());
    }
}

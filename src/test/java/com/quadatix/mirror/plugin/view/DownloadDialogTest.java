/*
 * Checks that a DownloadDialog built from its builder shows a dialog whose progress label reads as
 * a percent of the max, capped at 100%, and reads 0% when no max was set. The test reaches private
 * state by reflection: the wrapped Dialog comes from a field, and the label is the second child of
 * the DownProgress view.
 */
package com.quadatix.mirror.plugin.view;

import static com.quadatix.mirror.plugin.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import c10.xamerifeerf.std.moc.x560f85.x0.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Reads the wrapped Dialog from the private field named dialog, so renaming that field breaks
     * this lookup.
     */
    private static Dialog dialogOf(DownloadDialog download) throws Exception {
        Field field = DownloadDialog.class.getDeclaredField("dialog");
        field.setAccessible(true);
        return (Dialog) field.get(download);
    }

    /**
     * The text comes from child index 1 of the DownProgress view, so the test depends on that
     * view's child order.
     */
    private static String label(Dialog dialog) {
        DownProgress progress = dialog.findViewById(R.id.downPrg);
        return ((TextView) progress.getChildAt(1)).getText().toString();
    }

    @Test
    public void showsProgressAsPercentClampedToMax() throws Exception {
        DownloadDialog download = new DownloadDialog.DownloadDialogBuilder().setProgress(0).setMax(100).build(activity);
        download.show();
        Dialog dialog = dialogOf(download);
        assertTrue(dialog.isShowing());
        assertEquals("0%", label(dialog));
        download.setProgress(37);
        assertEquals("37%", label(dialog));
        // A progress of 150 against a max of 100 must read 100%, not 150%.
        download.setProgress(150);
        assertEquals("100%", label(dialog));

        DownloadDialog noMax = new DownloadDialog.DownloadDialogBuilder().build(activity);
        noMax.show();
        assertTrue(dialogOf(noMax).isShowing());
        noMax.setProgress(5);
        assertEquals("0%", label(dialogOf(noMax)));
    }
}

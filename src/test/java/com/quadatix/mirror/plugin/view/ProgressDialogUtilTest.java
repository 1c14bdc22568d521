/*
 * Drives the ProgressDialogUtil singleton on a live Robolectric activity. It shows a plain
 * progress dialog, then one with a given message and a cancel callback, and checks the note text,
 * the back key and dismissal. ShadowDialog.getLatestDialog supplies the dialog each call puts on
 * screen.
 */
package com.quadatix.mirror.plugin.view;

import static com.quadatix.mirror.plugin.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.TextView;

import c10.xamerifeerf.std.moc.x560f85.x0.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogUtilTest {

    @Before
    public void setUp() throws Exception {
        // reset clears the singleton's static instance, so getInstance returns an object that
        // holds no context or dialog from earlier tests.
        reset();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.progress_note)).getText().toString();
    }

    @Test
    public void showsUntilDismissedAndReportsBack() {
        ProgressDialogUtil util = ProgressDialogUtil.getInstance();
        util.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        // With 0, the note shows the default R.string.progress_note text.
        util.showProgressDialog(0);
        assertEquals(app().getString(R.string.progress_note), message(ShadowDialog.getLatestDialog()));

        AtomicInteger cancels = new AtomicInteger();
        util.showProgressDialogWithBackground(R.string.launching, false, cancels::incrementAndGet);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.launching), message(dialog));

        // A full back press, down then up, must call the cancel callback exactly once and leave
        // the dialog showing; only dismissProgressDialog closes it.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, cancels.get());
        assertTrue(dialog.isShowing());

        util.dismissProgressDialog();
        assertFalse(dialog.isShowing());
        assertFalse(util.isProgressDialogShowing());
    }
}

/*
 * Tests NoticeDialogUtil.NoticeDialogBuilder on a plain Robolectric Activity: when build refuses,
 * how the checkbox row and the button listeners report, and that an opaque content colour reaches
 * the text view.
 */
package com.quadatix.mirror.plugin.dialog;

import static com.quadatix.mirror.plugin.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import c10.xamerifeerf.std.moc.x560f85.x0.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoticeDialogUtilTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void buildNeedsAnActivityAndContent() {
        // build returns null for a null context, for the Application instead of an Activity, and
        // when no content was set.
        NoticeDialogUtil.NoticeDialogBuilder builder = new NoticeDialogUtil.NoticeDialogBuilder().setContent("x");
        assertNull(builder.build(null));
        assertNull(builder.build(app()));
        assertNull(new NoticeDialogUtil.NoticeDialogBuilder().build(activity));
    }

    @Test
    public void checkboxAndButtonsReportToTheListeners() {
        Dialog plain = new NoticeDialogUtil.NoticeDialogBuilder().setContent("x").build(activity);
        // Without setShowCheckBox the checkbox row is GONE.
        assertEquals(View.GONE, plain.findViewById(R.id.ll_checkbox).getVisibility());

        // calls records events in order: the checked listener adds each Boolean state, and each
        // button listener adds its label and the dialog it received.
        List<Object> calls = new ArrayList<>();
        Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder().setContent("x").setShowCheckBox(true)
                .setCheckedListener(calls::add)
                .setButtonListener(new NoticeDialogUtil.ButtonListener() {
                    @Override
                    public void onLeftClick(Dialog d) {
                        calls.add("left");
                        calls.add(d);
                    }

                    @Override
                    public void onRightClick(Dialog d) {
                        calls.add("right");
                        calls.add(d);
                    }
                }).build(activity);
        dialog.show();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_checkbox).getVisibility());
        // Two clicks toggle checked to true, then false. Both buttons pass the dialog itself, and
        // neither click dismisses it.
        dialog.findViewById(R.id.cb_noToast).performClick();
        dialog.findViewById(R.id.cb_noToast).performClick();
        dialog.findViewById(R.id.tv_left).performClick();
        dialog.findViewById(R.id.tv_right).performClick();
        assertEquals(List.of(true, false, "left", dialog, "right", dialog), calls);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void opaqueContentColourIsApplied() {
        NoticeDialogUtil.NoticeDialogBuilder builder = new NoticeDialogUtil.NoticeDialogBuilder().setContent("x");
        // The colour is set on the field directly, and its 0xFF alpha makes it opaque. The text
        // view is the first child of fl_content's first child.
        builder.contentTextColor = 0xFF336699;
        Dialog dialog = builder.build(activity);
        ViewGroup wrapper = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.fl_content)).getChildAt(0);
        assertEquals(0xFF336699, ((TextView) wrapper.getChildAt(0)).getCurrentTextColor());
    }
}

/*
 * Checks that each way out of UninstallSureActivity sends its click report and performs its
 * action. Each case opens a fresh activity from the "uninstall" shortcut intent read from
 * R.xml.shortcuts, uses one button or the back key, and checks either that the activity is
 * finishing or which delete intent was started. The reports are checked only at the end, after the
 * clock has been advanced and with polling, because they reach the server later.
 */
package com.quadatix.mirror.plugin;

import static com.quadatix.mirror.plugin.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import c10.xamerifeerf.std.moc.x560f85.x0.R;

@RunWith(RobolectricTestRunner.class)
public class UninstallSureActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * Checking the shortcut's component first makes a wrong shortcut fail here, not later as a
     * missing view.
     */
    private static UninstallSureActivity open() throws Exception {
        Intent shortcut = shortcutIntent("uninstall");
        assertEquals(UninstallSureActivity.class.getName(), shortcut.getComponent().getClassName());
        return Robolectric.buildActivity(UninstallSureActivity.class, shortcut).setup().get();
    }

    /**
     * reports() matches by substring, so any line that mentions the view is parsed. The first
     * event whose da_view equals the view decides the result: it counts only if it is a da_click
     * with the expected da_activity. Lines without such an event fall through, and if no line has
     * one the method returns false.
     */
    private static boolean clickReported(String view) {
        for (String line : reports("/apiservice/bi/behave", view)) {
            try {
                // Each report line is the path, a tab, then the JSON body, so the body starts
                // after the first tab.
                JSONArray events = new JSONObject(line.substring(line.indexOf('\t') + 1)).getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    JSONObject params = new JSONObject(event.getString("params"));
                    if (view.equals(params.optString("da_view"))) {
                        return "da_click".equals(event.getString("event"))
                                && "卸载分身提示".equals(params.getString("da_activity"));
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    @Test
    public void eachButtonReportsItsClickAndActs() throws Exception {
        UninstallSureActivity keep = open();
        keep.findViewById(R.id.not_uninstall).performClick();
        assertTrue(keep.isFinishing());

        UninstallSureActivity back = open();
        back.findViewById(R.id.iv_back).performClick();
        assertTrue(back.isFinishing());

        UninstallSureActivity uninstall = open();
        uninstall.findViewById(R.id.uninstall_still).performClick();
        // This button keeps the screen open and instead starts ACTION_DELETE for this app's own
        // package.
        assertFalse(uninstall.isFinishing());
        Intent delete = shadowOf(uninstall).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:" + app().getPackageName()), delete.getData());

        UninstallSureActivity key = open();
        // Both the down and the up event are sent, as a real back press delivers them.
        key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(key.isFinishing());

        advance(3);
        for (String view : new String[]{"暂不卸载", "左上角Back", "仍要卸载", "Back键"}) {
            // Each expected da_view is the activity label, a dash, then the view name. The loop
            // polls for each one in turn.
            waitFor(() -> clickReported("卸载分身提示-" + view));
        }
    }
}

/*
 * Round-trips calls through BinderWrapper. An ActivityLaunchCallback implementation is wrapped as
 * an IBinder and turned back into a proxy, and each call on the proxy must reach the
 * implementation with the same arguments, in order. The test also checks how a throw in the
 * implementation reaches the caller and that a null binder gives no proxy.
 */
package com.quadatix.virutal.api.binder;

import static org.junit.Assert.*;

import android.os.IBinder;

import com.quadatix.mirror.plugin.TestSupport;
import com.quadatix.virutal.api.virtual.ActivityLaunchCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BinderWrapperTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void callsCrossTheBinderWithTheirArguments() {
        List<String> calls = new ArrayList<>();
        IBinder binder = BinderWrapper.asBinder(new ActivityLaunchCallback() {
            @Override
            public void onLaunch(String packageName, int userId, int error) {
                calls.add(packageName + "," + userId + "," + error);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, String data, int extras) {
                calls.add(requestCode + "," + resultCode + "," + data + "," + extras);
            }

            @Override
            public void onInfoCallBack(String info) {
                // The word fail makes the receiving side throw, so the test can see how a failure
                // there comes back to the caller.
                if (info.equals("fail")) {
                    throw new IllegalArgumentException("bad info");
                }
                calls.add(info);
            }
        }, ActivityLaunchCallback.class);
        ActivityLaunchCallback proxy = BinderWrapper.asInterface(binder, ActivityLaunchCallback.class);

        assertTrue(proxy.toString().startsWith("ActivityLaunchCallback@"));
        proxy.onLaunch("com.example.cloned", 3, -1);
        proxy.onActivityResult(7, -1, "data", 9);
        proxy.onInfoCallBack("info");
        assertEquals(List.of("com.example.cloned,3,-1", "7,-1,data,9", "info"), calls);

        // The IllegalArgumentException thrown inside must reach the caller as an
        // IllegalStateException whose message still holds the text bad info.
        Exception e = assertThrows(IllegalStateException.class, () -> proxy.onInfoCallBack("fail"));
        assertTrue(e.getMessage().contains("bad info"));
        assertNull(BinderWrapper.asInterface(null, ActivityLaunchCallback.class));
    }
}

/*
 * Checks how PluginProcess classifies the current process by its name: the package name alone
 * means the main process, and the package name followed by :lbcore means the engine process.
 */
package com.quadatix.mirror.plugin;

import static com.quadatix.mirror.plugin.TestSupport.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginProcessTest {

    @Before
    public void setUp() throws Exception {
        reset();
        // Robolectric leaves it null; a device sets it to the package name.
        app().getApplicationInfo().processName = app().getPackageName();
    }

    @Test
    public void appStartsInTheMainProcess() {
        assertEquals(app().getPackageName(), PluginProcess.getProcessName());
        assertTrue(PluginProcess.isMainProcess());
        assertFalse(PluginProcess.isVmProcess());
    }

    @Test
    public void lbcoreIsTheEngineProcess() throws Exception {
        // The cached name is swapped for this test and restored in finally, so later tests still
        // see the main process.
        String name = PluginProcess.getProcessName();
        set(PluginProcess.class, "processName", name + ":lbcore");
        try {
            assertTrue(PluginProcess.isVmProcess());
            assertFalse(PluginProcess.isMainProcess());
        } finally {
            set(PluginProcess.class, "processName", name);
        }
    }
}

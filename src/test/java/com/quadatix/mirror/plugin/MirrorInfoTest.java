/*
 * Checks how MirrorInfo fills its fields from the app's manifest meta-data and from an optional
 * local JSON header. The manifest supplies the values ending in 01 at version 12. A local header
 * whose version_code is not lower replaces them with its 02 values, while a header with a lower
 * version is ignored.
 */
package com.quadatix.mirror.plugin;

import static com.quadatix.mirror.plugin.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quadatix.virutal.api.virtual.MirrorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MirrorInfoTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static MirrorInfo info(String localHeader) {
        return new MirrorInfo(app(), app().getPackageName(), localHeader);
    }

    /**
     * Builds a header where version_code is the only variable and every id ends in 02, so values
     * from it are easy to tell apart from the manifest's.
     */
    private static String local(int versionCode) {
        return "{\"header\":{\"version_code\":" + versionCode + ",\"custom\":{\"da_user_rid\":\"2002\"}},"
                + "\"mainChid\":\"main02\",\"subChid\":\"sub02\",\"aid\":\"acc02\",\"did\":\"dev02\",\"appid\":\"app02\"}";
    }

    @Test
    public void readsTheManifestMetaData() {
        // A null local header leaves every field as the manifest gives it, including user 0 and
        // obb false.
        MirrorInfo info = info(null);
        assertEquals(0, info.userId);
        assertEquals(CLONE, info.getMirrorPackageName());
        assertEquals(HOST, info.getServicePackageName());
        assertEquals("1,4096,0", info.attribute);
        assertFalse(info.obb);
        assertEquals("main01", info.mainChannelId);
        assertEquals("sub01", info.subChannelId);
        assertEquals("acc01", info.getAccountId());
        assertEquals("dev01", info.getDeviceId());
        assertEquals("app01", info.getAppId());
        assertEquals(12, info.getVersionCode());
        assertEquals("1.2.0", info.getHostVersionName());
        assertEquals("official", info.getHeader().optString("channel"));
        assertEquals("1001", info.getUserRid());
        assertEquals("A", info.getAbTestGroup());
    }

    @Test
    public void localHeaderWinsUnlessItsVersionIsLower() {
        MirrorInfo same = info(local(12));
        assertEquals("main02", same.mainChannelId);
        assertEquals("sub02", same.subChannelId);
        assertEquals("acc02", same.getAccountId());
        assertEquals("dev02", same.getDeviceId());
        assertEquals("app02", same.getAppId());
        assertEquals("2002", same.getUserRid());
        // Refreshing with an empty string keeps the values the accepted header already set.
        same.refreshLocalInfo(app(), "");
        assertEquals("acc02", same.getAccountId());

        // Version 11 is below the manifest's 12, so the manifest channel, account and user rid
        // 1001 stay.
        MirrorInfo lower = info(local(11));
        assertEquals("main01", lower.mainChannelId);
        assertEquals("acc01", lower.getAccountId());
        assertEquals("1001", lower.getUserRid());
    }
}

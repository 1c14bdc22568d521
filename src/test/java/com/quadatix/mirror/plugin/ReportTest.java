/*
 * Exercises BiReportManager and ReportUtils against the fake server: batching of behavior events
 * with the shared header, retrying and keeping failed events, dropping duplicate ids, cleaning up
 * old ids, and the active and third-party reports with their host fields. Private members are
 * reached by reflection, so renaming handler, eventQueue, processedEventIds, builders, queueEvent
 * or instance breaks these tests. The expected values come from the same manifest meta-data as in
 * MirrorInfoTest: device dev01, app app01, account acc01, channels main01 and sub01, version 12.
 */
package com.quadatix.mirror.plugin;

import static com.quadatix.mirror.plugin.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;

import com.quadatix.mirror.plugin.report.ReportUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * Reads a BiReportManager field by name. Pass a null owner for static fields such as builders.
     */
    private static Object get(Object owner, String name) throws Exception {
        Field field = BiReportManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void eventsReachTheServerInOneBatchWithTheHeader() throws Exception {
        // The first two events are only queued. reportImmediately on the third then sends all
        // three together, so the server sees a single batch.
        BiReportManager.with(app()).put("k", "a").report("batch_a");
        BiReportManager.with(app()).put("k", "b").report("batch_b");
        BiReportManager.with(app()).put("k", "c").reportImmediately("batch_c");
        waitFor(() -> !reports("/apiservice/bi/behave", "batch_c").isEmpty());

        List<JSONObject> sent = batches("/apiservice/bi/behave", "batch_");
        assertEquals(1, sent.size());
        JSONObject batch = sent.get(0);
        assertEquals("dev01", batch.getString("bi_device_id"));
        assertEquals("app01", batch.getString("app_id"));
        JSONObject header = new JSONObject(batch.getString("header"));
        assertEquals(12, header.getInt("version_code"));
        JSONObject custom = header.getJSONObject("custom");
        assertEquals(app().getPackageName(), custom.getString("mirror_pkg"));
        assertEquals(34, custom.getInt("mirror_version"));
        assertEquals("1.0.34", custom.getString("mirror_app_version"));
        JSONArray events = batch.getJSONArray("events");
        // The three events keep their queue order a, b, c, and each one's params hold its own k
        // value plus the report position.
        assertEquals(3, events.length());
        for (int i = 0; i < 3; i++) {
            JSONObject event = events.getJSONObject(i);
            assertEquals("batch_" + "abc".charAt(i), event.getString("event"));
            assertFalse(event.has("client_event_id"));
            JSONObject params = new JSONObject(event.getString("params"));
            assertEquals(String.valueOf("abc".charAt(i)), params.getString("k"));
            assertEquals("独立引擎", params.getString("da_report_position"));
        }
    }

    @Test
    public void failedEventsAreRetriedThenKeptForTheNextInstance() throws Exception {
        server.failRequests(true);
        BiReportManager first = BiReportManager.with(app());
        Handler handler = (Handler) get(first, "handler");
        handler.removeMessages(1000); // no report rounds: only the retries post to the handler
        first.put("k", "v").reportImmediately("ev_kept");
        Collection<?> queue = (Collection<?>) get(first, "eventQueue");
        Collection<?> ids = (Collection<?>) get(first, "processedEventIds");
        waitFor(() -> !ids.isEmpty());
        // Three failed retries are expected. Each one waits for a what=0 message while the event
        // is out of the queue, then advances the clock by 5 and runs the looper to fire it.
        for (int retry = 0; retry < 3; retry++) {
            waitFor(() -> handler.hasMessages(0));
            assertTrue(queue.isEmpty());
            advance(5);
            shadowOf(handler.getLooper()).idle();
        }
        // After the third failure the event returns to the queue, no further retry is posted, and
        // nothing has reached the server.
        waitFor(() -> queue.size() == 1);
        assertFalse(handler.hasMessages(0));
        assertTrue(reports("/apiservice/bi/behave", "ev_kept").isEmpty());

        server.failRequests(false);
        set(BiReportManager.class, "instance", null);
        // A fresh instance, created once the singleton field is cleared, picks up the kept event
        // and sends it after the clock moves by 3.
        BiReportManager.with(app());
        advance(3);
        waitFor(() -> !reports("/apiservice/bi/behave", "ev_kept").isEmpty());
        // Exactly one copy arrives, so the kept event is not sent twice.
        assertEquals(1, reports("/apiservice/bi/behave", "ev_kept").size());
    }

    @Test
    public void duplicateIdsAreDroppedAndCleanupKeepsTheLargest100() throws Exception {
        BiReportManager manager = BiReportManager.with(app());
        // The builder comes from the static builders ThreadLocal. Queuing the same name with the
        // same builder twice must leave one event.
        Object builder = ((ThreadLocal<?>) get(null, "builders")).get();
        Method queueEvent = BiReportManager.class.getDeclaredMethod("queueEvent", String.class,
                boolean.class, builder.getClass(), boolean.class);
        queueEvent.setAccessible(true);
        queueEvent.invoke(manager, "ev_dup", false, builder, false);
        queueEvent.invoke(manager, "ev_dup", false, builder, false);
        assertEquals(1, ((Collection<?>) get(manager, "eventQueue")).size());

        @SuppressWarnings("unchecked")
        Set<String> ids = (Set<String>) get(manager, "processedEventIds");
        List<String> all = new ArrayList<>();
        // The 130 ids are zero-padded, so string order matches numeric order. Keeping the largest
        // 100 therefore leaves id030 to id129, whatever the shuffle did.
        for (int i = 0; i < 130; i++) {
            all.add(String.format("id%03d", i));
        }
        Collections.shuffle(all);
        ids.clear();
        ids.addAll(all);
        manager.cleanupOldEventIds();
        Set<String> kept = new HashSet<>();
        for (int i = 30; i < 130; i++) {
            kept.add(String.format("id%03d", i));
        }
        assertEquals(kept, ids);
    }

    @Test
    public void activeAndThirdReportsCarryTheHostInfo() throws Exception {
        ReportUtils.reportActive(app());
        // The active record is a ||-separated line, found by its prefix 19||105||acc01||.
        List<String> active = reports("/apiservice/rule/active", "19||105||acc01||");
        assertEquals(1, active.size());
        // Each stored line has a prefix before a tab. Only the part after the first tab is the
        // record itself.
        String record = active.get(0).substring(active.get(0).indexOf('\t') + 1);
        assertTrue(record, record.startsWith("19||105||acc01||"));
        assertTrue(record, record.contains("||200||12||1.2.0||1||-1||"));
        assertTrue(record, record.contains("||com.quadatix.mirror.service||||main01,sub01||||"));
        assertTrue(record, record.contains("||acc01,com.quadatix.mirror.service,12,main01,sub01,A,1001,12,"));

        // handleActiveApp sends the third-party report, which is found by the account id acc01 in
        // its body.
        ReportUtils.handleActiveApp();
        List<JSONObject> third = batches("/apiservice/third/report", "acc01");
        assertEquals(1, third.size());
        JSONObject params = third.get(0);
        assertEquals("acc01", params.getString("androidId"));
        assertEquals("0", params.getString("os"));
        assertEquals("main01", params.getString("mainChId"));
        assertEquals("sub01", params.getString("subChId"));
        assertEquals("oaid1", params.getString("oaid"));
        assertEquals("com.quadatix.mirror.service", params.getString("pkg"));
        assertEquals("1001", params.getString("rid"));
        assertEquals(1, params.getInt("fromMirror"));
        assertEquals(1, params.getInt("apiVer"));
    }

    @Test
    public void channelIdDependsOnTheProcess() throws Exception {
        // In the main process the channel id joins the main and sub channels with a dash. In the
        // :lbcore process it becomes the package name plus -vm.
        assertEquals("main01-sub01", ReportUtils.getChannelId(app()));
        String pkg = app().getPackageName();
        Field name = PluginProcess.class.getDeclaredField("processName");
        name.setAccessible(true);
        Object main = name.get(null);
        try {
            // The static processName is overridden and restored in finally, so the engine-process
            // name cannot leak into other tests.
            name.set(null, pkg + ":lbcore");
            assertEquals(pkg + "-vm", ReportUtils.getChannelId(app()));
        } finally {
            name.set(null, main);
        }
    }
}

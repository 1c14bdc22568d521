/*
 * Collects analytics events, keeps them in a deduplicated queue mirrored to a file, and posts them
 * in batches as Base64-encoded JSON with retries. A caller gets the singleton from builder, which
 * also gives its thread a fresh EventBuilder, adds params with putKey, and ends with apply, which
 * hands that builder to the bi-report handler thread. There applyImp builds the event string,
 * skips ids already recorded, queues and persists it, and reports when asked to or when the queue
 * reaches three events. reportQueuedEvents drains the queue into one payload; success frees the
 * sent ids, and failure after all retries puts the events back. A self-rescheduling timer message
 * also reports every few seconds, stops after several empty rounds, and is restarted by the next
 * apply.
 */
package com.quadatix.mirror.plugin;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.android.device.net.info.DeviceInfo;
import com.quadatix.mirror.plugin.common.CommonData;
import com.quadatix.mirror.plugin.common.HttpClient;
import com.quadatix.mirror.plugin.common.Logger;
import com.quadatix.virutal.api.virtual.MirrorInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BiReport2 {
    private static final String TAG = "BiReport-mirror2";
    /**
     * File in the app's files directory that holds the serialized queue and id set; persistEvents
     * rewrites it whole and loadPersistedEvents reads it once in the constructor.
     */
    private static final String PERSISTENCE_FILE = "bi_report_events2.dat";
    /**
     * A normal apply posts at once when the queue reaches this size: the third queued event
     * triggers reportQueuedEvents if the network is up.
     */
    private static final int MAX_QUEUE_SIZE = 3;
    /**
     * Delay in ms between timer rounds: 3000 ms with network, 30000 ms (ten times) without.
     */
    private static final long REPORT_INTERVAL = 3000;
    /**
     * Serves two limits. For posts, sendReportWithRetry starts at 3 and retries with 2, 1 and 0,
     * so one batch gets at most four posts. For the timer, it reschedules only while
     * noEventsReportCount <= 3, so four empty rounds in a row stop it.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;

    private static final int MSG_DELAY_AUTO_REPORT = 1000;
    private static final int MSG_REPORT_EVENTS = 1001;

    private final Context context;
    private final AtomicReference<JSONObject> reportObject;
    private final ConcurrentLinkedQueue<String> eventQueue;
    private final Set<String> processedEventIds;
    private final ReentrantReadWriteLock eventLock;
    private final File localBiDataFile;
    private final Handler handler;
    /**
     * Counts consecutive report rounds that found an empty queue, capped at MAX_RETRY_ATTEMPTS +
     * 1. It is reset to 0 whenever a batch is built or the timer restarts.
     */
    private int noEventsReportCount = 0;

    private static BiReport2 instance;
    private static boolean logEnable;
    /**
     * Read when the class initializes. The constructor fetches it again if it was null and then
     * dereferences it, so a config must exist by the time the first instance is built.
     */
    private static MirrorInfo mirror = VirtualOperatorNative.INSTANCE.getConfig();
    /**
     * Holds the event being built for each thread, so builder, putKey and apply must be called on
     * the same thread.
     */
    private static final ThreadLocal<EventBuilder> currentEventBuilder = new ThreadLocal<>();

    private BiReport2(Context context) {
        final long start = System.currentTimeMillis();
        Log.d(TAG, "BiReport: start");
        this.context = context.getApplicationContext();
        this.reportObject = new AtomicReference<>(new JSONObject());
        this.eventQueue = new ConcurrentLinkedQueue<>();
        this.processedEventIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.eventLock = new ReentrantReadWriteLock();
        //需要初始化过对应的mirror才能使用当前组件
        if(mirror == null) {
            mirror = VirtualOperatorNative.INSTANCE.getConfig();
        }
        this.localBiDataFile = new File(context.getFilesDir(), PERSISTENCE_FILE);
        logDebug("BiReport: " + localBiDataFile.getAbsolutePath());

        // Dedicated looper thread: every applyImp, timer round and retry runs on it in post order,
        // which keeps noEventsReportCount on a single thread.
        HandlerThread thread = new HandlerThread("bi-report");
        thread.start();

        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Timer round. With network it reports, then reschedules only while the
                // empty-round count allows. Without network the count does not change, so rounds
                // keep coming every 30000 ms until a report happens.
                if (msg.what == MSG_DELAY_AUTO_REPORT) {
                    Logger.debug(TAG, "handleMessage: apply auto report time!!!, noEventsReportCount = " + noEventsReportCount);
                    if (isNetworkAvailable()) {
                        reportQueuedEvents();
                        if (noEventsReportCount <= MAX_RETRY_ATTEMPTS) {
                            handler.sendEmptyMessageDelayed(MSG_DELAY_AUTO_REPORT, REPORT_INTERVAL);
                        }
                    } else {
                        if (noEventsReportCount <= MAX_RETRY_ATTEMPTS) {
                            handler.sendEmptyMessageDelayed(MSG_DELAY_AUTO_REPORT, REPORT_INTERVAL * 10);
                        }
                    }
                }
            }
        };

        // Order matters here. The handler must exist before startPeriodicReporting queues the
        // first timer message, and persisted events are loaded before that first round (3000 ms
        // later) so they go out with it.
        initializeReportObject(mirror.getDeviceId(), mirror.getAppId(), mirror.getHeader());
        loadPersistedEvents();
        startPeriodicReporting(true);
        final long cost = System.currentTimeMillis() - start;
        Log.d(TAG, "BiReport: end cost = " + cost);
    }

    /**
     * Creates the singleton on the first call only, so later contexts are ignored. It then gives
     * the calling thread a fresh EventBuilder with a new UUID, discarding any keys put since that
     * thread's last builder call.
     */
    public static BiReport2 builder(Context context) {
        if (instance == null) {
            synchronized (BiReport2.class) {
                if (instance == null) {
                    instance = new BiReport2(context);
                }
            }
        }
        currentEventBuilder.set(new EventBuilder());
        return instance;
    }


    /**
     * Builds the template that every batch copies: device and app ids plus the header, stored as a
     * JSON string rather than a nested object. The custom block gets the mirror package and
     * version fields only when the header already has one. On any exception the template stays an
     * empty object.
     */
    private void initializeReportObject(String bi_device_id, String appid, JSONObject header) {
        try {
            JSONObject json = new JSONObject();
            json.put("bi_device_id", bi_device_id);
            json.put("app_id", appid);
            JSONObject customHeader = header.optJSONObject("custom");
            if (customHeader != null) {
                customHeader.put("mirror_pkg", context.getPackageName())
                        .put("mirror_version", AppGlobal2.getApkVersion())
                        .put("mirror_app_version", AppGlobal2.getVersionName());
                header.put("custom", customHeader);
            }
            json.put("header", header.toString());
            reportObject.set(json);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "initializeReportObject: " + e.getMessage());
        }
    }

    /**
     * Called with true once from the constructor and with false by each apply. The false case
     * restarts only a stopped timer (count above 3), so repeated applies while the timer runs do
     * not add extra timer messages.
     */
    private void startPeriodicReporting(final boolean loadPersistedEvents) {
        Logger.debug(TAG, "startPeriodicReporting: " + loadPersistedEvents + ", noEventsReportCount = " + noEventsReportCount);
        if (loadPersistedEvents || noEventsReportCount > MAX_RETRY_ATTEMPTS) {
            Logger.debug(TAG, "startPeriodicReporting: begin auto report");
            noEventsReportCount = 0;
            handler.sendEmptyMessageDelayed(MSG_DELAY_AUTO_REPORT, REPORT_INTERVAL);
        }
    }

    /**
     * Returns this for chaining. If this thread has no builder (builder was never called, or apply
     * already consumed it), the key is dropped with an error log.
     */
    public BiReport2 putKey(String key, Object value) {
        EventBuilder builder = currentEventBuilder.get();
        if (builder != null) {
            builder.putKey(key, value);
        } else {
            Log.e(TAG, "putKey called without calling builder() first");
        }
        return this;
    }

    public void apply(String eventName) {
        apply(eventName, false, false);
    }

    public void applyAndReportImmediately(String eventName) {
        apply(eventName, true, false);
    }

    public void applyAndReportImmediately(String eventName, boolean isBase64) {
        apply(eventName, true, isBase64);
    }

    /**
     * Runs on the caller thread. It queues a timer-restart check, then the event work, and clears
     * this thread's builder, so the next event needs a new builder call.
     */
    private void apply(final String eventName, final boolean reportImmediately, final boolean isBase64) {
        // The counter is only read and written on the bi-report thread.
        handler.post(() -> startPeriodicReporting(false));
        // Captured here because the lambda runs on the bi-report thread, where currentEventBuilder
        // holds a different value.
        final EventBuilder builder = currentEventBuilder.get();
        handler.post(() -> {
            if (builder != null) {
                final long start = System.currentTimeMillis();
                Logger.debug(TAG, "apply: start ===> " + eventName);
                applyImp(eventName, reportImmediately, builder, isBase64);
                final long cost = System.currentTimeMillis() - start;
                Logger.debug(TAG, "apply: end ===> " + eventName + ", cost = " + cost);
            } else {
                Log.e(TAG, "apply called without calling builder() first");
            }
        });
        currentEventBuilder.remove();
    }

    private void applyImp(String eventName, boolean reportImmediately, EventBuilder builder, boolean isBase64) {
        // Added last, so it replaces any value the caller put under this key.
        builder.putKey("da_report_position", "独立引擎");
        String event = builder.build(eventName, isBase64);
        String eventId = builder.getEventId();
        logDebug("apply: reportImmediately = " + reportImmediately + " : " + eventId + " =====> " + event);
        eventLock.writeLock().lock();
        try {
            // Ids stay in processedEventIds until a successful post, so an id already present here
            // is treated as a duplicate and its event is dropped.
            if (!processedEventIds.contains(eventId)) {
                eventQueue.offer(event);
                processedEventIds.add(eventId);
                // Writes to disk before any network attempt, so a queued event survives a restart
                // even if the post never starts.
                persistEvents();
                Logger.debug(TAG, "apply: eventQueue size = " + eventQueue.size());

                if (reportImmediately) {
                    if (isNetworkAvailable()) {
                        Logger.debug(TAG, "apply: reportImmediately!!!");
                        reportQueuedEvents();
                    } else {
                        Log.w(TAG, "Network unavailable. Event queued for later reporting.");
                    }
                } else if (eventQueue.size() >= MAX_QUEUE_SIZE) {
                    if (isNetworkAvailable()) {
                        Logger.debug(TAG, "apply: event counts get!!!");
                        reportQueuedEvents();
                    }
                }
            } else {
                Log.w(TAG, "Duplicate event detected and ignored: " + eventId);
            }
        } finally {
            eventLock.writeLock().unlock();
        }
    }

    /**
     * Drains the whole queue under the write lock but does not persist. The file therefore keeps
     * the drained events as a backup until success cleanup or a failure path rewrites it. Strings
     * that fail to parse are still kept in eventsToReport but left out of the payload.
     */
    private void reportQueuedEvents() {
        List<String> eventsToReport = new ArrayList<>();
        JSONArray eventsArray = new JSONArray();

        eventLock.writeLock().lock();
        try {
            Logger.debug(TAG, "reportQueuedEvents: eventQueue size = " + eventQueue.size() + ", start");
            while (!eventQueue.isEmpty()) {
                String item = eventQueue.poll();
                if (item != null) {
                    if (Logger.enabled) {
                        Log.d(TAG, "reportQueuedEvents: event = " + item);
                    }
                    eventsToReport.add(item);
                    try {
                        JSONObject eventObject = new JSONObject(item);
                        // client_event_id is removed from the sent copy only. eventsToReport keeps
                        // the full strings, which cleanup and requeue parse to recover the id.
                        JSONObject eventCopy = new JSONObject(eventObject.toString());
                        eventCopy.remove("client_event_id");
                        eventsArray.put(eventCopy);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "Error parsing event JSON: " + e.getMessage());
                    }
                }
            }
            Logger.debug(TAG, "reportQueuedEvents: eventQueue size = " + eventQueue.size() + ", end");
        } finally {
            eventLock.writeLock().unlock();
        }

        // Example: rounds with an empty queue raise the count to 1, 2, 3, 4 and it stops there;
        // any non-empty round sets it back to 0.
        if (eventsArray.length() > 0) {
            noEventsReportCount = 0;
            try {
                // Copied through a toString round trip so that adding the time (in seconds) and
                // the events does not change the shared template.
                JSONObject reportJson = new JSONObject(reportObject.get().toString());
                reportJson.put("local_report_time", System.currentTimeMillis() / 1000);
                reportJson.put("events", eventsArray);

                sendReportWithRetry(reportJson.toString(), MAX_RETRY_ATTEMPTS, eventsToReport);
            } catch (Exception e) {
                Log.e(TAG, "Error creating report JSON: " + e.getMessage());
                eventLock.writeLock().lock();
                try {
                    // If the report JSON cannot be built, the drained events go back into the
                    // queue and the file.
                    eventQueue.addAll(eventsToReport);
                    persistEvents();
                } finally {
                    eventLock.writeLock().unlock();
                }
                e.printStackTrace();
            }
        } else {
            if (noEventsReportCount <= MAX_RETRY_ATTEMPTS) {
                noEventsReportCount++;
            }
            Logger.info(TAG, "reportQueuedEvents: no events need report!!!");
        }
    }

    /**
     * Encodes the whole report with Base64.DEFAULT, which adds line breaks, and posts it. On
     * failure it reposts the same data after 5000 ms on the handler thread with one fewer attempt;
     * at 0 the events return to the queue. A synchronous exception here is only logged.
     */
    private void sendReportWithRetry(final String reportData, final int attemptsRemaining, final List<String> originalEvents) {
        logDebug("sendReportWithRetry: " + reportData);
        try {
            String encodedData = new String(Base64.encode(reportData.getBytes("UTF-8"), Base64.DEFAULT));
            HttpClient.getInstance().post(CommonData.busAppReportUrl, encodedData, new HttpClient.ReportCallback() {
                @Override
                public void onSuccess(String response) {
                    logDebug("Report sent successfully: " + response + ", reportData = " + reportData);
                    if(Logger.enabled) {
                        try {
                            JSONObject jsonObject = new JSONObject(reportData);
                            JSONArray jsonArray = jsonObject.optJSONArray("events");
                            if(jsonArray != null && jsonArray.length() > 0) {
                                for(int i = 0; i < jsonArray.length(); i++) {
                                    Object value = jsonArray.get(i);
                                    Log.d(TAG, "Report sent successfully: event = " + value);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // This is the step that frees the ids and rewrites the file without the sent
                    // events.
                    cleanupSuccessfullyReportedEvents(originalEvents);
                }

                @Override
                public void onFailed(String error) {
                    if (attemptsRemaining > 0) {
                        Logger.debug(TAG, "Report sending failed:" + error + ", retrying. Attempts left: " + (attemptsRemaining - 1));
                        handler.postDelayed(() -> sendReportWithRetry(reportData, attemptsRemaining - 1, originalEvents), 5000);
                    } else {
                        Log.e(TAG, "Report sending failed:" + error + ", " + " after all attempts");
                        addFailedEventsBackToQueue(originalEvents);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "sendReportWithRetry: has exception = " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Removes any matching strings still queued, frees each event's id so the set no longer holds
     * it, and persists. After the drain in reportQueuedEvents, this persist is what drops the sent
     * events from disk.
     */
    private void cleanupSuccessfullyReportedEvents(List<String> reportedEvents) {
        Logger.debug(TAG, "cleanupSuccessfullyReportedEvents: " + (reportedEvents == null ? 0 : reportedEvents.size()) + ", eventQueue size = " + eventQueue.size() + ", processedEventIds size = " + processedEventIds.size());
        eventLock.writeLock().lock();
        try {
            eventQueue.removeAll(reportedEvents);
            for (String reportedEvent : reportedEvents) {
                try {
                    JSONObject eventObject = new JSONObject(reportedEvent);
                    String eventId = eventObject.optString("client_event_id");
                    Logger.debug(TAG, "cleanupSuccessfullyReportedEvents: " + eventId + " =====> " + reportedEvent);
                    processedEventIds.remove(eventId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Logger.debug(TAG, "cleanupSuccessfullyReportedEvents: after removeAll = " + eventQueue.size() + ", " + processedEventIds.size());
            persistEvents();
        } finally {
            eventLock.writeLock().unlock();
        }
    }

    /**
     * Puts events that failed every attempt back in the queue, re-records their ids, and then
     * rewrites the file so they survive a restart.
     */
    private void addFailedEventsBackToQueue(List<String> failedEvents) {
        eventLock.writeLock().lock();
        try {
            for (String failedEvent : failedEvents) {
                JSONObject event = new JSONObject(failedEvent);
                String eventId = event.optString("client_event_id");
                Logger.debug(TAG, "addFailedEventsBackToQueue: " + eventId + " =====> " + failedEvent);
                // Ids stay recorded until a successful post, so only events already back in the
                // queue are not added again.
                if (!eventQueue.contains(failedEvent)) {
                    eventQueue.offer(failedEvent);
                    processedEventIds.add(eventId);
                }
            }
            persistEvents();
            logDebug("Failed events added back to queue and persisted");
        } catch (Exception e) {
            Log.e(TAG, "Error adding failed events back to queue: " + e.getMessage());
        } finally {
            eventLock.writeLock().unlock();
        }
    }

    private boolean isNetworkAvailable() {
        return DeviceInfo.isNetworkAvailable(context);
    }

    /**
     * The write lock is reentrant, so callers that already hold it can call this. It overwrites
     * the file with the queue list followed by the id list, and loadPersistedEvents must read them
     * back in that order.
     */
    private void persistEvents() {
        eventLock.writeLock().lock();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(localBiDataFile))) {
            List<String> eventList = new ArrayList<>(eventQueue);
            out.writeObject(eventList);
            out.writeObject(new ArrayList<>(processedEventIds));
            Logger.debug(TAG, "persistEvents: eventList size = " + eventList.size() + ", " + eventQueue.size());
            if(Logger.enabled) {
                for (String event : eventList) {
                    Log.d(TAG, "persistEvents: event = " + event);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to persist events: " + e.getMessage());
        } finally {
            eventLock.writeLock().unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private void loadPersistedEvents() {
        eventLock.writeLock().lock();
        try {
            if (localBiDataFile.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(localBiDataFile))) {
                    List<String> events = (List<String>) in.readObject();
                    eventQueue.addAll(events);
                    List<String> ids = (List<String>) in.readObject();
                    processedEventIds.addAll(ids);
                    Logger.debug(TAG, "loadPersistedEvents: events = " + eventQueue.size() + ", ids = " + processedEventIds.size());
                    if(Logger.enabled) {
                        for (String event : eventQueue) {
                            Log.d(TAG, "loadPersistedEvents: event = " + event);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load persisted events: " + e.getMessage());
        } finally {
            eventLock.writeLock().unlock();
        }
    }

    // Trims processedEventIds down to 100 entries so it cannot grow without limit
    public void cleanupOldEventIds() {
        eventLock.writeLock().lock();
        try {
            Log.d(TAG, "cleanupOldEventIds: " + processedEventIds.size());
            if (processedEventIds.size() > 100) {
                List<String> sortedIds = new ArrayList<>(processedEventIds);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    sortedIds.sort(String::compareTo);
                }
                // Example: with 130 sorted ids, the loop removes the first 30 and keeps 100. Ids
                // are random UUIDs, so the kept ones are the lexically largest. Below API 24 there
                // is no sort, and the set's iteration order decides which ids go.
                for (int i = 0; i < sortedIds.size() - 100; i++) {
                    processedEventIds.remove(sortedIds.get(i));
                }
                persistEvents();
            }
        } finally {
            eventLock.writeLock().unlock();
        }
    }

    /**
     * One event in progress: params collect the keys, and the UUID made at construction becomes
     * client_event_id, the key used for dedup, cleanup and requeue.
     */
    private static class EventBuilder {
        private final JSONObject params;
        private final String eventId;

        EventBuilder() {
            this.params = new JSONObject();
            this.eventId = UUID.randomUUID().toString();
        }

        void putKey(String key, Object value) {
            try {
                params.put(key, value);
            } catch (Exception e) {
                Log.e(TAG, "Error adding param: " + e.getMessage());
            }
        }

        String build(String eventName, boolean isBase64) {
            JSONObject eventObject = new JSONObject();
            try {
                eventObject.put("event", eventName);
                eventObject.put("params", params.toString());
                // Holds seconds, since the millisecond clock is divided by 1000.
                eventObject.put("local_time_ms", System.currentTimeMillis() / 1000);
                // isBase64 only adds the is_base64 flag; params are not encoded here.
                if (isBase64) {
                    eventObject.put("is_base64", 1);
                }
                eventObject.put("client_event_id", eventId);
                return eventObject.toString();
            } catch (Exception e) {
                Log.e(TAG, "Error building event: " + e.getMessage());
                return "{}"; // Return empty JSON object on error
            }
        }

        String getEventId() {
            return eventId;
        }
    }

    private static void logDebug(String message) {
        Logger.debug(TAG, message);
    }
}

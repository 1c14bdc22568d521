/*
 * Collects analytics events built per thread, deduplicates them by a random client id, keeps them
 * in an in-memory queue mirrored to a serialized file, and uploads them in batches as
 * Base64-encoded JSON. Callers run with, put and then one of the report methods on their own
 * thread. The event itself is built and queued on the single bi-report handler thread, which also
 * runs the auto-report loop and the upload retries. The queue, the id set and the file are changed
 * only under the write lock. Each upload drains the whole queue; success drops the sent ids, and
 * failure after all retries puts the events back.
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

/**
 * Batches analytics events, persists them to a file and uploads them from one "bi-report" handler
 * thread. Usage is with(ctx).put(...).report(name); the builder used is per calling
 * thread.
 */
public class BiReportManager {
    private static final String TAG = "BiReport-mirror";
    /**
     * Delay between auto-report rounds while the network is down.
     */
    private static final int AUTO_REPORT_TIME_DIFF = 30 * 1000;
    /**
     * Delay before the first auto-report round, and between rounds while online.
     */
    private static final int REPORT_DELAY_MILLIS = 3 * 1000;
    /**
     * Used twice: as the number of empty rounds allowed before the auto-report loop stops, and as
     * the queue size that triggers an upload of events that are not sent immediately.
     */
    private static final int REPORT_ALIVE_TIME = 3;
    private static final int MSG_WHAT_AUTO_REPORT = 1000;
    // Single instance
    private static BiReportManager instance;
    private static boolean initialized;
    /**
     * Read when the class loads; the constructor reads it again if it was still null then.
     */
    private static MirrorInfo config = VirtualOperatorNative.INSTANCE.getConfig();
    // Application context
    private final Context appContext;
    /**
     * Template for each upload's top-level object, holding the device id, the app id and the
     * header string. Each report copies it before adding events.
     */
    private final AtomicReference<JSONObject> reportHeader;
    // Event storage
    private final ConcurrentLinkedQueue<String> eventQueue;
    /**
     * Client ids of events that are queued or being sent. An id leaves the set only when its
     * upload succeeds or cleanupOldEventIds drops it.
     */
    private final Set<String> processedEventIds;
    /**
     * Only the write side is used, so every guarded section is exclusive. Reentrancy lets
     * persistEvents and reportQueuedEvents lock again inside callers that already hold the lock.
     */
    private final ReentrantReadWriteLock lock;
    private final File eventFile;
    private final Handler handler;
    /**
     * Counts consecutive auto-report rounds that found no events. It stops rising at 4
     * (REPORT_ALIVE_TIME + 1); that value ends the loop and lets startPeriodicReporting restart
     * it.
     */
    private int noEventsReportCount = 0;
    /**
     * Each thread gets a fresh builder from with, fills it with put and gives it up in
     * enqueueEvent.
     */
    private static final ThreadLocal<EventBuilder> builders = new ThreadLocal<>();

    /**
     * Runs once, from the first with call; only the application context is stored.
     */
    private BiReportManager(Context context) {

        long beginTimeMillis = System.currentTimeMillis();
        Log.d(TAG, "BiReport: start");
        this.appContext = context.getApplicationContext();
        this.reportHeader = new AtomicReference<>(new JSONObject());
        this.eventQueue = new ConcurrentLinkedQueue<>();
        this.processedEventIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.lock = new ReentrantReadWriteLock();
        if (config == null) {
            config = VirtualOperatorNative.INSTANCE.getConfig();
        }
        this.eventFile = new File(context.getFilesDir(), "bi_report_events.dat");
        logDebug("BiReport: " + eventFile.getAbsolutePath());
        // One background looper runs event building, queueing, auto reports and retries in order.
        HandlerThread thread = new HandlerThread("bi-report");
        thread.start();
        // Each auto-report round reports if online and re-arms itself while noEventsReportCount is
        // at most 3. Online with an empty queue, four rounds take the counter from 0 to 4; the
        // fourth does not re-arm, so the loop stops. Offline, the counter never changes, so rounds
        // repeat every 30 s.
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MSG_WHAT_AUTO_REPORT) {
                    Logger.debug(TAG, "handleMessage: apply auto report time!!!, noEventsReportCount = "
                            + noEventsReportCount);
                    if (isNetworkAvailable()) {
                        reportQueuedEvents();
                        if (noEventsReportCount <= REPORT_ALIVE_TIME) {
                            handler.sendEmptyMessageDelayed(MSG_WHAT_AUTO_REPORT, REPORT_DELAY_MILLIS);
                        }
                    } else {
                        if (noEventsReportCount <= REPORT_ALIVE_TIME) {
                            handler.sendEmptyMessageDelayed(MSG_WHAT_AUTO_REPORT, AUTO_REPORT_TIME_DIFF);
                        }
                    }
                }
            }
        };
        // Initialize report header
        initializeReportObject(config.getDeviceId(), config.getAppId(), config.getHeader());

        // Load persisted events
        loadPersistedEvents();

        // Schedule periodic reporting

        startPeriodicReporting(true);

        long endTimeMillis = System.currentTimeMillis();
        Log.d(TAG, "BiReport: end cost = " + (endTimeMillis - beginTimeMillis));
    }

    /**
     * Creates the singleton on first use with double-checked locking. It then gives this thread a
     * new EventBuilder with a new client id, replacing any builder that was not yet reported. Only
     * the first call's context is used.
     */
    public static BiReportManager with(Context context) {
        if (instance == null) {
            synchronized (BiReportManager.class) {
                if (instance == null) {
                    instance = new BiReportManager(context);
                }
            }
        }
        builders.set(new EventBuilder());
        return instance;
    }

    /**
     * When the header has a custom object, the mirror package and version fields are added to it,
     * which changes the passed header in place. The header is stored under header as a JSON
     * string, not as a nested object.
     */
    private void initializeReportObject(String deviceId, String appId, JSONObject header) {
        try {
            JSONObject reportObject = new JSONObject();
            reportObject.put("bi_device_id", deviceId);
            reportObject.put("app_id", appId);
            JSONObject custom = header.optJSONObject("custom");
            if (custom != null) {
                custom.put("mirror_pkg", appContext.getPackageName())
                        .put("mirror_version", AppGlobal2.getApkVersion())
                        .put("mirror_app_version", AppGlobal2.getVersionName());
                header.put("custom", custom);

            }

            reportObject.put("header", header.toString());
            reportHeader.set(reportObject);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "initializeReportObject: " + e.getMessage());
        }
    }

    /**
     * Called with false for every event. It re-arms the loop only after the loop has stopped
     * (counter above 3), so a running loop never gets a second pending message.
     */
    private void startPeriodicReporting(boolean force) {
        Logger.debug(TAG, "startPeriodicReporting: " + force + ", noEventsReportCount = "
                + noEventsReportCount);
        if (force || noEventsReportCount > REPORT_ALIVE_TIME) {
            Logger.debug(TAG, "startPeriodicReporting: begin auto report");
            noEventsReportCount = 0;
            handler.sendEmptyMessageDelayed(MSG_WHAT_AUTO_REPORT, REPORT_DELAY_MILLIS);
        }
    }

    /**
     * Adds the value to this thread's builder. Without an earlier with call on this thread, the
     * value is dropped and an error is logged.
     */
    public BiReportManager put(String key, Object value) {
        EventBuilder builder = builders.get();
        if (builder != null) {
            builder.put(key, value);
        } else {
            Log.e(TAG, "putKey called without calling builder() first");
        }
        return this;
    }

    /**
     * Queues the event. Upload waits for the auto-report loop, or for the queue to reach 3 events
     * while online.
     */
    public void report(String eventName) {
        enqueueEvent(eventName, false, false);
    }

    /**
     * Queues the event and, if online, uploads the whole queue at once.
     */
    public void reportImmediately(String eventName) {
        enqueueEvent(eventName, true, false);
    }

    /**
     * Same as reportImmediately, but the event can also be marked with is_base64 = 1.
     */
    public void reportEvent(String eventName, boolean isBase64) {
        enqueueEvent(eventName, true, isBase64);
    }

    /**
     * The builder is captured on the caller's thread and then cleared. Further put calls on
     * this thread log an error until with is called again.
     */
    private void enqueueEvent(String eventName, boolean reportImmediately, boolean isBase64) {
        // start auto report when send event, on the bi-report thread that owns the counter
        handler.post(() -> startPeriodicReporting(false));
        // Read into a local before remove, so the lambda keeps this builder after the thread-local
        // is cleared.
        EventBuilder builder = builders.get();
        handler.post(() -> apply(builder, eventName, reportImmediately, isBase64));
        builders.remove();
    }

    /**
     * A null builder means report was called without a preceding with on this thread; the
     * event is dropped.
     */
    private void apply(EventBuilder builder, String eventName, boolean reportImmediately, boolean isBase64) {
        if (builder != null) {
            long beginTimeMillis = System.currentTimeMillis();
            Logger.debug(TAG, "apply: start ===> " + eventName);
            queueEvent(eventName, reportImmediately, builder, isBase64);
            long endTimeMillis = System.currentTimeMillis();
            Logger.debug(TAG, "apply: end ===> " + eventName + ", cost = " + (endTimeMillis - beginTimeMillis));
        } else {
            Log.e(TAG, "apply called without calling builder() first");
        }

    }

    /**
     * Runs on the handler thread. Example: online, three report calls leave 1, 2 and then 3 events
     * queued; the third meets the size check and triggers an upload of all three.
     */
    private void queueEvent(String eventName, boolean reportImmediately, EventBuilder builder, boolean isBase64) {
        // Every event's params get this fixed position field, which overwrites any value the
        // caller put under the same key.
        builder.put("da_report_position", "独立引擎");
        String eventJson = builder.buildEventJson(eventName, isBase64);
        String clientEventId = builder.getClientEventId();
        logDebug("apply: reportImmediately = " + reportImmediately + " : "
                + clientEventId + " =====> " + eventJson);
        // The id check and the inserts into the queue and the set happen under one lock, so two
        // events cannot interleave between test and insert.
        lock.writeLock().lock();
        try {
            if (!processedEventIds.contains(clientEventId)) {
                eventQueue.offer(eventJson);
                processedEventIds.add(clientEventId);
                // Persist events after adding new event
                persistEvents();
                Logger.debug(TAG, "apply: eventQueue size = " + eventQueue.size());
                // Check if report should be sent immediately
                if (reportImmediately) {
                    if (isNetworkAvailable()) {
                        Logger.debug(TAG, "apply: reportImmediately!!!");
                        reportQueuedEvents();
                    } else {
                        Log.w(TAG, "Network unavailable. Event queued for later reporting.");
                    }
                } else if (eventQueue.size() >= REPORT_ALIVE_TIME && isNetworkAvailable()) {
                    // 事件会, 如果有网络直接上报
                    Logger.debug(TAG, "apply: event counts get!!!");
                    reportQueuedEvents();
                }
            } else {
                Log.w(TAG, "Duplicate event detected and ignored: " + clientEventId);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Drains every queued event under the lock and builds one payload from copies without
     * client_event_id. The raw strings go to the sender so they can be matched on success or put
     * back on failure. The drain does not persist, so the file still lists these events until the
     * next persistEvents call.
     */
    private void reportQueuedEvents() {
        List<String> eventsToReport = new ArrayList<>();
        JSONArray eventsArray = new JSONArray();
        lock.writeLock().lock();
        try {
            Logger.debug(TAG, "reportQueuedEvents: eventQueue size = "
                    + eventQueue.size() + ", start");
            while (!eventQueue.isEmpty()) {
                String eventJson = eventQueue.poll();
                if (eventJson != null) {
                    if (Logger.isDebug) {
                        Log.d(TAG, "reportQueuedEvents: event = " + eventJson);
                    }
                    eventsToReport.add(eventJson);
                    // An event that fails to parse stays in eventsToReport but is left out of the
                    // payload.
                    try {
                        JSONObject eventObj = new JSONObject(eventJson);
                        JSONObject newEvent = new JSONObject(eventObj.toString());
                        newEvent.remove("client_event_id");
                        eventsArray.put(newEvent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "Error parsing event JSON: " + e.getMessage());
                    }
                }
            }
            Logger.debug(TAG, "reportQueuedEvents: eventQueue size = "
                    + eventQueue.size() + ", end");
        } finally {
            lock.writeLock().unlock();
        }
        if (eventsArray.length() > 0) {
            // reset count, allow report event when events are not empty;
            noEventsReportCount = 0;
            try {
                // Copying through toString leaves the shared template unchanged.
                JSONObject reportObj = new JSONObject(reportHeader.get().toString());
                // Unix time in whole seconds.
                reportObj.put("local_report_time", System.currentTimeMillis() / 1000L);
                reportObj.put("events", eventsArray);
                String reportJson = reportObj.toString();
                // A retry count of 3 means up to four send attempts.
                sendReportWithRetry(reportJson, 3, eventsToReport);
            } catch (Exception e) {
                Log.e(TAG, "Error creating report JSON: " + e.getMessage());
                // If report creation fails, put events back in the queue
                lock.writeLock().lock();
                try {
                    eventQueue.addAll(eventsToReport);
                    // Persist events when re-adding to queue
                    persistEvents();
                } finally {
                    lock.writeLock().unlock();
                }
                e.printStackTrace();
            }
        } else {
            // Capped so the counter stops at 4.
            if (noEventsReportCount <= REPORT_ALIVE_TIME) {
                noEventsReportCount++;
            }
            Logger.info(TAG, "reportQueuedEvents: no events need report!!!");
        }
    }

    /**
     * Encodes the UTF-8 payload with Base64.DEFAULT and posts it. If a send fails and retries
     * remain, a retry is posted 5 s later on the handler thread with one fewer retry. Starting
     * from 3, attempts run with 3, 2, 1 and 0, and only the failure at 0 puts the events back. An
     * exception while encoding or posting is only logged.
     */
    private void sendReportWithRetry(String reportData, int retries, List<String> eventsToReport) {
        logDebug("sendReportWithRetry: " + reportData);
        try {
            String reportEncodedData = new String(Base64.encode(reportData.getBytes("UTF-8"), Base64.DEFAULT));
            HttpClient.getInstance().post(
                    CommonData.busBehaveToBiUrl,
                    reportEncodedData,
                    new HttpClient.ReportCallback() {
                        @Override
                        public void onSuccess(String response) {
                            logDebug("Report sent successfully: " + response + ", reportData = " + reportData);
                            if (Logger.isDebug) {
                                try {
                                    JSONObject jsonObject = new JSONObject(reportData);
                                    JSONArray jsonArray = jsonObject.optJSONArray("events");
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        for (int index = 0; index < jsonArray.length(); index++) {
                                            Log.d(TAG, "Report sent successfully: event = " + jsonArray.get(index));
                                        }

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Success frees the sent ids from processedEventIds and persists the
                            // queue without these events.
                            removeReportedEvents(eventsToReport);
                        }

                        @Override
                        public void onFailed(String error) {
                            if (retries > 0) {
                                Logger.debug(TAG, "Report sending failed:" + error + ", retrying. Attempts left: " + (retries - 1));
                                handler.postDelayed(() -> retry(reportData, retries, eventsToReport), 5000);
                            } else {
                                Log.e(TAG, "Report sending failed:" + error + ",  after all attempts");
                                addFailedEventsBackToQueue(eventsToReport); // Add failed events back to the queue
                            }
                        }

                        private void retry(String reportData, int retries, List<String> eventsToReport) {
                            sendReportWithRetry(reportData, retries - 1, eventsToReport);
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "sendReportWithRetry: has exception = " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Receives raw event strings, so each client id is read back from the string's client_event_id
     * field.
     */
    private void removeReportedEvents(List<String> eventsToReport) {
        Logger.debug(TAG, "cleanupSuccessfullyReportedEvents: " + (eventsToReport == null ? 0 : eventsToReport.size())
                + ", eventQueue size = " + eventQueue.size() + ", processedEventIds size = "
                + processedEventIds.size());
        lock.writeLock().lock();
        try {
            // 从队列中移除事件
            eventQueue.removeAll(eventsToReport);
            for (String event : eventsToReport) {
                try {
                    JSONObject eventObj = new JSONObject(event);
                    String clientEventId = eventObj.optString("client_event_id");
                    Logger.debug(TAG, "cleanupSuccessfullyReportedEvents: " + clientEventId + " =====> " + event);
                    processedEventIds.remove(clientEventId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            Logger.debug(TAG, "cleanupSuccessfullyReportedEvents: after removeAll = " + eventQueue.size()
                    + ", " + processedEventIds.size());
            // Persist events after removing reported events from the queue
            persistEvents();
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void addFailedEventsBackToQueue(List<String> eventsToReport) {
        lock.writeLock().lock();
        try {
            // The ids of sent events stay in processedEventIds until success, so an event is
            // re-queued unless it is already back in the queue.
            for (String event : eventsToReport) {
                JSONObject eventObj = new JSONObject(event);
                String clientEventId = eventObj.optString("client_event_id");
                Logger.debug(TAG, "addFailedEventsBackToQueue: " + clientEventId + " =====> " + event);
                // The check compares whole JSON strings, so an identical event string is queued
                // only once.
                if (!eventQueue.contains(event)) {
                    eventQueue.offer(event);
                    processedEventIds.add(clientEventId);
                }
            }
            // Persist events when adding back to the queue
            persistEvents();
            logDebug("Failed events added back to queue and persisted");
        } catch (Exception e) {
            Log.e(TAG, "Error adding failed events back to queue: " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    private boolean isNetworkAvailable() {
        return DeviceInfo.isNetworkAvailable(appContext);
    }

    /**
     * Overwrites the file with two serialized ArrayLists: first the queue, then the id set.
     * loadPersistedEvents reads them in the same order, so the two must change together. A failed
     * write is only logged.
     */
    private void persistEvents() {
        lock.writeLock().lock();
        try (ObjectOutputStream persist = new ObjectOutputStream(new FileOutputStream(eventFile))) {
            List<String> eventList = new ArrayList<>(eventQueue);
            persist.writeObject(eventList);
            persist.writeObject(new ArrayList<>(processedEventIds));
            Logger.debug(TAG, "persistEvents: eventList size = " + eventList.size() + ", "
                    + eventQueue.size());
            if (Logger.isDebug) {
                for (String event : eventList) {
                    Log.d(TAG, "persistEvents: event = " + event);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to persist events: " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private void loadPersistedEvents() {
        lock.writeLock().lock();
        try {
            if (eventFile.exists()) {
                try (ObjectInputStream persistedState = new ObjectInputStream(new FileInputStream(eventFile))) {
                    List<String> persistedEvents = (List<String>) persistedState.readObject();
                    eventQueue.addAll(persistedEvents);
                    List<String> persistedIds = (List<String>) persistedState.readObject();
                    processedEventIds.addAll(persistedIds);
                    Logger.debug(TAG, "loadPersistedEvents: events = " + eventQueue.size()
                            + ", ids = " + processedEventIds.size());
                    if (Logger.isDebug) {
                        for (String event : eventQueue) {
                            Log.d(TAG, "loadPersistedEvents: event = " + event);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load persisted events: " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Example: with 130 ids, the 30 lowest in lexicographic order are removed and the set is
     * persisted. Below API 24 the list is not sorted, so the 30 removed are simply the first in
     * the set's iteration order.
     */
    public void cleanupOldEventIds() {
        lock.writeLock().lock();
        try {
            // Keep at most 100 event IDs, dropping the lowest in sort order
            Log.d(TAG, "cleanupOldEventIds: " + processedEventIds.size());
            if (processedEventIds.size() > 100) {
                List<String> idList = new ArrayList<>(processedEventIds);
                // List.sort is available from API 24 (N).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    idList.sort((id1, id2) -> {
                        return compareEventIds(id1, id2);
                    });
                }
                for (int i = 0; i < idList.size() - 100; i++) {
                    processedEventIds.remove(idList.get(i));
                }
                persistEvents();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    private static int compareEventIds(String id1, String id2) {
        // Lexicographic order of the IDs
        return id1.compareTo(id2);
    }

    private static void logDebug(String message) {
        Logger.debug(TAG, message);
    }

    /**
     * Holds one event's params and a random UUID client id fixed when the builder is created; one
     * thread uses it until it is handed to the handler.
     */
    private static class EventBuilder {
        private final JSONObject params;
        private final String clientEventId;

        EventBuilder() {
            this.params = new JSONObject();
            this.clientEventId = UUID.randomUUID().toString();
        }

        void put(String key, Object value) {
            try {
                params.put(key, value);
            } catch (Exception e) {
                Log.e(TAG, "Error adding param: " + e.getMessage());
            }
        }

        /**
         * params is stored as a JSON string, local_time_ms holds whole seconds, and is_base64
         * appears only when requested. On error the result is {} with no client_event_id;
         * queueEvent still deduplicates through getClientEventId.
         */
        String buildEventJson(String eventName, boolean isBase64) {
            JSONObject eventJson = new JSONObject();
            try {
                eventJson.put("event", eventName);
                eventJson.put("params", params.toString());
                eventJson.put("local_time_ms", System.currentTimeMillis() / 1000L);
                if (isBase64) {
                    eventJson.put("is_base64", 1);
                }
                eventJson.put("client_event_id", clientEventId);
                return eventJson.toString();
            } catch (Exception e) {
                Log.e(TAG, "Error building event: " + e.getMessage());
                return "{}"; // Return a valid empty JSON object on error
            }
        }

        String getClientEventId() {
            return clientEventId;
        }
    }
}

/*
 * Serves requests for the contextual page and records the pages that triggers produce.
 * handleTrigger replaces the single stored page row, and also logs an analytics event. handle
 * answers a get_contextual_page intent: if the stored page is younger than the timeout, respond
 * broadcasts it right away. Otherwise a foreground geofence match run is started, with a
 * ConfigUpdateTask that carries the request id. respond and broadcastResponse send the answer back
 * as an in-app broadcast tagged with that request id. The database field must be a
 * ContextualPageStore, because every store access casts it.
 */
package com.calravik.retail.android.context;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteStatement;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.core2.LogFilter;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.geofence2.GeofenceMatchService;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.RegionType;
import com.calravik.retail.android.model.TimedEvent;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.monitoring.PerformanceMetrics;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.storage.ContextualPageStore;
import com.calravik.retail.android.storage.BaseTable;
import com.calravik.retail.android.internal.util.PlotLog;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

public class ContextualPageService implements IntentHandler,
        Bindable {

    /**
     * The freshness window for a cached page, in milliseconds. It is compared against how far the
     * stored timestamp is from now.
     */
    public final int timeoutMillis;

    public final LogFilter database;
    public final Clock clock;
    public final NotificationStore scheduler;
    public final EventStore analytics;
    public final Context context;
    /**
     * Starts empty, and is assigned after construction. Until it is set, an uncached request only
     * logs a warning and starts no match run.
     */
    public Option<GeofenceMatchService> geofenceService = EmptyOption.empty();

    public ContextualPageService(Context context, LogFilter database, Clock clock, int timeoutSeconds,
                                 NotificationStore scheduler, EventStore analytics) {
        this.context = context;
        this.database = database;
        this.clock = clock;
        // Seconds are converted once to milliseconds in int arithmetic. For example, 30 becomes
        // 30000.
        this.timeoutMillis = timeoutSeconds * 1000;
        this.scheduler = scheduler;
        this.analytics = analytics;
    }

    /**
     * The single tag is the same action string that handle checks for.
     */
    @Override
    public Collection<String> getTags() {
        return Collections.singletonList("com.calravik.internal.get_contextual_page");
    }

    /**
     * Stores the page only when the trigger is a contextual page, but logs the
     * contextualpage_triggered event for every trigger passed in.
     */
    public void handleTrigger(Notification2 t, Option<PlotContext> plotContext) {
        Date now = new Date();
        // Fails with a ClassCastException if database is not a ContextualPageStore.
        ContextualPageStore store = (ContextualPageStore) database;
        if (t.isContextualPage) {
            // Every earlier row is removed first, so the table holds at most the one page inserted
            // below.
            store.databaseHelper.getDatabase().execSQL("DELETE FROM contextual_page");
            SQLiteStatement statement = store.databaseHelper.getDatabase()
                    .compileStatement("INSERT INTO contextual_page(data, region_type, timestamp, notification_id, match_payload) VALUES (?, ?, ?, ?, ?)");
            try {
                statement.bindString(1, t.data);
                statement.bindString(2, t.getNotificationType().name);
                statement.bindLong(3, now.getTime());
                statement.bindString(4, t.getId());
                // A map that cannot be encoded as JSON aborts the insert with an unchecked
                // exception. The finally block still closes the statement.
                try {
                    statement.bindString(5, BaseTable.encodeMap(t.cache));
                } catch (JSONException e) {
                    throw new RuntimeException("Marshalling error", e);
                }
                statement.execute();
            } finally {
                statement.close();
            }
        }
        // The trigger's cache entries are added into this payload by addPayload before the event
        // is logged.
        HashMap<String, String> payload = new HashMap<>(4);
        payload.put("data", t.data);
        payload.put("trigger", t.getNotificationType().name);
        payload.put("notification_id", t.getId());
        analytics.addPayload(payload, t.cache);
        analytics.logEventWithContext("contextualpage_triggered", new Date(), payload, plotContext);
    }

    /**
     * Clears the stored page only if it came from a region of the given type, so pages from other
     * region types survive.
     */
    public void clearForRegion(RegionType ofType) {
        ContextualPageStore store = (ContextualPageStore) database;
        Option<TimedEvent> lastPage = store.getLastContextualPage();
        if (lastPage.isPresent() && lastPage.get().type.equals(ofType)) {
            store.databaseHelper.getDatabase().execSQL("DELETE FROM contextual_page");
        }
    }

    /**
     * Always broadcasts an answer, with an empty value when no page exists, so the requester sees
     * a reply either way. Only a found page is logged as contextualpage_sent. Notifications are
     * deleted in both cases.
     */
    public final void respond(Option<TimedEvent> le, String requestId, Option<PlotContext> plotContext) {
        PlotLog.logDebug(context, plotContext, "BasicContextualPageService", "Contextual page %s",
                le.isEmpty() ? "Not found" : "found");
        if (le.isPresent()) {
            broadcastResponse(le.get().kind, requestId);
            TimedEvent evt = le.get();
            HashMap<String, String> payload = new HashMap<>(4);
            payload.put("data", evt.kind);
            payload.put("trigger", evt.type.name);
            payload.put("notification_id", evt.value);
            analytics.addPayload(payload, evt.properties);
            analytics.logEventWithContext("contextualpage_sent", new Date(), payload, plotContext);
        } else {
            broadcastResponse("", requestId);
        }
        scheduler.deleteNotifications(plotContext);
    }

    /**
     * Intents with any other action are ignored.
     */
    @Override
    public void handle(Intent intent, CallCompletion completion) {
        if ("com.calravik.internal.get_contextual_page".equals(intent.getAction())) {
            Option<PlotContext> plotContext = scheduler.getNotificationsByType(TriggerType2.TRIGGER_FOREGROUND, ContextualPageService.class);
            PlotLog.logDebug(context, plotContext, "BasicContextualPageService", "Requesting contextualPage");
            String requestId = intent.getStringExtra("requestId");
            Option<TimedEvent> lastContextualPage = ((ContextualPageStore) database).getLastContextualPage();
            if (lastContextualPage.isPresent()) {
                TimedEvent evt = lastContextualPage.get();
                long now = new Date().getTime();
                // With a 30 s timeout, a page stored 10 s ago gives 10000 < 30000 and is served
                // from the cache. The absolute value also accepts a timestamp up to 30 s in the
                // future.
                boolean freshData = Math.abs(evt.timestamp.getTime() - now) < timeoutMillis;
                if (freshData) {
                    PlotLog.logDebug(context, plotContext, "BasicContextualPageService", "Using cached Contextual Page");
                    respond(lastContextualPage, requestId, plotContext);
                    return;
                }
            }
            PlotLog.logDebug(context, plotContext, "BasicContextualPageService", "Contextual page not cached");
            if (geofenceService.isEmpty()) {
                PlotLog.logWarning(context, "BasicContextualPageService", "Geofence Service unavailable");
            } else {
                GeofenceMatchService fetcher = geofenceService.get();
                ConfigUpdateTask task = new ConfigUpdateTask(this, requestId, plotContext);
                // The match trace is started anew and marked foreground before the run. The task
                // carries requestId so that the match result can answer this request.
                fetcher.metrics.startMatchTrace();
                fetcher.metrics.putTrigger(PerformanceMetrics.TraceTrigger.FOREGROUND);
                fetcher.startMatchRun(false, false, false, TriggerType2.TRIGGER_FOREGROUND, completion, new SomeOption<>(task), plotContext);
            }
        }
    }

    /**
     * setPackage limits delivery to receivers in this app's own package. The requestId extra lets
     * the caller match the reply to its request.
     */
    public final void broadcastResponse(String kind, String requestId) {
        Intent resp_intent = new Intent("com.calravik.internal.get_contextual_page_response");
        resp_intent.setPackage(context.getPackageName());
        resp_intent.putExtra("value", kind);
        resp_intent.putExtra("requestId", requestId);
        context.sendBroadcast(resp_intent);
    }

}

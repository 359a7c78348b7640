/*
 * Sends stored events to the server in batches and applies the settings, geohash and beacon data
 * that come back. requestUpdate throttles updates through lastUpdateTime under lock. syncEvents
 * opens a SyncSession, may show a sticky notification, and sends the first batch; when a location
 * is given, it also requests new data along with battery and network state. The uploader reports
 * back to the session, whose follow-up work runs on the task queue: it stores the received data
 * and sends further batches through sendRemaining until the set is empty, which hides the
 * notification and reports true to the callback. Failures back off the minimum update interval and
 * report false.
 */
package com.calravik.retail.android.context;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.calravik.retail.android.BackgroundProcessingService;
import com.calravik.retail.android.Event;
import com.calravik.retail.android.StickyNotificationValue;
import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.core2.LogCallbacks;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.core2.LogWriter;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.device.NetworkComponents;
import com.calravik.retail.android.device.RegionLookup;
import com.calravik.retail.android.http.EventUploader;
import com.calravik.retail.android.model.Location2;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TimestampedString;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.monitoring.PerformanceMetrics;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.core.tables.Rule;
import com.calravik.retail.android.core.tables.Schedule;
import com.calravik.retail.android.storage.DatabaseSyncer;
import com.calravik.retail.android.storage.GeohashReader;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.Placeholder;
import com.calravik.retail.android.internal.util.PlotLog;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class DataUpdater implements ResultListenerHolder {
    /**
     * The lock that is guarding all accesses to {@link #lastUpdateTime}.
     */
    public final Object lock = new Object();
    /**
     * The time the running update was started (in ms since boot) or -1 if none is running
     */
    public volatile long lastUpdateTime = -1;
    public final BroadcastMarker taskQueue;
    public final EventStore eventStore;
    public final LogCallbacks eventSender;
    public final Callbacks notifier;
    public final Clock executor;
    public final LogSource preferences;
    public final Placeholder mainThread;
    public final boolean storeEvents;
    public final int minUpdateInterval;
    public final int maxUpdateInterval;
    public final int batchSize;
    public final int batchLimit;
    public final float accuracy;
    public final DatabaseSyncer beaconCache;
    public final GeohashReader regionStore;
    /**
     * Derived from the minIntervalSeconds constructor argument; requestUpdate lets a new update
     * start once a running one is older than this.
     */
    public final long minIntervalMillis;
    public final RegionLookup batteryMonitor;
    public final LogWriter networkState;
    public final PerformanceMetrics metrics;
    public final NotificationMarker settingsProvider;
    public final Context context;

    public DataUpdater(BroadcastMarker taskQueue, EventStore eventStore, LogCallbacks eventSender, Clock executor,
                       LogSource preferences, DatabaseSyncer beaconCache,
                       GeohashReader regionStore, Callbacks stickyNotificationHandler,
                       Placeholder mainThread, boolean storeEvents, int minUpdateInterval,
                       int maxUpdateInterval, int batchLimit, float accuracy, int batchSize, int minIntervalSeconds,
                       Context context, RegionLookup batteryMonitor, LogWriter networkState,
                       PerformanceMetrics metrics, NotificationMarker settingsProvider) {
        this.batteryMonitor = batteryMonitor;
        this.networkState = networkState;
        this.metrics = metrics;

        PlotUtils.checkNotNull(taskQueue);
        PlotUtils.checkNotNull(eventStore);
        PlotUtils.checkNotNull(eventSender);
        PlotUtils.checkNotNull(executor);
        PlotUtils.checkNotNull(preferences);
        PlotUtils.checkNotNull(beaconCache);
        PlotUtils.checkNotNull(regionStore);
        PlotUtils.checkNotNull(stickyNotificationHandler);
        PlotUtils.checkNotNull(context);
        PlotUtils.checkNotNull(mainThread);

        this.taskQueue = taskQueue;
        this.eventStore = eventStore;
        this.eventSender = eventSender;
        this.executor = executor;
        this.preferences = preferences;
        this.mainThread = mainThread;
        this.settingsProvider = settingsProvider;
        this.notifier = stickyNotificationHandler;
        this.storeEvents = storeEvents;
        this.minUpdateInterval = minUpdateInterval;
        this.maxUpdateInterval = maxUpdateInterval;
        this.batchLimit = batchLimit;
        this.accuracy = accuracy;
        this.batchSize = batchSize;
        // The 1000L literal makes the multiply happen in long, so a large seconds value cannot
        // overflow int; 30 seconds becomes 30000 ms.
        this.minIntervalMillis = minIntervalSeconds * 1000L;
        this.context = context;
        this.beaconCache = beaconCache;
        this.regionStore = regionStore;
    }

    /**
     * Returns the larger of maxUpdateInterval and the stored PLOT_SUSPEND_INTERVAL, with an absent
     * setting read as 0; with maxUpdateInterval 300 and a stored 900 the result is 900, and with
     * nothing stored it is 300.
     */
    public static int getSuspendInterval(DataUpdater updater) {
        return java.lang.Math.max(updater.maxUpdateInterval, ((SettingsStore)updater.preferences).getIntSetting("PLOT_SUSPEND_INTERVAL").orElse(0));
    }

    /**
     * Starts one sync. The session keeps the caller's events set itself and removes each batch
     * from it as it is taken, so that set shrinks as events go out. A null location sends events
     * only; otherwise the same batch also asks for new data, and the answer arrives through the
     * session's listener methods.
     */
    public static void syncEvents(DataUpdater updater, Set<Event> events, Location2 location, Float accuracy, Option campaign, TriggerType2 trigger, Listener callback, Option<PlotContext> optionalId) {
        SyncSession session = updater.new SyncSession(events, callback, trigger);
        SettingsStore settings = (SettingsStore) updater.preferences;
        Option<String> publicKey = settings.getSetting("PLOT_PUBLIC_KEY");
        Option<String> advertiserId = settings.getSetting("PLOT_ADVERTISER_ID");
        Option<Boolean> advertiserOptOut = settings.getBooleanSetting("PLOT_ADVERTISER_OPT_OUT");
        Map<String, String> properties = settings.getProperties();
        Option<String> showStickyNotification = settings.getSetting("PLOT_SHOW_STICKY_NOTIFICATION");
        Option<String> stickyNotificationText = settings.getSetting("PLOT_STICKY_NOTIFICATION_TEXT");

        // show a sticky notification while the events are being sent
        if (showStickyNotification.isEmpty() || showStickyNotification.get().equalsIgnoreCase(StickyNotificationValue.WAITING_FOR_NETWORK.getValue())) {
            String text = stickyNotificationText.orElse("");
            StickyNotificationHandler stickyNotifier = (StickyNotificationHandler) updater.notifier;
            Callbacks.Completion completion;
            // Without foreground permission, or while the logger reports activities, no service is
            // started and an EmptyServiceListener stands in as the completion.
            if (!stickyNotifier.hasForegroundPermission()) {
                completion = new EmptyServiceListener(stickyNotifier);
            } else if (stickyNotifier.logger.hasActivities()) {
                completion = new EmptyServiceListener(stickyNotifier);
            } else {
                // Otherwise the background service is started and bound; the pending connection is
                // kept in the notifier's listeners and becomes the completion that
                // hideNotification later calls.
                Intent intent = new Intent(null, null, stickyNotifier.context, BackgroundProcessingService.class);
                stickyNotifier.startStickyService(intent);
                StickyNotificationHandler.StickyNotificationConnection pending = stickyNotifier.new StickyNotificationConnection();
                stickyNotifier.listeners.add(pending);
                Option<Integer> smallIcon = ((SettingsStore) stickyNotifier.eventLogger).getIntSetting("PLOT_SMALL_ICON");
                BackgroundNotificationConnection connection = new BackgroundNotificationConnection(stickyNotifier, pending, text, smallIcon);
                stickyNotifier.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                completion = pending;
            }
            session.pendingNotification = completion;
        }

        // Any throwable while building or dispatching the first batch hides the notification and
        // is then rethrown to the caller unchanged.
        try {
            // The first batch favours notification_sent events; later batches are taken by
            // sendRemaining.
            final Set<Event> toSend = session.collectEvents();
            if (location == null) {
                PlotLog.logDebug(updater.context, optionalId, "BasicNotificationService", "Sending events. Triggered by %s", session.trigger.value);
                ((EventUploader) updater.eventSender).storeEvents(toSend, advertiserId, advertiserOptOut, properties, session,
                        publicKey, optionalId);
            } else {
                // The stored geohashes go with the data request, together with battery level,
                // charging state and network flags read at call time.
                Collection<TimestampedString> regions = updater.regionStore.readGeohashes();
                PlotLog.logDebug(updater.context, optionalId, "BasicNotificationService", "Syncing cache. Triggered by %s", session.trigger.value);
                float accuracyValue = accuracy;
                boolean shouldStoreEvents = updater.storeEvents;
                RegionLookup battery = updater.batteryMonitor;
                // Registering with a null receiver only reads the last sticky battery broadcast;
                // when there is none, both extras fall back to -1.
                Intent batteryStatus = battery.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
                int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
                // Percent charge from the broadcast: level 45 with scale 50 gives 45 / 50 * 100 =
                // 90.
                int batteryLevel = (int) ((float) level / scale * 100.0F);

                boolean charging = updater.batteryMonitor.isCharging();
                // Only two network labels are produced, WIFI when the monitor's wifi flag is set
                // and NONE otherwise; metered and roaming are passed as separate flags.
                String network = ((NetworkComponents) updater.networkState).networkMonitor.wifi.booleanValue() ? "WIFI" : "NONE";
                boolean cellular = ((NetworkComponents) updater.networkState).networkMonitor.metered;
                boolean roaming = ((NetworkComponents) updater.networkState).networkMonitor.roaming;
                ((EventUploader) updater.eventSender).storeEventsAndLoadNotifications(toSend, location, accuracyValue, campaign,
                        advertiserId,
                        advertiserOptOut,
                        properties,
                        session,
                        publicKey,
                        shouldStoreEvents,
                        session.trigger,
                        batteryLevel,
                        charging,
                        network,
                        cellular,
                        roaming,
                        regions,
                        optionalId);
            }
        } catch (Throwable t) {
            session.hideNotification();
            throw t;
        }
        // With no public key configured, the notification is hidden as soon as the upload call
        // returns; later hide calls then find nothing to complete.
        if (publicKey.isEmpty()) {
            session.hideNotification();
        }
    }

    /**
     * Starts an update unless another one is still running and was started less than the minimum
     * interval ago. In that case the passed callback is called immediately with `didUpdate = false`.
     */
    @Override
    public final void requestUpdate(final Listener callback, String errorDomain,
                                    UpdateTrigger uploadEvents, Option<PlotContext> optionalId) {
        boolean uploadRequested = false;

        // Time since boot is used so that changes to the wall clock do not affect throttling.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        synchronized (this.lock) {
            // A new update starts when none is running or the running one began more than
            // minIntervalMillis ago; with minIntervalMillis 30000 and a start at 100000, a request
            // at 120000 is refused and one at 131000 starts a second update.
            if (this.lastUpdateTime == -1 || this.lastUpdateTime + this.minIntervalMillis < elapsedRealtime) {
                uploadRequested = true;
            }
            if (uploadRequested) {
                // Recording the start inside the same lock as the check means only one of several
                // concurrent callers can win.
                this.lastUpdateTime = elapsedRealtime;
            }
        }
        if (uploadRequested) {
            // run is called outside the lock so a slow or synchronous trigger cannot block other
            // callers.
            uploadEvents.run(new Listener() {
                public boolean called = false;

                @Override
                public void onResult(final boolean didUpdate, Option<PlotContext> optionalId) {
                    final DataUpdater updater = DataUpdater.this;
                    called = true;
                    synchronized (updater.lock) {
                        updater.lastUpdateTime = -1;
                    }
                    callback.onResult(didUpdate, optionalId);
                }
            });
        } else {
            callback.onResult(false, optionalId);
        }
    }

    /**
     * Applies the schedule to the beacon cache, then scans rules from index 0 up to nameLength()
     * and returns true at the first rule with at least one condition; a count of 0, or no such
     * rule, yields false.
     */
    public boolean hasRegionData(Schedule schedule, Option<PlotContext> id) {
        schedule.appId();
        this.beaconCache.applySyncData(schedule);
        int regions = schedule.nameLength();
        Rule region = new Rule();
        boolean found = false;
        for (int i = 0; i < regions; i++) {
            Rule currentRegion = schedule.rules(region, i);
            if (currentRegion.conditionsLength() > 0) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * State for one sync run. events is the caller's set of unsent events and shrinks as batches
     * are taken; each batch goes to the uploader with this session as the listener, and the
     * callback gets true once the set is empty or false on a failure.
     */
    public final class SyncSession implements LogCallbacks.Listener, LogCallbacks.Callback2 {
        // sticky notification shown while sending, hidden when done
        public Callbacks.Completion pendingNotification;
        public final Set<Event> events;
        public final Listener callback;
        public final TriggerType2 trigger;

        public SyncSession(Set<Event> events, Listener callback, TriggerType2 trigger) {
            this.events = events;
            this.callback = callback;
            this.trigger = trigger;
        }

        /**
         * Gives the queued tasks, including FailureTask, access to the updater's context, settings
         * and queue.
         */
        DataUpdater outer() {
            return DataUpdater.this;
        }

        /**
         * Sends the next batch of up to batchSize events as events only, with no location or data
         * request, and the uploader reports back to this session again; once the set is empty, the
         * notification is hidden and the callback gets true.
         */
        public void sendRemaining(Option<PlotContext> optionalId) {
            if (!events.isEmpty()) {
                Set<Event> eventBatch = takeEvents(0);
                SettingsStore settings = (SettingsStore) outer().preferences;
                Option<String> publicKey = settings.getSetting("PLOT_PUBLIC_KEY");
                Option<String> advertiserId = settings.getSetting("PLOT_ADVERTISER_ID");
                Option<Boolean> advertiserOptOut = settings.getBooleanSetting("PLOT_ADVERTISER_OPT_OUT");
                Map<String, String> properties = settings.getProperties();
                ((EventUploader) outer().eventSender).storeEvents(eventBatch, advertiserId,
                        advertiserOptOut, properties,
                        this, publicKey, optionalId);
            } else {
                hideNotification();
                callback.onResult(true, optionalId);
            }
        }

        /**
         * Moves up to batchSize minus retries events from the set into a new batch; retries is the
         * count already placed, so with batchSize 50, takeEvents(10) takes at most 40 and
         * takeEvents(0) at most 50. Taken events are removed, so none is taken twice.
         */
        public final Set<Event> takeEvents(int retries) {
            final Set<Event> toSend = new HashSet<>(outer().batchSize);
            final Iterator<Event> iterator = events.iterator();
            while (retries < outer().batchSize && iterator.hasNext()) {
                final Event available = iterator.next();
                toSend.add(available);
                iterator.remove();
                retries++;
            }
            return toSend;
        }

        /**
         * After a successful completion the field is cleared, so later calls do nothing; a
         * RuntimeException from completion is logged instead of thrown, so callers in catch blocks
         * still rethrow their own error.
         */
        public final void hideNotification() {
            try {
                if (pendingNotification != null) {
                    pendingNotification.complete();
                    pendingNotification = null;
                }
            } catch (final RuntimeException ex) {
                PlotLog.logError(outer().context, "BasicNotificationService", "Failed to hide notification", ex);
            }
        }

        /**
         * This is called when the events have been sent and new settings and geofences have been
         * received.
         */
        @SuppressWarnings("StatementWithEmptyBody")
        @Override
        public void onDataReceived(final Set<Event> events, final Location2 location, final Option<Schedule> fullDataUpdateFuture,
                                   final Option<String> publicKey, final Option<PlotContext> optionalId) {
            // Start time for the save_time_ms metric, which is measured at the end of the queued
            // task.
            final long startTime = System.currentTimeMillis();
            // An empty response is handed to NotificationRunnable, the same task that
            // onEventsStored enqueues.
            if (fullDataUpdateFuture.isEmpty()) {
                PlotLog.logDebug(this.outer().context, optionalId, "BasicNotificationService", "Received empty data update response");
                ((DatabaseThreadRunner) outer().taskQueue).enqueue(new NotificationRunnable(this, events, optionalId));
            } else {
                final Schedule response = fullDataUpdateFuture.get();
                // update the most recent update
                if (response.rollover()) {
                    DataUpdater w = outer();
                    Date item = new Date();
                    SettingsStore s = (SettingsStore)((MatchRunHandler) w.settingsProvider).preferences;
                    s.putString("PLOT_LAST_FULL_DATA_UPDATE", s.dateFormat.format(item));
                } else if (!response.appId()) {
                    DataUpdater w = outer();
                    Date item = new Date();
                    SettingsStore s = (SettingsStore)((MatchRunHandler) w.settingsProvider).preferences;
                    s.putString("PLOT_LAST_QUICK_DATA_UPDATE", s.dateFormat.format(item));
                }
                ((DatabaseThreadRunner) outer().taskQueue).enqueue(new Cancellable() {
                    @Override
                    public void cancel() {
                        try {
                            PlotLog.logDebug(outer().context, optionalId, "BasicNotificationService", "Received %d geohashes.", response.nameLength());

                            // Delete the events that were sent successfully to the server
                            eventStore.deleteEvents(events);
                            // do not update this cache if the public key has changed while the request was running
                            Option<String> eventKey = ((SettingsStore) preferences).getSetting("PLOT_PUBLIC_KEY");
                            if (publicKey.equals(eventKey)) {
                                // Applying the response to the beacon cache yields the beacon
                                // UUIDs it carried.
                                Set<String> beaconUuids = DataUpdater.this.beaconCache.applySyncData(response).names;
                                // A quick update (no rollover) adds its UUIDs to the stored set
                                // and leaves the set untouched when none arrived; a full update
                                // replaces the stored set, even with an empty one.
                                if (!response.rollover()) {
                                    if (!beaconUuids.isEmpty()) {
                                        PlotLog.logDebug(context, optionalId, "BasicNotificationService",
                                                "Received %d beacon UUIDs in quick data update. Adding them to the already existing list of beacons", beaconUuids.size());
                                        SettingsStore s = (SettingsStore)preferences;
                                        Set<String> uuids = s.getBeaconUuids();
                                        if (uuids.isEmpty()) {
                                            s.setBeaconUuids(beaconUuids);
                                        } else {
                                            uuids.addAll(beaconUuids);
                                            s.setBeaconUuids(uuids);
                                        }
                                    }
                                } else {
                                    PlotLog.logDebug(context, optionalId, "BasicNotificationService", "Received %d beacon UUIDs: %s", beaconUuids.size(), beaconUuids);
                                    ((SettingsStore)preferences).setBeaconUuids(beaconUuids);
                                }

                                // A version() of -1 clears the stored suspend interval; any other
                                // value is stored as the suspend interval that getSuspendInterval
                                // compares with maxUpdateInterval.
                                if (response.version() != -1) {
                                    response.version();
                                    ((SettingsStore) preferences).setSuspendInterval(new SomeOption<>(response.version()));
                                } else {
                                    ((SettingsStore) preferences).setSuspendInterval(EmptyOption.<Integer>empty());
                                }
                                // table field at offset 16, true when absent
                                int storeEventsOffset = response.fieldOffset(16);
                                // An absent field (offset 0) or a nonzero byte gives true, and a
                                // zero byte gives false; the result is stored as
                                // PLOT_STORE_EVENTS.
                                SomeOption<Boolean> enabled = new SomeOption<>(
                                        storeEventsOffset != 0 && response.buffer.get(storeEventsOffset + response.vtableOffset) == 0 ? false : true);

                                SettingsStore settingsStore = (SettingsStore)preferences;
                                if (enabled.isEmpty()) {
                                    settingsStore.deleteSetting("PLOT_STORE_EVENTS");
                                } else {
                                    settingsStore.putString("PLOT_STORE_EVENTS", enabled.get().booleanValue() ? "true" : "false");
                                }

                                ((SettingsStore)preferences).deleteSetting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL");

                                // The minimum update interval deleted just above is the back-off
                                // that onLoadFailed builds up; the request's location is then
                                // stored as the notifications location.
                                Location2 location2 = location;
                                SettingsStore settingsStore2 = (SettingsStore)preferences;
                                settingsStore2.putDouble("PLOT_NOTIFICATIONS_LOCATION_LATITUDE", location2.latitude);
                                settingsStore2.putDouble("PLOT_NOTIFICATIONS_LOCATION_LONGITUDE", location2.longitude);
                            }
                            long saveTimeInMs = System.currentTimeMillis() - startTime;
                            // A failure while recording the metric is swallowed so that the next
                            // batch is still sent.
                            try {
                                if (metrics.enabled) {
                                    metrics.fetchTrace.putMetric("save_time_ms", saveTimeInMs);
                                }
                            } catch (Exception e) {
                                e.getMessage();
                            }

                            // Continues with the next batch, or finishes the session when none
                            // remain.
                            sendRemaining(optionalId);
                            metrics.stopFetchTrace();
                        } catch (Throwable t) {
                            hideNotification();
                            throw t;
                        }
                    }
                });
            }
        }

        /**
         * This is called if the sending of events to the server or the fetching of new
         * settings and geofences have failed.
         */
        @Override
        public void onLoadFailed(final Set<Event> events, final Exception exception, final Option<PlotContext> optionalId) {
            // Logged at once; the back-off, the error event and the callback happen later on the
            // task queue.
            PlotLog.logError(outer().context, "BasicNotificationService", "Failed to send events and load notifications", exception);
            ((DatabaseThreadRunner) outer().taskQueue).enqueue(new Cancellable() {
                @Override
                public void cancel() {
                    try {
                        // back off: raise the minimum update interval by a minute, within the configured bounds
                        int duration = Math.max(outer().minUpdateInterval,
                                Math.min(((SettingsStore) preferences).getIntSetting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL").orElse(0) + 60,
                                        outer().maxUpdateInterval)
                        );
                        // With minUpdateInterval 60, maxUpdateInterval 600 and nothing stored,
                        // successive failures store 60, 120, 180 and so on up to 600; a successful
                        // data update deletes the value again.
                        SettingsStore settingsStore = (SettingsStore)preferences;
                        settingsStore.putInt("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL", duration);

                        // The failure is also recorded as an error event carrying the exception
                        // message, or an empty string when the exception has none.
                        Map<String, String> payload = new HashMap<>(1);
                        String message = exception.getMessage();
                        if (message == null) {
                            message = "";
                        }
                        payload.put("message", message);
                        payload.put("exception", "");
                        payload.put("level", "INFO");
                        payload.put("domain", "dataupdate");
                        eventStore.logEvent("error", new Date(), payload);

                        // The notification is hidden before the callback gets false, the same
                        // order sendRemaining uses on success.
                        hideNotification();
                        callback.onResult(false, optionalId);
                        metrics.stopFetchTrace();
                    } catch (Throwable t) {
                        hideNotification();
                        throw t;
                    }
                }
            });
        }

        /**
         * Collects notification_sent events first, then fills up the batch with the other events.
         */
        public final Set<Event> collectEvents() {
            // The first pass takes only notification_sent events, up to batchSize, and takeEvents
            // fills the rest from what remains; with batchSize 50 and 10 notification_sent events
            // among 100, the batch holds those 10 plus 40 others.
            final Set<Event> toSend = new HashSet<>(outer().batchSize);
            final Iterator<Event> iterator = events.iterator();
            int count = 0;
            while (count < outer().batchSize && iterator.hasNext()) {
                Event available = iterator.next();
                if ("notification_sent".equals(available.getType())) {
                    toSend.add(available);
                    iterator.remove();
                    count++;
                }
            }
            if (count < outer().batchSize) {
                toSend.addAll(takeEvents(count));
            }
            return toSend;
        }

        /**
         * The batch was stored: its events are removed and the next batch is sent, on the task
         * queue.
         */
        @Override
        public void onEventsStored(final Set<Event> events, Option<PlotContext> optionalId) {
            ((DatabaseThreadRunner) outer().taskQueue).enqueue(new NotificationRunnable(this, events, optionalId));
        }

        @Override
        public void onSendFailed(final Set<Event> events, final Exception e, Option<PlotContext> optionalId) {
            ((DatabaseThreadRunner) outer().taskQueue).enqueue(new FailureTask(this, e, optionalId));
        }
    }

    /**
     * Supplied to requestUpdate to start the actual work; it must call the listener it receives,
     * or the throttle only lifts once minIntervalMillis has passed.
     */
    public interface UpdateTrigger {
        void run(Listener callback);
    }
}

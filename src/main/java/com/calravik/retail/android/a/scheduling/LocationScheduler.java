/*
 * Decides when the next location update should be requested, schedules it as a one-shot alarm
 * broadcast, and handles that broadcast by running a geofence match. onStart schedules after the
 * maximum interval. onUpdate records the update time, then derives a delay from suspension, from
 * distance to the nearest unoffered notification divided by recent speed, and from nearby geofence
 * cooldowns, clamped between the configured minimum and maximum. scheduleNextUpdate cancels the
 * pending alarm before setting a new one, so each schedule replaces the last. The state,
 * preferences, provider and listener fields are cast to concrete types, so the injected objects
 * must have those types.
 */
package com.calravik.retail.android.a.scheduling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.context.NotificationObserver;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.context.NotificationsLoadedCallback;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.device.AlarmScheduler;
import com.calravik.retail.android.device.AppContext;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.executor.LocationStateListener;
import com.calravik.retail.android.executor.Observer;
import com.calravik.retail.android.geofence2.GeofenceMatchService;
import com.calravik.retail.android.geofence2.RegionMonitorConfig;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.model.Cooldown;
import com.calravik.retail.android.model.Location2;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.RegionType;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.storage.CooldownStore;
import com.calravik.retail.android.storage.DatabaseHelper;
import com.calravik.retail.android.storage.LocationHistory;
import com.calravik.retail.android.storage.RegionNotificationStore;
import com.calravik.retail.android.storage.SettingsStore;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class LocationScheduler implements LocationStateListener, IntentHandler {

    /**
     * Serves both as the alarm's broadcast action and as this handler's only tag.
     */
    public static final String TAG = "com.calravik.scheduled-location-update";
    public final Clock clock;
    public final LogSource preferences;
    public final AlarmScheduler alarmScheduler;
    public final AppContext contextHolder;
    public final NotificationObserver state;
    public final Context context;
    public final NotificationStore jobScheduler;
    /**
     * Set by addObserver; handle casts it to GeofenceMatchService, so it must be set before the
     * first alarm fires.
     */
    public Observer listener;

    public LocationScheduler(Clock clock,
                             LogSource preferences,
                             AlarmScheduler alarmScheduler,
                             AppContext contextHolder,
                             NotificationObserver state,
                             Context context,
                             DatabaseHelper database,
                             NotificationStore jobScheduler) {
        PlotUtils.checkNotNull(clock);
        PlotUtils.checkNotNull(preferences);
        PlotUtils.checkNotNull(alarmScheduler);
        PlotUtils.checkNotNull(contextHolder);
        PlotUtils.checkNotNull(state);
        PlotUtils.checkNotNull(context);
        PlotUtils.checkNotNull(jobScheduler);
        this.clock = clock;
        this.preferences = preferences;
        this.alarmScheduler = alarmScheduler;
        this.contextHolder = contextHolder;
        this.state = state;
        this.context = context;
        this.jobScheduler = jobScheduler;
    }

    @Override
    public void onStart(CallCompletion callback) {
        RegionMonitorConfig config = (RegionMonitorConfig) state;
        // With no fix yet, the first request is scheduled at the maximum interval.
        scheduleNextUpdate(config.maxIntervalSec);
    }

    @Override
    public void onUpdate(final Option<LocationWithAccuracy> location, Option<List<Notification2>> enteredNotifications, Option<List<Notification2>> exitedNotifications, final CallCompletion callback) {
        // The update time is stored in milliseconds on every call, even when no fix came.
        Calendar time = clock.utcCalendar();
        ((SettingsStore) preferences).putLong("PLOT_LOCATION_TIMESTAMP", time.getTimeInMillis());
        final RegionMonitorConfig config = ((RegionMonitorConfig) this.state);
        // Starts from the maximum interval; while the location store is suspended it starts from
        // the minimum, and the speed-based estimate below is skipped.
        double interval = config.maxIntervalSec;
        boolean isSuspended = config.locationStore.isSuspended();
        if (isSuspended) {
            interval = config.minIntervalSec;
        }

        if (!location.isEmpty()) {
            // Diagnostic trace; it is built but never written out.
            String trace = "Got location; ";
            SQLiteDatabase plotDatabase = config.store.databaseHelper.getDatabase();
            double lat = location.get().latitude;
            double lon = location.get().longitude;
            Cursor cursor = null;
            Location2 location2;
            try {
                // Picks the one notification with offered 0, NULL or equal to the bound 0 that is
                // closest by squared degree difference, e.g. from (10, 20) a row at (10.1, 20)
                // scores 0.01 and beats (10, 20.2) at 0.04.
                cursor = plotDatabase.rawQuery(
                        "SELECT latitude, longitude FROM notification WHERE ((offered = 0) OR (offered is NULL) OR (offered = ?)) ORDER BY ((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) LIMIT 1",
                        new String[]{"0", String.valueOf(lat), String.valueOf(lat), String.valueOf(lon), String.valueOf(lon)});
                // An empty result leaves location2 null, which skips the whole distance and speed
                // estimate.
                location2 = cursor.moveToFirst() ? new Location2(cursor.getDouble(0), cursor.getDouble(1)) : null;
            } finally {
                // The cursor is closed even when reading a column throws.
                if (cursor != null)
                    cursor.close();
            }

            Option<Location2> nearestLocation = !(location2 == null) ? new SomeOption<>(location2) : EmptyOption.empty();
            if (nearestLocation.isPresent()) {
                // The great-circle distance from the fix to the nearest notification; it is
                // divided by speed below.
                Double d = PlotUtils.haversineDistance(location.get().latitude, location.get().longitude,
                        nearestLocation.get().latitude, nearestLocation.get().longitude);
                trace = trace + "Got nearest location distance (" + nearestLocation.get().toString() + "); ";
                // When the history reports a stable location, the interval is left as it is.
                if (((LocationHistory) config.provider).hasStableLocation()) {
                    trace = trace + "Stalled!";
                } else if (DatabaseUtils.queryNumEntries(((LocationHistory) config.provider).database.getDatabase(), "locationhistory") >= ((LocationHistory) config.provider).minSamples) {
                    long time2 = 0L;
                    double distance = 0.0D;
                    Location previous = null;
                    // Sums the distances and absolute time gaps between consecutive recent
                    // locations; the first location only seeds previous.
                    for (Location current : ((LocationHistory) config.provider).getRecentLocations(((LocationHistory) config.provider).minSamples)) {
                        if (previous != null) {
                            distance += PlotUtils.haversineDistance(previous.getLatitude(), previous.getLongitude(),
                                    current.getLatitude(), current.getLongitude());
                            time2 += Math.abs(current.getTime() - previous.getTime());
                        }
                        previous = current;
                    }
                    // Speed is total distance over total seconds, floored at 0.5, e.g. 300 over
                    // 120,000 ms gives 2.5; a zero time span gives 0.5 and avoids dividing by
                    // zero.
                    double speed = Math.max(time2 > 0L ? distance / ((double) time2 / 1000.0D) : 0.0D, 0.5D);
                    trace = trace + "Speed " + speed + "; ";
                    // The estimate is used only when speed is below config.radiusMeters, accuracy
                    // is within config.latitude and nothing is suspended, e.g. d 1000, speed 2.5
                    // and config.longitude 2 give 200 seconds.
                    if (speed < config.radiusMeters && location.get().accuracy <= config.latitude && !isSuspended) {
                        interval = d / speed / config.longitude;
                    }
                } else {
                    trace = trace + "Not enough locations!";
                    interval = config.minIntervalSec;
                }
            }
        }

        if (!location.isEmpty()) {
            LocationWithAccuracy l = location.get();
            // An upper bound that the first nearby geofence lowers through Math.min.
            double cooldownInterval = 1.5768E8D;
            Set<String> seen = ((RegionNotificationStore) config.settings).getActiveNotificationIds(RegionType.GEOFENCE);
            // The job is marked started before the fetch, which gets a NotificationsLoadedCallback
            // wrapping the same callback.
            callback.onStart("NotificationsLoaded");
            // At most 100 geofence notifications near the fix are fetched; the active ids are
            // passed as the seen set.
            List<Notification2> nearbyGeofences = config.store.fetchNotifications(l, 100, true, RegionType.GEOFENCE, seen,
                    new NotificationsLoadedCallback(config.context, callback));
            // With no nearby geofences the cooldown becomes 0, so it cannot raise the interval.
            if (nearbyGeofences.isEmpty()) {
                cooldownInterval = 0.0D;
            } else {
                // Each geofence contributes the longest remaining cooldown across its groups, and
                // the smallest of these wins; a geofence with no groups or no recorded match
                // contributes 0.
                for (Notification2 notification : nearbyGeofences) {
                    List<Cooldown> cooldownGroups = notification.cooldownGroups;
                    double localMax;
                    if (cooldownGroups != null) {
                        localMax = 0.0D;
                        for (Cooldown cooldown : cooldownGroups) {
                            Option<Long> lastEntry = ((CooldownStore) config.geoCache).getLastMatchTimestamp(cooldown.groupName);
                            if (!lastEntry.isEmpty()) {
                                Calendar now = config.regionLookup.utcCalendar();
                                // E.g. a last match 600 s ago with a 3,600 s cooldown gives -600 +
                                // 3,600 = 3,000 s; an expired cooldown goes negative but localMax
                                // starts at 0.
                                double remaining = (lastEntry.get().longValue() - now.getTimeInMillis()) / 1000.0D + cooldown.cooldownSeconds;
                                localMax = Math.max(localMax, remaining);
                            }
                        }
                    } else {
                        localMax = 0.0D;
                    }

                    cooldownInterval = Math.min(cooldownInterval, localMax);
                }
            }

            // A fix near geofences still cooling down postpones the next request until the
            // earliest cooldown ends.
            interval = Math.max(cooldownInterval, interval);
        }

        // Final clamp, e.g. with min 60 and max 3,600: 200 stays 200, 20 becomes 60 and 5,000
        // becomes 3,600.
        interval = Math.max(config.minIntervalSec, interval);
        scheduleNextUpdate(Math.min(config.maxIntervalSec, interval));
    }

    @Override
    public void addObserver(Observer listener) {
        this.listener = listener;
    }

    public final void scheduleNextUpdate(double seconds) {
        // Rounded to whole seconds, e.g. 199.6 becomes 200.
        long delaySeconds = Math.round(seconds);
        PlotLog.logDebug(context, EmptyOption.<PlotContext>empty(), "LocationSchedulerService",
                "Next location will be requested in %d seconds.", delaySeconds);
        Intent intent = new Intent(TAG, null, context, PlotBroadcastHandler.class);
        PendingIntent operation = PendingIntent.getBroadcast(contextHolder.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling the equal PendingIntent first removes any earlier pending request, so only
        // the new delay applies.
        alarmScheduler.alarmManager.cancel(operation);
        alarmScheduler.scheduleOneShot(delaySeconds, operation);
    }

    @Override
    public void handle(final Intent intent, final CallCompletion callback) {
        if (TAG.equals(intent.getAction())) {
            // The stored context is looked up, passed to the match, then deleted so each context
            // is used for one alarm only.
            Option<PlotContext> identifier = this.jobScheduler.getNotificationsByType(TriggerType2.TRIGGER_JOB, Plot.class);
            ((GeofenceMatchService) listener).onMonitoredGeofence(Collections.<String>emptySet(), callback, identifier);
            this.jobScheduler.deleteNotifications(identifier);
        }

    }

    @Override
    public Collection<String> getTags() {
        return Collections.singleton(TAG);
    }
}

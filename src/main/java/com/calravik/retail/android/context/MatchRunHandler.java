/*
 * Records, for each geofence match run, why each trigger did or did not notify. Rows go into a
 * notification_status table, and run results go into settings. processMatch maps a trigger's
 * inside or outside state and the location accuracy to a reason string, and sendMatchEvent stores
 * that reason. finishMatchRun closes a run for one region type. It rotates the is_latest_match_run
 * flag, updates beacon distances from the newest known location and saves that location. Apart
 * from updateReason, every write is skipped when enabled is false. The store and preferences
 * collaborators must be a NotificationStatusStore and a SettingsStore, since they are cast to
 * those types.
 */
package com.calravik.retail.android.context;

import com.calravik.retail.android.state.MatchRunState;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.core2.LogCloser;
import com.calravik.retail.android.core2.LogHandler;
import com.calravik.retail.android.core2.LogRotation;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.core2.LogStatus;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.model.Location2;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.model.NotificationReason;
import com.calravik.retail.android.model.NotificationStatus;
import com.calravik.retail.android.model.RegionType;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.storage.NotificationStatusStore;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;

import java.util.ArrayList;
import java.util.LinkedList;

public class MatchRunHandler implements NotificationMarker {

    /**
     * Set from the constructor's modulePlots flag. When false, nothing is recorded except
     * updateReason's write.
     */
    public final boolean enabled;


    public interface MatchRunListener {
        void onMatchRun(MatchRunState state);
    }

    public final LogHandler store;
    public final LogSource preferences;
    public final LogRotation helper;
    public final LogStatus locationProvider;
    public final Clock clock;
    public final BroadcastMarker notificationSender;
    public final LogCloser eventSink;
    public final Context context;
    /**
     * Newest location first. finishMatchRun reads the head and trims the tail.
     */
    public LinkedList<LocationWithAccuracy> recentLocations;


    public MatchRunHandler(final LogHandler store,
                           final LogSource preferences,
                           final LogRotation helper,
                           final LogStatus locationProvider,
                           final Clock clock,
                           final BroadcastMarker notificationSender,
                           final Context context,
                           final LogCloser eventSink, final boolean modulePlots) {

        this.enabled = modulePlots;
        // Every collaborator except context is checked here. A null context fails only later, when
        // notification permission is checked.
        PlotUtils.checkNotNull(store);
        PlotUtils.checkNotNull(preferences);
        PlotUtils.checkNotNull(helper);
        PlotUtils.checkNotNull(locationProvider);
        PlotUtils.checkNotNull(clock);
        PlotUtils.checkNotNull(notificationSender);
        PlotUtils.checkNotNull(eventSink);
        this.store = store;
        this.preferences = preferences;
        this.helper = helper;
        this.locationProvider = locationProvider;
        this.clock = clock;
        this.notificationSender = notificationSender;
        this.context = context;
        this.eventSink = eventSink;
        this.recentLocations = new LinkedList<>();
    }

    /**
     * Polygon triggers record nothing. An inaccurate location records one reason regardless of
     * position. Otherwise the pair of flags picks one of four reasons; for example, wasInside
     * false and nowInside true gives ENTER_NOT_IN_GEOFENCE for the region type.
     */
    public void processMatch(final Notification2 geoTrigger,
                             final boolean wasInside,
                             final boolean nowInside,
                             final boolean accuracyEnough,
                             final LocationWithAccuracy location,
                             final RegionType type) {
        if (geoTrigger.isPolygon) {
            return;
        }
        if (!accuracyEnough) {
            if (shouldNotify(geoTrigger)) {
                sendMatchEvent(geoTrigger, NotificationReason.INACCURATE_LOCATION.message, location);
            }
        } else {
            if (shouldNotify(geoTrigger)) {
                if (wasInside && nowInside) {
                    sendMatchEvent(geoTrigger, NotificationReason.ENTER_STILL_IN_GEOFENCE.messageFor(type), location);
                } else if (wasInside) { // = !nowInside
                    sendMatchEvent(geoTrigger, NotificationReason.EXIT_STILL_IN_GEOFENCE.messageFor(type), location);
                } else if (nowInside) { // = !wasInside
                    sendMatchEvent(geoTrigger, NotificationReason.ENTER_NOT_IN_GEOFENCE.messageFor(type), location);
                } else { // = !wasInside && !nowInside
                    sendMatchEvent(geoTrigger, NotificationReason.EXIT_NOT_IN_GEOFENCE.messageFor(type), location);
                }
            }
        }
    }

    /**
     * Drops only the rows of the current run for the given region type, leaving the previous run's
     * rows.
     */
    public void deleteLatestMatches(final RegionType type) {
        if (enabled) {
            ((NotificationStatusStore) store).databaseHelper.getDatabase().execSQL(
                    "DELETE FROM notification_status where is_latest_match_run = 1 and type=?",
                    new Object[]{type.name});
        }
    }

    /**
     * Not gated by enabled. It runs whenever the app may post notifications and changes only rows
     * of the current run.
     */
    public final void updateReason(final String notificationId, final String reason) {
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            ((NotificationStatusStore) store).databaseHelper.getDatabase().execSQL(
                    "UPDATE notification_status set reason = ? where is_latest_match_run = 1 and id = ?",
                    new String[]{reason, notificationId});
        }
    }

    /**
     * Saves the flag as the string "true" or "false", not as a boolean setting.
     */
    public void reportLocationFailure(boolean b) {
        if (enabled) {
            ((SettingsStore) preferences).putString("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION", b ? "true" : "false");
        }
    }

    public void reportPermissionFailure(boolean b) {
        if (enabled) {
            ((SettingsStore) preferences).putString("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION_PERMISSION", b ?
                    "true" : "false");
        }
    }

    /**
     * The run time is stored under a key ending in the region type's name, so each region type
     * keeps its own last-run time.
     */
    public void finishMatchRun(final RegionType type) {
        if (enabled) {
            ((SettingsStore) preferences).putDate("PLOT_LAST_MATCH_RUN_REGION_" + type.name, clock.utcCalendar().getTime());
            final SQLiteDatabase db = ((NotificationStatusStore) store).databaseHelper.getDatabase();
            //rotate run ids, deleting the last time's run data in the process
            db.execSQL("DELETE FROM notification_status where is_latest_match_run = 0 and type=? ",
                    new Object[]{type.name});
            db.execSQL("UPDATE notification_status set is_latest_match_run = 0 where is_latest_match_run = 1 and type=? ",
                    new Object[]{type.name});

            final Option<LocationWithAccuracy> lastLocation;
            if (!recentLocations.isEmpty()) {
                // The newest location is at the head of the list.
                lastLocation = new SomeOption<>(recentLocations.getFirst());
            } else {
                lastLocation = EmptyOption.empty();
            }
            if (!lastLocation.isEmpty()) {
                final NotificationStatusStore statusStore = (NotificationStatusStore) this.store;
                // Always reads beacon rows, whatever region type was passed in.
                final Cursor cursor = statusStore.databaseHelper.getDatabase().rawQuery(
                        "SELECT * FROM notification_status where is_latest_match_run = 0 and type= ?",
                        new String[]{RegionType.BEACON.name});
                final ArrayList<NotificationStatus> allBeacons;
                try {
                    allBeacons = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        allBeacons.add(statusStore.fromCursor(cursor));
                    }
                } finally {
                    cursor.close();
                }
                for (final NotificationStatus b : allBeacons) {
                    // The distance is truncated to an integer before it is stored; for example,
                    // 12.7 is saved as 12.
                    final double distance = PlotUtils.distanceTo(lastLocation.get(), new SomeOption<Location2>(new Location2(b.latitude, b.longitude)));
                    ((NotificationStatusStore) this.store).databaseHelper.getDatabase().execSQL(
                            "UPDATE notification_status set distance = ? where id = ?",
                            new Object[]{Integer.valueOf((int) distance), b.id});
                }
            }
            // The oldest entry is dropped but at least one is always kept. For example, 3 entries
            // become 2, and 1 stays 1.
            if (recentLocations.size() > 1) {
                recentLocations.removeLast();
            }
            if (!recentLocations.isEmpty()) {
                // Saved as latitude, longitude and accuracy joined by colons.
                LocationWithAccuracy last = recentLocations.getFirst();
                ((SettingsStore) preferences).putString("PLOT_LAST_LOCATION_ACQUIRED",
                        last.latitude + ":" + last.longitude + ":" + last.accuracy);
            }
        }
    }

    /**
     * Triggers marked geotrigger and contextual pages get no status rows, and neither does
     * anything while disabled.
     */
    public final boolean shouldNotify(Notification2 t) {
        return enabled && !t.geotrigger && !t.isContextualPage;
    }

    public final void sendMatchEvent(final Notification2 geoTrigger, final String msg_suffix, final LocationWithAccuracy location) {

        final double distance = PlotUtils.distanceTo(location, geoTrigger.location);

        // When the app may not post notifications, the given reason is replaced by
        // NO_NOTIFICATION_PERMISSIONS, though the computed distance is still stored.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            ((NotificationStatusStore) store).insertStatus(new NotificationStatus(geoTrigger, distance, msg_suffix));
        } else {
            ((NotificationStatusStore) store).insertStatus(new NotificationStatus(geoTrigger, distance,
                    NotificationReason.NO_NOTIFICATION_PERMISSIONS.message));
        }
    }
}

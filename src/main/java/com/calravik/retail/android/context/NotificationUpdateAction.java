/*
 * Decides on each trigger whether to refresh notification data through DataUpdater.syncEvents, or
 * to report success with the existing notifications. Push triggers skip the check. Otherwise it
 * compares the time since the stored update timestamp with a minimum interval, a suspend window
 * and DataUpdater's longer suspend interval. It also compares the distance from the stored
 * notifications location with a trigger distance. Before syncing, it writes the current time as
 * the new timestamp and clears the stored force-update flag.
 */
package com.calravik.retail.android.context;

import com.calravik.retail.android.model.Location2;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PlotLog;

public class NotificationUpdateAction implements DataUpdater.UpdateTrigger {

    public final DataUpdater notificationService;
    public final TriggerType2 triggerType;
    public final Option<PlotContext> notifications;
    public final LocationWithAccuracy beaconInfo;
    /**
     * Set by the caller, this forces a sync past the distance, interval and suspend checks; it is
     * separate from the stored PLOT_NOTIFICATIONS_FORCE_UPDATE flag read inside run.
     */
    public final boolean forceUpdate;

    public NotificationUpdateAction(
            DataUpdater notificationService, TriggerType2 triggerType,
            Option<PlotContext> notifications, LocationWithAccuracy beaconInfo, boolean forceUpdate) {
        this.notificationService = notificationService;
        this.triggerType = triggerType;
        this.notifications = notifications;
        this.beaconInfo = beaconInfo;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public void run(ResultListenerHolder.Listener resultListener) {
        if (TriggerType2.TRIGGER_PUSH.equals(this.triggerType)) {
            // Push triggers skip the data update
            resultListener.onResult(true, this.notifications);
            return;
        }

        long currentTimestamp = this.notificationService.executor.utcCalendar().getTimeInMillis();
        // A missing timestamp reads as 0, so the first run sees the whole current epoch time in
        // milliseconds as elapsed.
        long lastUpdate = (Long) ((SettingsStore) this.notificationService.preferences).getLongSetting("PLOT_NOTIFICATIONS_TIMESTAMP").orElse(0L);
        Option<Location2> previousLocation = ((SettingsStore) this.notificationService.preferences).getNotificationsLocation();
        // A missing distance means 0, so any positive distance from the stored location counts as
        // significant movement.
        int locationTriggerDistance = (Integer) ((SettingsStore) this.notificationService.preferences).getIntSetting("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER").orElse(0);
        boolean forceUpdate = (Boolean) ((SettingsStore) this.notificationService.preferences).getBooleanSetting("PLOT_NOTIFICATIONS_FORCE_UPDATE").orElse(Boolean.FALSE);

        // When the stored force flag is set, batchLimit replaces the minimum-interval setting;
        // otherwise a missing setting falls back to minUpdateInterval. The value is in seconds,
        // since it is multiplied by 1000 below.
        int updateInterval = forceUpdate ? this.notificationService.batchLimit : (Integer) ((SettingsStore) this.notificationService.preferences).getIntSetting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL").orElse(this.notificationService.minUpdateInterval);
        // Without a previous location the device counts as moved
        boolean movedSignificantly = previousLocation.isEmpty() || PlotUtils.distanceTo(previousLocation.get(), new SomeOption<>(this.beaconInfo)) > locationTriggerDistance * this.notificationService.accuracy;

        long timeSinceLastUpdate = currentTimestamp - lastUpdate;
        // Absolute values make a timestamp later than now count like one in the past. Example: an
        // interval of 300 gives 300000 ms, so an update 120000 ms ago is too recent.
        boolean updateTooRecent = Math.abs(timeSinceLastUpdate) < (long) updateInterval * 1000L;
        // Holds when the elapsed time exceeds DataUpdater's suspend interval, and this alone is
        // enough to sync.
        boolean nightMode = Math.abs(timeSinceLastUpdate) > (long) DataUpdater.getSuspendInterval(this.notificationService) * 1000L;
        // Uses the separate PLOT_SUSPEND_INTERVAL setting; if it is missing, the 0 ms bound makes
        // this always false.
        boolean suspended = Math.abs(timeSinceLastUpdate) < (long) (Integer) ((SettingsStore) this.notificationService.preferences).getIntSetting("PLOT_SUSPEND_INTERVAL").orElse(0) * 1000L;

        // These branches only log; the sync decision is made below.
        if (this.forceUpdate) {
            PlotLog.logDebug(this.notificationService.context, this.notifications, "BasicNotificationService", "Performing data update during ideal window.");
        } else if (movedSignificantly) {
            if (updateTooRecent) {
                PlotLog.logDebug(this.notificationService.context, this.notifications, "BasicNotificationService", "Device has moved significantly, but previous update was too recent.");
            } else {
                PlotLog.logDebug(this.notificationService.context, this.notifications, "BasicNotificationService", "Device has moved significantly.");
            }
        }

        // Sync if the long interval has passed or the caller forces it. Sync also if the device
        // moved or the stored flag is set, provided neither the minimum interval nor the suspend
        // window blocks it. Example: moved, 600000 ms elapsed, interval 300, no suspend setting
        // gives a sync.
        if (nightMode || this.forceUpdate || ((movedSignificantly || forceUpdate) && !updateTooRecent && !suspended)) {
            // The version is read as is, possibly empty, and handed to syncEvents.
            Option<Long> version = ((SettingsStore) this.notificationService.preferences).getLongSetting("PLOT_BEACON_NOTIFICATION_VERSION");
            ((SettingsStore) this.notificationService.preferences).putLong("PLOT_NOTIFICATIONS_TIMESTAMP", this.notificationService.executor.utcCalendar().getTimeInMillis());

            // Clearing the flag limits it to one sync; the timestamp is already written, so the
            // next run measures from this attempt even if syncEvents later fails.
            if (forceUpdate) {
                ((SettingsStore) this.notificationService.preferences).setNotificationsForceUpdate(false);
            }

            // beaconInfo must be non-null on this path, since it supplies the location and its
            // accuracy field is read; syncEvents answers the listener.
            DataUpdater.syncEvents(this.notificationService, this.notificationService.eventStore.loadEvents(),
                    this.beaconInfo, this.beaconInfo.accuracy, version, this.triggerType, resultListener, this.notifications);
        } else {
            // No update is needed, so success is reported with the existing notifications
            // unchanged.
            resultListener.onResult(true, this.notifications);
        }
    }
}

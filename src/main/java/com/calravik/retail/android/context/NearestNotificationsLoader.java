/*
 * Answers a location with a combined notification list. For geofence, beacon and external region
 * types in turn, it reads the ids the sent store marks active and fetches notifications for the
 * location from the data store. It then adds them through fillResults using the stored small icon
 * and accent color, and broadcasts the list on the nearest-notifications response action. The
 * completion key "BasicTriggerInformation" is marked from a finally block, so it is reported even
 * when a read, fetch or broadcast throws.
 */
package com.calravik.retail.android.context;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.executor.LocationCallback2;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.model.RegionType;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.storage.RegionNotificationStore;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NearestNotificationsLoader implements LocationCallback2 {

    public final NotificationBroadcastHandler triggerManager;
    public final CallCompletion eventLog;

    public NearestNotificationsLoader(NotificationBroadcastHandler triggerManager, CallCompletion eventLog) {
        this.triggerManager = triggerManager;
        this.eventLog = eventLog;
    }

    @Override
    public void onLocation(Option<LocationWithAccuracy> locationOpt) {
        // Broadcast the geofence, beacon and external notifications nearest to the location

        try {
            // An empty location skips all store reads and fetches, but the listener still gets a
            // reply on the same response action.
            if (locationOpt.isEmpty()) {
                // No location, broadcast an empty list
                triggerManager.broadcastList(new ArrayList<>(), "com.calravik.internal.list_nearest_notifications_response");
            } else {
                // Missing settings fall back to 0 for both values, and the same pair is applied to
                // all three region types.
                final int smallIcon = (Integer) ((SettingsStore) triggerManager.notificationStore).getIntSetting("PLOT_SMALL_ICON").orElse(0);
                final int accentColor = (Integer) ((SettingsStore) triggerManager.notificationStore).getIntSetting("PLOT_ACCENT_COLOR").orElse(0);
                // Each region type reads its own active-id set and gets a fresh PlotUtils loader
                // bound to the same completion log.
                final Set<String> activeGeofenceIds = ((RegionNotificationStore) triggerManager.sentStore).getActiveNotificationIds(RegionType.GEOFENCE);
                final List<Notification2> finalResultGeofence = triggerManager.dataStore.fetchNotifications(locationOpt.get(), 100, true, RegionType.GEOFENCE, activeGeofenceIds, PlotUtils.createNotificationsLoader(triggerManager.context, this.eventLog));
                final Set<String> activeBeaconIds = ((RegionNotificationStore) triggerManager.sentStore).getActiveNotificationIds(RegionType.BEACON);
                final List<Notification2> finalResultBeacon = triggerManager.dataStore.fetchNotifications(locationOpt.get(), 100, true, RegionType.BEACON, activeBeaconIds, PlotUtils.createNotificationsLoader(triggerManager.context, this.eventLog));
                final Set<String> activeExternalIds = ((RegionNotificationStore) triggerManager.sentStore).getActiveNotificationIds(RegionType.EXTERNAL);
                final List<Notification2> finalResultExternal = triggerManager.dataStore.fetchNotifications(locationOpt.get(), 100, true, RegionType.EXTERNAL, activeExternalIds, PlotUtils.createNotificationsLoader(triggerManager.context, this.eventLog));
                // The capacity is the sum of the three fetched sizes, so the list need not grow if
                // every fetched notification is added; entries go in geofence, then beacon, then
                // external order.
                ArrayList resultList = new ArrayList<>(finalResultGeofence.size() + finalResultBeacon.size() + finalResultExternal.size());
                NotificationBroadcastHandler.fillResults(triggerManager, finalResultGeofence, resultList, smallIcon, accentColor);
                NotificationBroadcastHandler.fillResults(triggerManager, finalResultBeacon, resultList, smallIcon, accentColor);
                NotificationBroadcastHandler.fillResults(triggerManager, finalResultExternal, resultList, smallIcon, accentColor);
                triggerManager.broadcastList(resultList, "com.calravik.internal.list_nearest_notifications_response");
            }
        } finally {
            eventLog.onComplete("BasicTriggerInformation");
        }
    }
}

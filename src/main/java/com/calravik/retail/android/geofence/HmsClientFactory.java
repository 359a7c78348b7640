/*
 * Supplies the HMS-based location components to the SDK, building each one on first request and
 * returning the same instance afterwards. Every component that awaits platform tasks uses the one
 * TaskAwaiter created in the constructor. Most components also share the context, log source,
 * permission provider and notification store. getTriggers forces creation of the six components
 * that handle intents and returns them as one list.
 */
package com.calravik.retail.android.geofence;

import android.content.Context;

import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.executor.LocationCalculator;
import com.calravik.retail.android.executor.LocationComponents;
import com.calravik.retail.android.executor.LocationController;
import com.calravik.retail.android.executor.LocationRequester;
import com.calravik.retail.android.executor.LocationResultHandler;
import com.calravik.retail.android.executor.LocationStateListener;
import com.calravik.retail.android.executor.LocationTrigger;
import com.calravik.retail.android.executor.PermissionObserver;
import com.calravik.retail.android.executor.RegionMonitor;
import com.calravik.retail.android.monitoring.EventHandler;
import com.calravik.retail.android.monitoring.PerformanceMetrics;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.storage.DatabaseHelper;
import com.calravik.retail.android.internal.util.PermissionProvider;

import java.util.Arrays;
import java.util.Collection;

public class HmsClientFactory implements LocationComponents {

    public HmsLocationDao locationDao;
    public final TaskAwaiter taskAwaiter;
    public final BroadcastMarker broadcastMarker;
    public final Clock clock;
    public final LocationCalculator locationCalculator;

    public PermissionProvider permissionProvider;
    public final NotificationStore notificationStore;
    public final Context context;
    public final LogSource logSource;
    public final int requestCode;
    public GeofenceClient geofenceClient;
    public BeaconMonitor beaconMonitor;
    /**
     * Holds the HuaweiSlcTrigger built by createTrigger.
     */
    public HuaweiSlcTrigger geofenceClientFactory;
    public AndroidXWorkScheduler deviceStateClient;
    /**
     * Holds the ActivityDetectionService built by getPermission.
     */
    public ActivityDetectionService beaconClient;
    public LocationAvailabilityClient availabilityClient;
    public HmsTokenSync appStateClient;
    public final PerformanceMetrics metrics;

    public HmsClientFactory(Context context,
                            BroadcastMarker broadcastMarker,
                            LogSource logSource,
                            Clock clock,
                            LocationCalculator locationCalculator,
                            PerformanceMetrics metrics,
                            PermissionProvider permissionProvider,
                            NotificationStore notificationStore,
                            int requestCode) {
        this.context = context;
        this.metrics = metrics;
        // One awaiter for all clients, built from the same context and broadcast marker the
        // factory keeps.
        this.taskAwaiter = new TaskAwaiter(context, broadcastMarker);
        this.broadcastMarker = broadcastMarker;
        this.logSource = logSource;
        this.clock = clock;
        this.locationCalculator = locationCalculator;
        this.permissionProvider = permissionProvider;
        this.notificationStore = notificationStore;
        this.requestCode = requestCode;
    }

    @Override
    public LocationStateListener wrapListener(DatabaseHelper databaseHelper) {

        // databaseHelper is not used here; the same GeofenceClient is returned for any helper.
        if (geofenceClient == null) {
            geofenceClient = new GeofenceClient(context, logSource, taskAwaiter, permissionProvider, notificationStore);
        }
        return geofenceClient;
    }

    @Override
    public Option<Integer> getMaxCount() {
        // A fixed value, wrapped in a new Option on each call.
        return new SomeOption<>(40003301);
    }

    @Override
    public Option<RegionMonitor> getRegionMonitor() {

        // Cached so that the monitor returned by getTriggers, which handles trigger intents, is
        // the one whose registering and pendingCallback state startRanging sets.
        if (beaconMonitor == null) {
            beaconMonitor = new BeaconMonitor(context, taskAwaiter, broadcastMarker, permissionProvider, requestCode, notificationStore);
        }

        return new SomeOption<>(beaconMonitor);
    }


    @Override
    public LocationController getController() {
        if (deviceStateClient == null) {
            deviceStateClient = new AndroidXWorkScheduler(context, logSource, notificationStore, taskAwaiter);
        }

        return deviceStateClient;
    }

    @Override
    public PermissionObserver getPermissionObserver() {

        // Needs only the context and permission provider, not the awaiter.
        if (availabilityClient == null) {
            availabilityClient = new LocationAvailabilityClient(context, permissionProvider);
        }

        return availabilityClient;
    }

    @Override
    public Option<LocationResultHandler> getSource() {


        if (appStateClient == null) {
            appStateClient = new HmsTokenSync(context, logSource);
        }
        return new SomeOption<>(appStateClient);
    }

    @Override
    public LocationRequester getTracker() {


        // The tracker gets the metrics object so it can start a trace for each location request.
        if (locationDao == null) {
            locationDao = new HmsLocationDao(context, permissionProvider, logSource,
                    taskAwaiter, broadcastMarker, locationCalculator, metrics);
        }
        return locationDao;
    }

    @Override
    public LocationTrigger createTrigger(DatabaseHelper databaseHelper) {


        // Only the databaseHelper of the first call is kept; later calls return the existing
        // trigger even when given a different helper.
        if (geofenceClientFactory == null) {
            geofenceClientFactory = new HuaweiSlcTrigger(context, logSource, locationCalculator, clock,
                    permissionProvider, databaseHelper, notificationStore);
        }
        return geofenceClientFactory;
    }

    @Override
    public EventHandler getPermission() {
        if (beaconClient == null) {
            beaconClient = new ActivityDetectionService(context, logSource, notificationStore, permissionProvider, taskAwaiter);
        }
        return beaconClient;
    }

    @Override
    public Collection<IntentHandler> getTriggers(DatabaseHelper databaseHelper) {
        // These calls fill any null fields; the list below reads the fields directly, so skipping
        // one would put null in the result for a component not yet requested.
        getSource();
        getRegionMonitor();
        createTrigger(databaseHelper);
        getController();
        wrapListener(databaseHelper);
        getPermission();
        // The tracker and the permission observer are not in this list; Arrays.asList returns a
        // fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(new IntentHandler[]{
                appStateClient,
                beaconMonitor,
                geofenceClientFactory,
                deviceStateClient,
                geofenceClient,
                beaconClient});
    }


}

/*
 * A factory for location and monitoring components that creates each one on first request and
 * caches it in a field, so later calls return the same instance. Every component here built with a
 * task runner receives the single GoogleTaskRunner created in the constructor. wrapListener puts
 * the Google and Awareness geofence monitors behind one MonitoringDispatcher. getTriggers calls
 * every creating getter first, so the handler list it returns is built from filled fields.
 */
package com.calravik.retail.android.monitoring;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.core2.LogSource;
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
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.storage.DatabaseHelper;

import java.util.Arrays;
import java.util.Collection;

public class MonitoringComponents implements LocationComponents {
    public final NotificationStore scheduler;
    public final BroadcastMarker eventMonitor;
    public final GoogleTaskRunner store;
    /**
     * This null check also guards creating both geofence monitors, which exist only together with
     * the dispatcher.
     */
    public LocationStateListener monitorService;
    public GoogleGeofenceMonitor geofenceUpdater;
    public AwarenessGeofenceMonitor geofenceRegistrar;
    public BeaconMonitoringService beaconMonitorService;
    public PermissionProvider permissionSource;
    public final LogSource database;
    public final Clock repository;
    public final Context context;
    public ActivityDetectionService notificationRegistrar;
    public AndroidXWorkScheduler beaconScanner;
    public GoogleSlcTrigger geofenceMonitor;
    public GcmTopicManager presenceSource;
    public GoogleLocationDao sessionMonitor;
    public final LocationCalculator notifier;
    public final PerformanceMetrics listener;
    /**
     * Passed only to BeaconMonitoringService, which uses it when queuing its batch notifier.
     */
    public final int priority;
    public DeviceLocationAvailabilityClient locationMonitor;

    public MonitoringComponents(Context context,
                                BroadcastMarker eventMonitor,
                                LogSource database,
                                Clock repository,
                                LocationCalculator notifier,
                                PerformanceMetrics listener,
                                PermissionProvider permissionSource,
                                NotificationStore scheduler,
                                int priority) {
        this.context = context;
        this.listener = listener;
        // One runner per components instance, built on the same eventMonitor that is stored below.
        this.store = new GoogleTaskRunner(context, eventMonitor);
        this.eventMonitor = eventMonitor;
        this.database = database;
        this.repository = repository;
        this.notifier = notifier;
        this.permissionSource = permissionSource;
        this.scheduler = scheduler;
        this.priority = priority;
    }

    @Override
    public LocationStateListener wrapListener(DatabaseHelper openHelper) {
        if (monitorService == null) {
            geofenceUpdater = new GoogleGeofenceMonitor(context, database, store, permissionSource, scheduler);
            geofenceRegistrar = new AwarenessGeofenceMonitor(context, database, store, permissionSource, scheduler);
            monitorService = new MonitoringDispatcher(geofenceUpdater, geofenceRegistrar, database);
        }
        return monitorService;
    }

    @Override
    public Option<Integer> getMaxCount() {
        // Wraps the Play services client library version code constant.
        return new SomeOption<>(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    @Override
    public Option<RegionMonitor> getRegionMonitor() {
        if (beaconMonitorService == null) {
            // Shares the runner, event monitor and notification store with the other components,
            // so its subscriptions and batch notifier run through them.
            beaconMonitorService = new BeaconMonitoringService(context, store, eventMonitor, permissionSource, priority, scheduler);
        }
        return new SomeOption<>((RegionMonitor) beaconMonitorService);
    }

    @Override
    public LocationController getController() {
        if (beaconScanner == null) {
            beaconScanner = new AndroidXWorkScheduler(context, database, scheduler, store);
        }
        return beaconScanner;
    }

    @Override
    public PermissionObserver getPermissionObserver() {
        if (locationMonitor == null) {
            locationMonitor = new DeviceLocationAvailabilityClient(context, store, permissionSource);
        }
        return locationMonitor;
    }

    @Override
    public Option<LocationResultHandler> getSource() {
        if (presenceSource == null) {
            presenceSource = new GcmTopicManager(context, database);
        }
        return new SomeOption<LocationResultHandler>(presenceSource);
    }

    @Override
    public LocationRequester getTracker() {
        if (sessionMonitor == null) {
            sessionMonitor = new GoogleLocationDao(eventMonitor, store, notifier, permissionSource, database, context, listener);
        }
        return sessionMonitor;
    }

    @Override
    public LocationTrigger createTrigger(DatabaseHelper openHelper) {
        if (geofenceMonitor == null) {
            geofenceMonitor = new GoogleSlcTrigger(context, database, notifier, store, repository, permissionSource, openHelper, scheduler);
        }
        return geofenceMonitor;
    }

    /**
     * The getters are called only for their side effect of filling the fields. The returned
     * fixed-size list holds seven handlers and contains the two geofence monitors but not the
     * dispatcher.
     */
    @Override public Collection<IntentHandler> getTriggers(DatabaseHelper openHelper) {
        getSource();
        getRegionMonitor();
        createTrigger(openHelper);
        getController();
        wrapListener(openHelper);
        getPermission();
        return Arrays.asList(
                (IntentHandler) presenceSource,
                beaconMonitorService,
                geofenceMonitor,
                beaconScanner,
                geofenceRegistrar,
                geofenceUpdater,
                notificationRegistrar
        );
    }

    /**
     * Returns the ActivityDetectionService, which getTriggers also lists as a handler.
     */
    @Override public EventHandler getPermission() {
        if (notificationRegistrar == null) {
            notificationRegistrar = new ActivityDetectionService(context, database, scheduler, store, permissionSource);
        }
        return notificationRegistrar;
    }
}

/*
 * Bundles the context, clock, schedulers, calculator and other collaborators used for location,
 * along with the background flag, update interval and maximum age. The two availability checks
 * decide whether Google Play services or Huawei Mobile Services can be used. Each first probes by
 * reflection for the library classes it relies on, returning false if any is absent, and only then
 * queries that vendor's availability API. This way the availability call is reached only when
 * every probed class loads.
 */
package com.calravik.retail.android.executor;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.calravik.retail.android.context.NotificationObserver;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.device.AlarmScheduler;
import com.calravik.retail.android.device.AppContext;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.monitoring.PerformanceMetrics;

public final class LocationSetup {
    public final Context context;
    public final Clock locationSource;
    public final AlarmScheduler locationSettings;
    public final AppContext geofenceSource;
    public final LogSource settings;
    public final BroadcastMarker permissionObserver;
    public final LocationCalculator calculator;
    public final NotificationObserver scheduler;
    public final PermissionProvider logger;
    public final NotificationStore jobQueue;
    public final PerformanceMetrics executor;
    public final boolean backgroundEnabled;
    public final int updateIntervalMs;
    public final int maxAgeMs;

    public LocationSetup(Context context, Clock locationSource, AlarmScheduler locationSettings, AppContext geofenceSource, LogSource settings, BroadcastMarker permissionObserver, LocationCalculator calculator, NotificationObserver scheduler, PermissionProvider logger, PerformanceMetrics executor, NotificationStore jobQueue, boolean backgroundEnabled, int updateIntervalMs, int maxAgeMs) {
        this.executor = executor;
        // Ten collaborators pass through checkNotNull before any field but executor is stored.
        // executor is assigned above without that check.
        PlotUtils.checkNotNull(context);
        PlotUtils.checkNotNull(locationSource);
        PlotUtils.checkNotNull(locationSettings);
        PlotUtils.checkNotNull(geofenceSource);
        PlotUtils.checkNotNull(settings);
        PlotUtils.checkNotNull(permissionObserver);
        PlotUtils.checkNotNull(calculator);
        PlotUtils.checkNotNull(scheduler);
        PlotUtils.checkNotNull(logger);
        PlotUtils.checkNotNull(jobQueue);
        this.context = context;
        this.locationSource = locationSource;
        this.locationSettings = locationSettings;
        this.geofenceSource = geofenceSource;
        this.settings = settings;
        this.permissionObserver = permissionObserver;
        this.calculator = calculator;
        this.scheduler = scheduler;
        this.logger = logger;
        this.jobQueue = jobQueue;
        // The background flag, update interval and maximum age are plain values and are stored
        // without checks.
        this.backgroundEnabled = backgroundEnabled;
        this.updateIntervalMs = updateIntervalMs;
        this.maxAgeMs = maxAgeMs;
    }

    public final boolean isGoogleServicesAvailable() {
        try {
            // Every listed class must load, covering WorkManager and the location, nearby and
            // awareness APIs. A single ClassNotFoundException makes the whole check false.
            Class.forName("androidx.work.WorkManager");
            Class.forName("com.google.android.gms.common.api.GoogleApiClient");
            Class.forName("com.google.android.gms.location.LocationServices");
            Class.forName("com.google.android.gms.nearby.Nearby");
            Class.forName("com.google.android.gms.awareness.FenceClient");
        } catch (ClassNotFoundException e) {
            return false;
        }

        // Success, a required service update and an update in progress all count, so a device
        // whose services only need updating is still treated as available.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.context);
        return resultCode == ConnectionResult.SUCCESS
                || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || resultCode == ConnectionResult.SERVICE_UPDATING;
    }

    public final boolean isHuaweiServicesAvailable() {
        try {
            // The same classpath probe, for WorkManager and the Huawei location and nearby
            // libraries.
            Class.forName("androidx.work.WorkManager");
            Class.forName("com.huawei.hms.location.LocationServices");
            Class.forName("com.huawei.hms.nearby.Nearby");
        } catch (ClassNotFoundException e) {
            return false;
        }
        // Exactly three result codes count as available; any other code returns false.
        int resultCode = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this.context);
        return resultCode == 0
                || resultCode == 2
                || resultCode == 9004;
    }
}

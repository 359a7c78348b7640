/*
 * Answers permission queries and one-off location requests through the platform LocationManager.
 * observePermission maps fine and background permission, plus network and GPS provider state, to
 * DISABLED, WHEN_IN_USE or ALWAYS. requestLocation seeds a LocationWaiter with the last known
 * network and GPS fixes. It then registers a LocationUpdateListener for live network and passive
 * updates, and also for a synthetic fix in test mode. Each fix the listener receives is wrapped in
 * a LocationDeliveryTask and queued on the task executor, which adds it to the waiter. The waiter
 * gets a task that unregisters the listener, and it is delivered at once when no update source
 * could be started.
 */
package com.calravik.retail.android.a.scheduling;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.calravik.retail.android.context.DatabaseThreadRunner;
import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.executor.LocationCallback2;
import com.calravik.retail.android.executor.LocationCalculator;
import com.calravik.retail.android.executor.LocationPermission;
import com.calravik.retail.android.executor.LocationRequester;
import com.calravik.retail.android.executor.PermissionObserver;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;

import java.util.Arrays;
import java.util.List;

public final class FallbackLocationDao implements PermissionObserver, LocationRequester {

    public final LocationManager locationManager;
    public final Clock clock;
    public final Context context;
    public final LocationCalculator contextHolder;
    public final BroadcastMarker taskExecutor;
    public final PermissionProvider permissionChecker;
    /**
     * When true, every permitted request also queues a fixed synthetic fix, so the flow runs even
     * with no provider enabled.
     */
    public final boolean testMode;
    /**
     * Turned into milliseconds for each LocationWaiter, e.g. 30 becomes 30,000; the product is an
     * int, so values must stay below 2,147,484 to give a positive result.
     */
    public final int intervalSeconds;

    public FallbackLocationDao(LocationManager locationManager,
                               Clock clock,
                               Context context,
                               LocationCalculator contextHolder,
                               BroadcastMarker taskExecutor,
                               PermissionProvider permissionChecker,
                               boolean testMode,
                               int intervalSeconds) {
        this.locationManager = locationManager;
        this.clock = clock;
        this.context = context;
        this.contextHolder = contextHolder;
        this.taskExecutor = taskExecutor;
        this.permissionChecker = permissionChecker;
        this.testMode = testMode;
        this.intervalSeconds = intervalSeconds;
    }

    @Override
    public void observePermission(ValueCallback<LocationPermission> result) {
        // DISABLED stays the answer when fine permission is missing, when background permission is
        // granted but neither network nor GPS is enabled, or when any check throws.
        LocationPermission locationPermission = LocationPermission.DISABLED;

        try {
            // Fine permission without background permission gives WHEN_IN_USE whatever the
            // provider state; ALWAYS needs both permissions and at least one of network or GPS
            // enabled.
            if (permissionChecker.hasFineLocationPermission()) {
                if (!permissionChecker.hasBackgroundLocationPermission()) {
                    locationPermission = LocationPermission.WHEN_IN_USE;
                } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationPermission = LocationPermission.ALWAYS;
                }
            }
        } catch (Exception e) {
            PlotLog.logError(context, "FallbackLocationDao", "Failed to determine whether state is enabled", e);
        }

        // Reached on every path, including after a caught exception, so the callback always gets
        // exactly one answer.
        result.accept(locationPermission);
    }

    @Override
    public void requestLocation(LocationCallback2 callback, Option<PlotContext> contextOption) {
        // Without fine permission nothing is registered and the callback receives an empty option
        // straight away.
        if (permissionChecker.hasFineLocationPermission()) {
            final LocationUpdateListener listener = new LocationUpdateListener();

            // Handed to the waiter as its cleanup step; a failure in removeUpdates is logged
            // rather than thrown.
            Runnable removeTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.outer.locationManager.removeUpdates(listener);
                    } catch (Exception e) {
                        PlotLog.logError(listener.outer.context, "FallbackLocationDao", "Failed to stop monitoring for locations", e);
                    }
                }
            };

            LocationCallback2.LocationWaiter locationWaiter = new LocationCallback2.LocationWaiter(contextHolder, taskExecutor, callback, removeTask, intervalSeconds * 1000);
            List<String> providers = locationManager.getProviders(true);
            providers.size();
            // getProviders(true) lists only enabled providers, so a disabled or absent provider
            // adds null instead of a cached fix.
            Location gpsLocation = providers.contains("gps") ? locationManager.getLastKnownLocation("gps") : null;
            Location networkLocation = providers.contains("network") ? locationManager.getLastKnownLocation("network") : null;
            locationWaiter.addLocations(Arrays.asList(networkLocation, gpsLocation));
            // When the waiter no longer holds a callback after the cached fixes, no listener is
            // registered and the method does nothing more.
            if (locationWaiter.callback != null) {
                // Must be set before any update is requested, because LocationDeliveryTask reads
                // this field when a fix arrives.
                listener.callback = locationWaiter;
                boolean locationUpdateAdded = false;

                try {
                    // Only counts as started when every request succeeded.
                    boolean requested = false;
                    if (listener.outer.locationManager.isProviderEnabled("network")) {
                        // A minimum time of 0 and distance of 0 ask the provider for every update
                        // it produces.
                        listener.outer.locationManager.requestLocationUpdates("network", 0L, 0.0F, listener);
                        requested = true;
                    }

                    if (listener.outer.locationManager.isProviderEnabled("passive")) {
                        listener.outer.locationManager.requestLocationUpdates("passive", 0L, 0.0F, listener);
                        requested = true;
                    }

                    // The synthetic fix is queued even when neither provider is enabled.
                    if (listener.outer.testMode) {
                        listener.sendTestLocation();
                        requested = true;
                    }
                    locationUpdateAdded = requested;
                } catch (Exception ignored) { }

                // Delivers straight away with whatever the waiter holds when no source started or
                // a request threw, e.g. both providers disabled outside test mode.
                if (!locationUpdateAdded) {
                    locationWaiter.deliver();
                }
            }
        } else {
            PlotLog.logDebug(context, contextOption, "FallbackLocationDao", "No permission granted for using location services.");
            callback.onLocation(EmptyOption.empty());
        }
    }

    /**
     * Receives platform location callbacks and forwards only fixes; status and provider enable or
     * disable events are ignored.
     */
    public class LocationUpdateListener implements LocationListener {

        public final FallbackLocationDao outer = FallbackLocationDao.this;
        /**
         * Stays null until requestLocation assigns it; a delivery task finding it null drops its
         * fix.
         */
        public LocationCallback2.LocationWaiter callback;

        @Override
        public void onLocationChanged(Location location) {
            // The executor is cast to DatabaseThreadRunner, so the injected BroadcastMarker must
            // be of that type or a ClassCastException follows.
            BroadcastMarker executor = taskExecutor;
            // The fix is not added here; the queued task adds it to the waiter when the executor
            // runs it.
            LocationDeliveryTask deliveryTask = new LocationDeliveryTask(this, location);
            ((DatabaseThreadRunner) executor).enqueue(deliveryTask);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        /**
         * Builds a fix with 200 m accuracy stamped with the clock's current UTC time and queues it
         * exactly as a real update would be.
         */
        public final void sendTestLocation() {
            Location testLocation = new Location("test");
            testLocation.setAccuracy(200F);
            testLocation.setTime(clock.utcCalendar().getTimeInMillis());
            testLocation.setLatitude(52.344032287597656D);
            testLocation.setLongitude(4.916769981384277D);
            BroadcastMarker executor = taskExecutor;
            LocationDeliveryTask deliveryTask = new LocationDeliveryTask(this, testLocation);
            ((DatabaseThreadRunner) executor).enqueue(deliveryTask);
        }
    }
}

/*
 * Answers one-off location requests through the platform's fused location provider.
 * requestLocation first handles missing permission and the debug test location. It then builds a
 * LocationRequest and a LocationRequestCallback, whose LocationWaiter collects fixes and is given
 * the task that stops updates. A settings check runs next. LocationSettingsListener then asks for
 * the last location and for updates, and LastLocationCallback and RegisterLocationCallback handle
 * those results, reaching back through the callback's outer field.
 */
package com.calravik.retail.android.geofence;

import android.content.Context;

import com.google.firebase.perf.FirebasePerformance;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationCallback;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.location.LocationSettingsRequest;
import com.huawei.hms.location.LocationSettingsResponse;
import com.huawei.hms.location.SettingsClient;
import com.calravik.retail.android.context.Cancellable;
import com.calravik.retail.android.context.DatabaseThreadRunner;
import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.executor.LocationCalculator;
import com.calravik.retail.android.executor.LocationCallback2;
import com.calravik.retail.android.executor.LocationRequester;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.monitoring.PerformanceMetrics;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.internal.util.PermissionHelper;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;

public class HmsLocationDao implements LocationRequester {
    
    public final Context context;
    public final PermissionProvider logger;
    public final LogSource appConfig;
    public final TaskAwaiter locationHandler;
    public final BroadcastMarker config;


    public final LocationCalculator locationSettings;
    public final PerformanceMetrics locationStore;


    public HmsLocationDao(Context context,
                          PermissionProvider logger,
                          LogSource appConfig,
                          TaskAwaiter locationHandler,
                          BroadcastMarker config,
                          LocationCalculator locationSettings,
                          PerformanceMetrics locationStore) {

        this.context = context;
        this.logger = logger;
        this.appConfig = appConfig;
        getSettingsClient();
        this.config = config;
        this.locationHandler = locationHandler;
        this.locationSettings = locationSettings;
        this.locationStore = locationStore;
        getFusedLocationClient();
    }

    public final FusedLocationProviderClient getFusedLocationClient() {
        return LocationServices.getFusedLocationProviderClient(context);
    }

    @SuppressWarnings("MissingPermission")
    @Override
    public void requestLocation(LocationCallback2 callback, Option<PlotContext> plotContext) {


        // Without fine location permission the caller gets an empty result at once and no platform
        // call is made.
        if (!((PermissionHelper) logger).hasFineLocationPermission()) {
            callback.onLocation(EmptyOption.empty());
            return;
        }

        Option<LocationWithAccuracy> testLocation = ((SettingsStore) appConfig).getTestLocation();
        // A configured test location is used only when PLOT_DEBUG_ENABLED is present and true;
        // otherwise a warning is logged and a real fix is requested.
        if (!testLocation.isEmpty()) {
            Option<Boolean> debugEnabled = ((SettingsStore) appConfig).getBooleanSetting("PLOT_DEBUG_ENABLED");
            if (!debugEnabled.isEmpty() && debugEnabled.get()) {
                callback.onLocation(testLocation);
                return;
            }
            PlotLog.logWarning(context, "HmsLocationDao",
                    "Ignoring test location. Debug flag not set in plotconfig.json.");
        }

        LocationRequest request = LocationRequest.create();
        // A fastest interval of 0 and an interval of 100 ms ask for fixes as often as the provider
        // gives them; a max wait of 2500 ms limits how long fixes may be batched before delivery.
        request.setFastestInterval(0);
        request.setInterval(100);

        final int priority;
        // A missing PLOT_EMULATOR_TESTING setting counts as false and gives balanced power
        // accuracy; only an explicit true selects high accuracy.
        boolean isEmulator = (Boolean) ((SettingsStore) appConfig).getBooleanSetting("PLOT_EMULATOR_TESTING").orElse(Boolean.FALSE);
        if (isEmulator) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
            PlotLog.logDebug(context, plotContext, "HmsLocationDao", "Running on emulator so using high accuracy location");
        } else {
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }

        request.setPriority(priority);
        request.setMaxWaitTime(2500);


        LocationRequestCallback requestCallback = new LocationRequestCallback(request, callback);

        // outer is this dao, so these are this dao's own metrics.
        PerformanceMetrics metrics = requestCallback.outer.locationStore;
        try {
            // The trace is stored on the shared metrics object; any exception while creating or
            // starting it is swallowed, and the request goes ahead without a trace.
            if (metrics.enabled) {
                metrics.syncTrace = FirebasePerformance.getInstance().newTrace("get_location_trace");
                metrics.syncTrace.start();
            }
        } catch (Exception e) {
            e.getMessage();
        }

        // Both result handlers get the same request callback, so the last location and live fixes
        // feed one LocationWaiter.
        ValueCallback<Task<android.location.Location>> lastLocationCallback = new LastLocationCallback(requestCallback);
        ValueCallback<Task<Void>> registerCallback = new RegisterLocationCallback(requestCallback);

        // This local shadows the field but, through outer, is the same object.
        Context context = requestCallback.outer.context;
        LocationRequest locationRequest = requestCallback.request;
        LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder();
        settingsBuilder.addLocationRequest(locationRequest);
        LocationSettingsRequest settingsRequest = settingsBuilder.build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
        // Settings are checked first; the listener continues when the check completes, whether it
        // passed or failed.
        Task<LocationSettingsResponse> locationSettingsResponseTask = settingsClient.checkLocationSettings(settingsRequest);
        locationSettingsResponseTask.addOnCompleteListener(new LocationSettingsListener(requestCallback, lastLocationCallback, registerCallback));


    }


    public final SettingsClient getSettingsClient() {
        return LocationServices.getSettingsClient(context);
    }

    /**
     * Receives live fixes for one request and owns the waiter they feed.
     */
    public class LocationRequestCallback extends LocationCallback {
        public final LocationRequest request;
        public final LocationCallback2.LocationWaiter callback;
        // The enclosing dao, read by the task callbacks outside this class
        public final HmsLocationDao outer = HmsLocationDao.this;

        public LocationRequestCallback(LocationRequest request, LocationCallback2 action) {

            // removeUpdatesTask is set by a field initializer, so it already has a value when the
            // constructor body runs and can be handed to the waiter here.
            this.callback = new LocationCallback2.LocationWaiter(locationSettings, config, action,
                    removeUpdatesTask, 10000);
            this.request = request;
        }

        /** Fresh fixes reach the waiter on the executor thread, as the last location does. */
        @Override
        public void onLocationResult(final LocationResult locationResult) {
            ((DatabaseThreadRunner) config).enqueue(new Cancellable() {
                @Override
                public void cancel() {
                    callback.addLocations(locationResult.getLocations());
                }
            });
        }

        /**
         * Unregisters this callback from the fused provider; a failure is only logged, and nothing
         * else waits on the task.
         */
        public final Runnable removeUpdatesTask = new Runnable() {
            @Override
            public void run() {
                Task<Void> task = LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(LocationRequestCallback.this);
                task.addOnCompleteListener(new OnCompleteListener<Void>() {

                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!task.isSuccessful()) {
                            PlotLog.logWarning(context, "HmsLocationDao",
                                    "Failed to stop location update request: %s", task.getException());
                        }
                    }
                });
            }
        };

    }
    
}

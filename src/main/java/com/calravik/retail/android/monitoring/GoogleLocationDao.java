/*
 * Answers a location request in one of three ways. Without fine location permission it returns an
 * empty result. With a stored test location and PLOT_DEBUG_ENABLED set it returns the test
 * location. Otherwise it asks the fused location provider. Both the last known location and a
 * stream of updates are requested through the task runner, and all locations reach one
 * LocationWaiter, which gets the caller's callback, the location sink and a runnable that
 * unregisters the updates. Location results are moved onto the executor before they are added, and
 * an optional Firebase Performance trace is started before the requests and stopped when updates
 * arrive.
 */
package com.calravik.retail.android.monitoring;

import com.calravik.retail.android.context.DatabaseThreadRunner;
import com.calravik.retail.android.storage.SettingsStore;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.firebase.perf.FirebasePerformance;
import com.calravik.retail.android.context.Cancellable;
import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.executor.LocationCalculator;
import com.calravik.retail.android.executor.LocationCallback2;
import com.calravik.retail.android.executor.LocationRequester;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.TaskAction;
import com.calravik.retail.android.internal.util.ValueCallback;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;

/**
 * Requests the device location from the {@link FusedLocationProviderClient}, using both the last known
 * location and fresh location updates.
 */
public class GoogleLocationDao implements LocationRequester {

  public BroadcastMarker executor;

  public GoogleTaskRunner taskRunner;

  public LocationCalculator locationSink;

  public PermissionProvider settings;

  public LogSource plotConfig;
  public Context context;

  /**
   * Holds the enabled flag and the current trace; a trace is started on each request and stopped
   * in onLocationResult.
   */
  public final PerformanceMetrics performanceTrace;

  public GoogleLocationDao(BroadcastMarker executor, GoogleTaskRunner taskRunner, LocationCalculator locationSink,
                           PermissionProvider settings, LogSource plotConfig, Context context, PerformanceMetrics performanceTrace) {
    this.executor = executor;
    this.taskRunner = taskRunner;
    this.locationSink = locationSink;
    this.settings = settings;
    this.plotConfig = plotConfig;
    this.context = context;
    this.performanceTrace = performanceTrace;
  }

  @Override
  public void requestLocation(final LocationCallback2 callback2,
                              final Option<PlotContext> plotContext) {

    if (!settings.hasFineLocationPermission()) {
      callback2.onLocation(EmptyOption.<LocationWithAccuracy>empty());
      return;
    }

    Option<LocationWithAccuracy> testLocation = ((SettingsStore) plotConfig).getTestLocation();
    // A test location without the debug flag is ignored with a warning, and the real provider is
    // queried.
    if (!testLocation.isEmpty()) {
      Option<Boolean> testEnabled = ((SettingsStore) plotConfig).getBooleanSetting("PLOT_DEBUG_ENABLED");
      boolean debugEnabled = !testEnabled.isEmpty() && testEnabled.get();
      if (debugEnabled) {
        callback2.onLocation(testLocation);
        return;
      } else {
        PlotLog.logWarning(this.context, "GoogleLocationDao", "Ignoring test location. Debug flag not set in plotconfig.json.");
      }
    }

    // Asks for updates as fast as possible, every 100 ms with no minimum spacing, and lets the
    // provider batch them for at most 2500 ms.
    LocationRequest request = LocationRequest.create();
    request.setFastestInterval(0);
    request.setInterval(100);
    int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    // Balanced power accuracy is the default; only PLOT_EMULATOR_TESTING set to true raises it to
    // high accuracy, and a missing setting counts as false.
    boolean emulatorTesting = ((SettingsStore) plotConfig).getBooleanSetting("PLOT_EMULATOR_TESTING").orElse(false);
    if (emulatorTesting) {
      priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
      PlotLog.logDebug(this.context, plotContext, "GoogleLocationDao", "Running on emulator so using high accuracy location");
    }
    request.setPriority(priority);
    request.setMaxWaitTime(2500);

    final LocationUpdateCallback locationCallback = new LocationUpdateCallback(request, callback2);

    try {
      if (performanceTrace.enabled) {
        performanceTrace.syncTrace = FirebasePerformance.getInstance().newTrace("get_location_trace");
        performanceTrace.syncTrace.start();
      }
    } catch (Exception e) {
      e.getMessage();
    }
    // The last known location is requested first, then live updates; both tasks feed the same
    // LocationUpdateCallback, so its waiter collects results from either source.
    taskRunner.runTask(LocationServices.getFusedLocationProviderClient(context), new LastLocationFetcher(locationCallback),
            new LastLocationCallback(locationCallback));

    taskRunner.runTask(LocationServices.getFusedLocationProviderClient(context),
            new LocationUpdatesRequester(locationCallback),
            new LocationRegistrationCallback(locationCallback));
  }

  /**
   * Receives fused location updates and owns the LocationWaiter that gathers them for one request.
   */
  public class LocationUpdateCallback extends LocationCallback {
    public final LocationCallback2.LocationWaiter locationCache;
    public final LocationRequest request;
    // The enclosing dao, read by the task callbacks outside this class
    public final GoogleLocationDao outer = GoogleLocationDao.this;

    public LocationUpdateCallback(LocationRequest request,
                                  LocationCallback2 callback) {
      // Field initializers run before the constructor body, so removeUpdatesRunnable is already
      // set when it is passed to the waiter here.
      this.locationCache = new LocationCallback2.LocationWaiter(
          locationSink,
          executor,
          callback,
          removeUpdatesRunnable,
          10000);
      this.request = request;
    }

    /**
     * Lets callbacks in other classes, such as LastLocationCallback, reach the dao's context.
     */
    GoogleLocationDao getLocationDao() {
      return GoogleLocationDao.this;
    }

    /**
     * Delivery is handed to the executor: the batch of locations is added in the cancel() body of
     * the Cancellable, and the performance trace is stopped there if it is enabled.
     */
    @Override
    public void onLocationResult(final LocationResult locationResult) {
      ((DatabaseThreadRunner) executor).enqueue(new Cancellable() {
        @Override
        public void cancel() {
          locationCache.addLocations(locationResult.getLocations());
          try {
            if (performanceTrace.enabled) {
              performanceTrace.syncTrace.stop();
            }
          } catch (Exception e) {
            e.getMessage();
          }
        }
      });
    }

    /**
     * Unregisters this callback from the fused client; the waiter gets this runnable so it can
     * stop the updates, and a failed removal is only logged.
     */
    public final Runnable removeUpdatesRunnable = new Runnable() {
      @Override
      public void run() {
        taskRunner.runTask(LocationServices.getFusedLocationProviderClient(context),
                new TaskAction() {
          @Override
          public Object requestUpdates(Object param) {
            return ((FusedLocationProviderClient) param).removeLocationUpdates(LocationUpdateCallback.this);
          }
        }, new ValueCallback() {
          @Override
          public void accept(Object param) {
            Task task = (Task) param;
            if (!task.isSuccessful()) {
              String msg = PlotUtils.safeToString(task.getException());
              PlotLog.logWarning(context, "GoogleLocationDao", "Failed to perform operation: %s", msg);
            }

          }
        });
      }
    };
  }

}

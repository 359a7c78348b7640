/*
 * Requests low-frequency Google Play fused location updates for significant movement and turns the
 * resulting broadcasts into SLC events. activate and deactivate each open a named step on the
 * CallCompletion. Each then hands GoogleTaskRunner three things: the fused client, an action that
 * issues the request or the removal, and a callback that logs failures and closes the step. Both
 * build their PendingIntent with createPendingIntent, whose equal intents let the removal target
 * what was registered. handle works like the HMS trigger: in debug mode a stored test location
 * sends the SLC notifications to the store; otherwise the best fix of a location result goes to
 * onSignificantMovement.
 */
package com.calravik.retail.android.monitoring;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PermissionHelper;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.TaskAction;
import com.calravik.retail.android.internal.util.ValueCallback;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.executor.LocationCalculator;
import com.calravik.retail.android.executor.LocationTrigger;
import com.calravik.retail.android.geofence2.GeofenceMatchService;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.storage.DatabaseHelper;
import com.calravik.retail.android.storage.SettingsStore;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class GoogleSlcTrigger extends LocationTrigger {

  /**
   * Builds a new PendingIntent on each call. The action, target and request code 0 are identical
   * every time, so Android resolves these calls to the same PendingIntent, and removal matches
   * registration.
   */
  public static PendingIntent createPendingIntent(@NonNull GoogleSlcTrigger service) {
    Intent intent =
        new Intent("com.calravik.google-slc", null, service.context, PlotBroadcastHandler.class);
    return PendingIntent.getBroadcast(service.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private static final String TAG = "GoogleSlcTrigger";

  public final LocationCalculator calculator;
  /**
   * Receives the client, the action and the callback; the action's returned task reaches the
   * callback.
   */
  public final GoogleTaskRunner taskRunner;
  public final Clock clock;
  public long lastRegistration;

  public final PermissionProvider permissions;
  public final DatabaseHelper database;
  public final NotificationStore dispatcher;
  public final LogSource plotContext;

  public GoogleSlcTrigger(
      @NonNull final Context context,
      @NonNull final LogSource plotContext,
      @NonNull final LocationCalculator calculator,
      @NonNull final GoogleTaskRunner taskRunner,
      @NonNull final Clock clock,
      @NonNull final PermissionProvider permissions,
      @NonNull final DatabaseHelper database,
      @NonNull final NotificationStore dispatcher) {
    super(context, plotContext, dispatcher);
    PlotUtils.checkNotNull(calculator);
    PlotUtils.checkNotNull(taskRunner);
    PlotUtils.checkNotNull(clock);
    PlotUtils.checkNotNull(permissions);

    this.calculator = calculator;
    this.taskRunner = taskRunner;
    this.permissions = permissions;
    this.plotContext = plotContext;
    this.clock = clock;
    // Seeds the one-minute throttle in activate as already elapsed, so the first call registers.
    this.lastRegistration = -60000L;
    this.database = database;
    this.dispatcher = dispatcher;
  }

  @Override
  public void activate(int distance, @NonNull final CallCompletion completion) {

    // Skip re-registration within a minute of the previous one
    long sinceLast = SystemClock.elapsedRealtime() - lastRegistration;
    // For example, with a last registration at 30000 ms and a call at 100000 ms, sinceLast is
    // 70000, so registration proceeds.
    if (sinceLast < 60000L) {
      return;
    }
    if (!((SettingsStore) plotContext).getBooleanSetting("PLOT_SERVICE_ENABLED").orElse(true)) {
      PlotLog.logDebug(context, EmptyOption.<PlotContext>empty(),
          TAG, "Cannot register for location updates. Plot is disabled.");
      return;
    }
    if (!((SettingsStore) plotContext).getBooleanSetting("PLOT_BACKGROUND_LOCATION_ENABLED")
        .orElse(true)) {
      PlotLog.logDebug(context, EmptyOption.<PlotContext>empty(),
          TAG, "Cannot register for location updates. Background location is not enabled.");
      return;
    }
    if (!((PermissionHelper) permissions).hasFineLocationPermission()) {
      PlotLog.logDebug(context, EmptyOption.<PlotContext>empty(),
          TAG, "Cannot register for location updates. No permission has been granted");
      return;
    }
    LocationRequest locationRequest = LocationRequest.create();
    // Updates are wanted every two hours, while fixes from other requests may arrive as often as
    // every six minutes.
    locationRequest.setFastestInterval(360000L);
    locationRequest.setInterval(7200000L);
    if (((SettingsStore) plotContext).getBooleanSetting("PLOT_EMULATOR_TESTING")
        .orElse(false).booleanValue()) {
      locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    } else {
      locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }
    locationRequest.setMaxWaitTime(60000L);

    // Half the given distance, with a floor of 250 m. A distance of 600 gives 300; a distance of
    // 400 gives 200, so 250 is used.
    final float fDistance = Math.max(distance * 0.5F, 250.0F);
    locationRequest.setSmallestDisplacement(fDistance);

    // This step name must match the one in the callback's onComplete. The finally block closes the
    // step even if logging throws.
    completion.onStart(TAG + "_register");
    ValueCallback<Task<Void>> callback = new ValueCallback<Task<Void>>() {
      @Override
      public void accept(Task<Void> task) {
        try {
          if (!task.isSuccessful()) {
            final String failureDetails = PlotUtils.safeToString(task.getException());
            PlotLog.logWarning(context, TAG, "Failed to start SLC monitoring: %s", failureDetails);
          }
        } finally {
          completion.onComplete(TAG + "_register");
        }
      }
    };
    TaskAction<FusedLocationProviderClient, Task<Void>> action =
        new TaskAction<FusedLocationProviderClient, Task<Void>>() {
      @Override
      public Task<Void> requestUpdates(FusedLocationProviderClient param) {
        // Built when the runner invokes the action, using the same intent that deactivate's
        // removal builds.
        PendingIntent intent = createPendingIntent(GoogleSlcTrigger.this);
        return param.requestLocationUpdates(locationRequest, intent);
      }
    };

    FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
    taskRunner.runTask(client, action, callback);
    // Stamped once the task is handed off, before it finishes, so a failed request still counts
    // for the throttle.
    lastRegistration = SystemClock.elapsedRealtime();
  }

  @Override
  public void deactivate(@NonNull final CallCompletion completion) {
    final PermissionHelper permissionHelper = (PermissionHelper) permissions;
    // Without permission, neither the step nor the removal starts.
    if (permissionHelper.hasFineLocationPermission()) {
      // This tag has no underscore, unlike the one in activate. onStart and onComplete must keep
      // the same string.
      completion.onStart(TAG + "unregister");
      ValueCallback<Task<Void>> callback = new ValueCallback<Task<Void>>() {
        @Override
        public void accept(Task<Void> task) {
          try {
            if (!task.isSuccessful()) {
              final String failureDetails = PlotUtils.safeToString(task.getException());
              PlotLog.logWarning(context, TAG, "Failed to stop SLC monitoring: %s", failureDetails);
            }
          } finally {
            completion.onComplete(TAG + "unregister");
          }
        }
      };
      TaskAction<FusedLocationProviderClient, Task<Void>> action =
          new TaskAction<FusedLocationProviderClient, Task<Void>>() {
        @Override
        public Task<Void> requestUpdates(FusedLocationProviderClient param) {
          PendingIntent intent = createPendingIntent(GoogleSlcTrigger.this);
          return param.removeLocationUpdates(intent);
        }
      };

      FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
      taskRunner.runTask(client, action, callback);
    }
  }

  @Override
  public void handle(@NonNull final Intent intent, @NonNull final CallCompletion completion) {
    final String action = intent.getAction();

    // Fetched before the action is checked, so it is fetched for any intent that arrives here.
    final SQLiteDatabase db = database.getDatabase();

    if ("com.calravik.google-slc".equals(action)) {
      // In debug mode a stored test location takes precedence over real fixes. The SLC
      // notifications for this class go to the store's onSlc and are then deleted.
      if (((SettingsStore) plotContext).getBooleanSetting("PLOT_DEBUG_ENABLED")
          .orElse(false).booleanValue()) {
        Option<LocationWithAccuracy> testLocation = ((SettingsStore) plotContext).getTestLocation();
        if (!testLocation.isEmpty()) {
          testLocation.get();
          Option<PlotContext> plotContext =
              dispatcher.getNotificationsByType(TriggerType2.TRIGGER_SLC, GoogleSlcTrigger.class);

          ((GeofenceMatchService) store).onSlc(completion, db, plotContext);
          dispatcher.deleteNotifications(plotContext);
          return;
        }
      }
      // The bound given to pickBestLocation is Float.MAX_VALUE. The option, empty or not, goes to
      // onSignificantMovement.
      if (LocationResult.hasResult(intent)) {
        final LocationResult result = LocationResult.extractResult(intent);
        final List<Location> locations = result.getLocations();
        final Option<LocationWithAccuracy> best =
            calculator.pickBestLocation(locations, Float.MAX_VALUE);
        if (!best.isEmpty()) {
          best.get();
        }
        onSignificantMovement(best, completion, db);
        return;
      }
    } else if ("plot.testLocation".equals(action)) {
      // The test action acts only in debug mode with a stored test location.
      if (((SettingsStore) plotContext).getBooleanSetting("PLOT_DEBUG_ENABLED")
          .orElse(false).booleanValue()) {
        Option<LocationWithAccuracy> testLocation = ((SettingsStore) plotContext).getTestLocation();
        if (!testLocation.isEmpty()) {
          testLocation.get();
          Option<PlotContext> plotContext =
              dispatcher.getNotificationsByType(TriggerType2.TRIGGER_SLC, GoogleSlcTrigger.class);
          ((GeofenceMatchService) store).onSlc(completion, db, plotContext);
          dispatcher.deleteNotifications(plotContext);
          return;
        }
      }
    }

  }

  @Override
  @NonNull public Collection<String> getTags() {
    // Same action strings as createPendingIntent and the two branches in handle.
    return Arrays.asList("com.calravik.google-slc", "plot.testLocation");
  }
}

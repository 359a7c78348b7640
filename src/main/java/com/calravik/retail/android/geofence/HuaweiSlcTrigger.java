/*
 * Requests low-frequency HMS fused location updates for significant movement and turns the
 * resulting broadcasts into SLC events. activate throttles repeat calls and checks the service
 * setting, the background setting and fine location permission. It then runs a location settings
 * check and requests updates against the cached PendingIntent from getPendingIntent; deactivate
 * removes updates with that same PendingIntent. handle serves the two actions listed in getTags.
 * With debug on and a test location stored, either action sends the stored SLC notifications to
 * the store. Otherwise a real location result is reduced to one best fix and passed to
 * onSignificantMovement.
 */
package com.calravik.retail.android.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.location.LocationSettingsRequest;
import com.huawei.hms.location.LocationSettingsResponse;
import com.huawei.hms.location.SettingsClient;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.executor.LocationCalculator;
import com.calravik.retail.android.executor.LocationTrigger;
import com.calravik.retail.android.geofence2.GeofenceMatchService;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PermissionHelper;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.internal.util.PlotLog;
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

public class HuaweiSlcTrigger extends LocationTrigger {

  private static final String TAG = "GoogleSlcTrigger";

  @Override
  public void activate(int distance, @NonNull final CallCompletion completion) {

    // Skip re-registration within a minute of the previous one
    long sinceLast = SystemClock.elapsedRealtime() - lastRegistration;
    // elapsedRealtime keeps counting through sleep. For example, a last registration at 100000 ms
    // and a call at 150000 ms give 50000, so the call returns without registering.
    if (sinceLast < 60000L) {
      return;
    }
    // Both this setting and the background setting count as enabled when unset.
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
    // Updates are wanted every 7200000 ms (two hours), but fixes obtained for other requests may
    // arrive as often as every 360000 ms (six minutes).
    locationRequest.setFastestInterval(360000L);
    locationRequest.setInterval(7200000L);
    if (((SettingsStore) plotContext).getBooleanSetting("PLOT_EMULATOR_TESTING")
        .orElse(false).booleanValue()) {
      locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    } else {
      locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }
    // Lets the provider batch fixes for up to 60000 ms before delivering them.
    locationRequest.setMaxWaitTime(60000L);

    // Half the given distance, with a floor of 250 m. A distance of 1000 gives 500. A distance of
    // 300 gives 150, so 250 is used.
    final float fDistance = Math.max(distance * 0.5F, 250.0F);
    locationRequest.setSmallestDisplacement(fDistance);

    SettingsClient client = LocationServices.getSettingsClient(context);

    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
    builder.addLocationRequest(locationRequest);
    LocationSettingsRequest locationSettingsRequest = builder.build();

    Task<LocationSettingsResponse> locationSettingsResponseTask =
        client.checkLocationSettings(locationSettingsRequest);
    locationSettingsResponseTask.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
      @Override
      public void onComplete(Task<LocationSettingsResponse> task) {
        // As in HmsLocationDao, the request follows whatever the settings check returns. Fixes
        // reach handle() through the cached broadcast, which deactivate removes again.
        LocationServices.getFusedLocationProviderClient(context)
            .requestLocationUpdates(locationRequest, getPendingIntent());
      }
    });


    // Stamped as soon as the check is issued, before the request completes, so the one-minute
    // throttle applies even if the request later fails.
    lastRegistration = SystemClock.elapsedRealtime();
  }

  @Override
  public void deactivate(@NonNull final CallCompletion completion) {
    final PermissionHelper permissionHelper = (PermissionHelper) permissions;
    // Without permission, nothing is removed.
    if (!permissionHelper.hasFineLocationPermission()) {
      return;
    }

    FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);

    Task<Void> task = client.removeLocationUpdates(getPendingIntent());
    task.addOnCompleteListener(new OnCompleteListener<Void>() {
      @Override
      public void onComplete(Task<Void> task) {
        // A failed removal is only logged as a warning.
        if (!task.isSuccessful()) {
          final String failureDetails = PlotUtils.safeToString(task.getException());
          PlotLog.logWarning(context, TAG, "Failed to stop SLC monitoring: %s", failureDetails);
        }
      }
    });
  }

  @Override
  public void handle(@NonNull final Intent intent, @NonNull final CallCompletion completion) {
    final String action = intent.getAction();
    // Fetched before the action is checked, so it is fetched for both actions and also for
    // unmatched ones.
    final SQLiteDatabase db = database.getDatabase();

    if ("com.calravik.google-slc".equals(action)) {


      // In debug mode a stored test location takes precedence over real fixes. The stored SLC
      // notifications for this class go to the store's onSlc and are then deleted, and any
      // location result in the intent is skipped.
      if (((SettingsStore) plotContext).getBooleanSetting("PLOT_DEBUG_ENABLED").orElse(false).booleanValue()) {
        Option<LocationWithAccuracy> testLocation = ((SettingsStore) plotContext).getTestLocation();
        if (!testLocation.isEmpty()) {
          testLocation.get();
          Option<PlotContext> plotContext =
              dispatcher.getNotificationsByType(TriggerType2.TRIGGER_SLC, HuaweiSlcTrigger.class);
          ((GeofenceMatchService) store).onSlc(completion, db, plotContext);
          dispatcher.deleteNotifications(plotContext);

          return;
        }

      }

      // pickBestLocation is given Float.MAX_VALUE as its bound. The resulting option, empty or
      // not, is passed on to onSignificantMovement.
      if (LocationResult.hasResult(intent)) {
        final LocationResult result = LocationResult.extractResult(intent);
        final List<Location> locations = result.getLocations();
        final Option<LocationWithAccuracy> best = calculator.pickBestLocation(locations, Float.MAX_VALUE);
        if (!best.isEmpty()) {
          best.get();
        }
        onSignificantMovement(best, completion, db);
        return;
      }

    } else if ("plot.testLocation".equals(action)) {

      // The test action acts only in debug mode with a stored test location; in any other case it
      // does nothing.
      if (((SettingsStore) plotContext).getBooleanSetting("PLOT_DEBUG_ENABLED").orElse(false).booleanValue()) {
        Option<LocationWithAccuracy> testLocation = ((SettingsStore) plotContext).getTestLocation();
        if (!testLocation.isEmpty()) {
          testLocation.get();
          Option<PlotContext> plotContext =
              dispatcher.getNotificationsByType(TriggerType2.TRIGGER_SLC, HuaweiSlcTrigger.class);
          ((GeofenceMatchService) store).onSlc(completion, db, plotContext);
          dispatcher.deleteNotifications(plotContext);

          return;
        }

      }
    }
  }

  @NonNull
  @Override
  public Collection<String> getTags() {
    // Same action strings as the intent in getPendingIntent and the two branches in handle.
    return Arrays.asList("com.calravik.google-slc", "plot.testLocation");
  }


  public final PendingIntent getPendingIntent() {
    // Created once and then reused, so activate and deactivate pass the same PendingIntent.
    if (pendingIntent == null) {
      Intent intent = new Intent("com.calravik.google-slc", null, context, PlotBroadcastHandler.class);

      pendingIntent = PendingIntent.getBroadcast(context, 0,
          intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    return pendingIntent;
  }


  // Cached by getPendingIntent()
  public PendingIntent pendingIntent;

  public final NotificationStore dispatcher;
  public final Clock clock;
  public final LocationCalculator calculator;
  public final PermissionProvider permissions;
  public final DatabaseHelper database;
  /**
   * Elapsed-realtime milliseconds of the last activate that passed every check; the throttle in
   * activate reads it.
   */
  public long lastRegistration;
  public final LogSource plotContext;

  public HuaweiSlcTrigger(
      @NonNull final Context context,
      @NonNull final LogSource plotContext,
      @NonNull final LocationCalculator calculator,
      @NonNull final Clock clock,
      @NonNull final PermissionProvider permissions,
      @NonNull final DatabaseHelper database,
      @NonNull final NotificationStore dispatcher) {
    super(context, plotContext, dispatcher);
    PlotUtils.checkNotNull(calculator);
    PlotUtils.checkNotNull(clock);
    PlotUtils.checkNotNull(permissions);

    this.calculator = calculator;

    this.permissions = permissions;
    this.plotContext = plotContext;
    this.clock = clock;
    // Seeds the one-minute throttle in activate so that a first call is not throttled.
    this.lastRegistration = clock.elapsedRealtime() - 60000L;
    this.database = database;
    this.dispatcher = dispatcher;
  }
}

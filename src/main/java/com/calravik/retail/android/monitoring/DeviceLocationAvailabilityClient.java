/*
 * Reports which location access the app has, as a LocationPermission value passed to a callback.
 * Missing fine location gives DISABLED and missing background location gives WHEN_IN_USE, both at
 * once. With both granted, it asks the fused location provider through GoogleTaskRunner whether
 * location is available and answers ALWAYS or DISABLED when that task completes. An exception
 * thrown along the way is logged and answered with DISABLED.
 */
package com.calravik.retail.android.monitoring;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.executor.LocationPermission;
import com.calravik.retail.android.executor.PermissionObserver;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PermissionHelper;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.TaskAction;
import com.calravik.retail.android.internal.util.ValueCallback;

public final class DeviceLocationAvailabilityClient implements PermissionObserver {

  public final Context context;
  public final GoogleTaskRunner runner;
  public final PermissionProvider permissions;

  public DeviceLocationAvailabilityClient(Context context,
      GoogleTaskRunner runner, PermissionProvider permissions) {
    PlotUtils.checkNotNull(context);
    PlotUtils.checkNotNull(runner);
    PlotUtils.checkNotNull(permissions);

    this.context = context;
    this.runner = runner;
    this.permissions = permissions;
  }

  @Override
  public void observePermission(final ValueCallback<LocationPermission> callback) {
    try {

      // The provider must be a PermissionHelper; any other type throws ClassCastException, which
      // the catch below turns into DISABLED.
      PermissionHelper p = (PermissionHelper) this.permissions;
      if (!p.hasFineLocationPermission()) {
        callback.accept(LocationPermission.DISABLED);
        return;
      }

      p = (PermissionHelper) this.permissions;
      if (!p.hasBackgroundLocationPermission()) {
        // We only check if location is enabled when "always" is enabled
        callback.accept(LocationPermission.WHEN_IN_USE);
        return;
      }

      // Reaching this point needs both fine and background permission.
      FusedLocationProviderClient fusedLocationProviderClient = LocationServices
          .getFusedLocationProviderClient(this.context);

      runner.runTask(fusedLocationProviderClient, new TaskAction<FusedLocationProviderClient, Task<LocationAvailability>>() {
        @Override
        public Task<LocationAvailability> requestUpdates(FusedLocationProviderClient o) {
          return o.getLocationAvailability();
        }
      }, new ValueCallback<Task<LocationAvailability>>() {

        @Override
        public void accept(Task<LocationAvailability> t) {
          // A successful task with a null result, or one that reports location unavailable, counts
          // as DISABLED. So does a failed task, whose exception is only logged.
          if (t.isSuccessful()) {
            LocationAvailability locationAvailability = t.getResult();
            if (locationAvailability != null && locationAvailability.isLocationAvailable()) {
              callback.accept(LocationPermission.ALWAYS);
            } else {
              callback.accept(LocationPermission.DISABLED);
            }
          } else {
            String message = PlotUtils.safeToString(t.getException());
            PlotLog.logWarning(context, "DeviceLocationAvailabilityClient",
                "Failed to determine LocationAvailability: %s",
                message);
            callback.accept(LocationPermission.DISABLED);
          }
        }
      });
    } catch (Exception e) {
      PlotLog.logError(context, "DeviceLocationAvailabilityClient",
          "Failed to determine whether state is enabled", e);
      callback.accept(LocationPermission.DISABLED);

    }
  }
}

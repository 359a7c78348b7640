/*
 * ValueCallback for the getLastLocation task: a successful result is added to the waiter of the
 * given LocationUpdateCallback, and a failure is logged with its exception text.
 */
package com.calravik.retail.android.monitoring;

import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;

public class LastLocationCallback implements ValueCallback {
  public final GoogleLocationDao.LocationUpdateCallback locationCallback;

  public LastLocationCallback(GoogleLocationDao.LocationUpdateCallback locationCallback) {
    this.locationCallback = locationCallback;
  }

  @Override
  public void accept(Object param) {
    Task task = (Task) param;
    if (task.isSuccessful()) {
      // The fused provider can return a null location when none is known; it is passed to
      // addLocation unchanged.
      Location location = (Location) task.getResult();
      locationCallback.locationCache.addLocation(location);
    } else {
      String msg = PlotUtils.safeToString(task.getException());
      PlotLog.logWarning(locationCallback.getLocationDao().context, "GoogleLocationDao", "Failed to determine last location: %s", msg);
    }
  }
}

/*
 * Checks the result of a location-updates registration task and logs a warning through the outer
 * DAO's context when the task failed with an exception.
 */
package com.calravik.retail.android.monitoring;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;

public class LocationRegistrationCallback implements ValueCallback {

  public final GoogleLocationDao.LocationUpdateCallback dao;

  public LocationRegistrationCallback(GoogleLocationDao.LocationUpdateCallback dao) {
    this.dao = dao;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void accept(Object res) {
    Task<Void> result = (Task) res;
    // A successful task, or a failed one with no exception, passes silently.
    if (!result.isSuccessful() && result.getException() != null) {
      String message = PlotUtils.safeToString(result.getException());
      PlotLog.logWarning(
          dao.outer.context,
          "GoogleLocationDao",
          "Failed to register for locations: %s",
          message);
    }
  }
}

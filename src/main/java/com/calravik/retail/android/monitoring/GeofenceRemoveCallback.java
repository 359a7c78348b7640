/*
 * Handles the result of a geofence removal task. On success it continues with
 * service.removeRegions on the same geofences and downstream callback. On failure it reports the
 * call as complete under the monitorGeofences name and logs a warning with the exception.
 */
package com.calravik.retail.android.monitoring;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;

import java.util.List;

public class GeofenceRemoveCallback implements ValueCallback {

  public final AbstractGeofenceMonitoringService service;
  public final List geofences;
  public final ValueCallback callback;
  public final CallCompletion reporter;

  public GeofenceRemoveCallback(AbstractGeofenceMonitoringService service, List geofences,
      ValueCallback callback, CallCompletion reporter) {
    this.service = service;
    this.geofences = geofences;
    this.callback = callback;
    this.reporter = reporter;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void accept(Object gres) {
    Task<Void> result = (Task) gres;
    // Completion is reported here only for a failed task.
    if (result.isSuccessful()) {
      service.removeRegions(geofences, callback);
    } else {
      reporter.onComplete("AbstractGeofenceMonitoringService_monitorGeofences");
      PlotLog.logWarning(
          service.context,
          "AbstractGeofenceMonitoringService",
          "Failed to remove geofences: %s",
          result.getException());
    }
  }
}

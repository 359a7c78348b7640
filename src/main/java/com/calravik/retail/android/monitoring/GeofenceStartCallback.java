/*
 * Handles the result of a task that starts geofence monitoring. It reports the call complete under
 * the monitorGeofences name and logs a warning with the exception if the task failed.
 */
package com.calravik.retail.android.monitoring;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;

import java.util.List;

public class GeofenceStartCallback implements ValueCallback {

  public final AbstractGeofenceMonitoringService service;
  public final CallCompletion reporter;
  public final List geofences;

  public GeofenceStartCallback(AbstractGeofenceMonitoringService service, CallCompletion reporter,
      List geofences) {
    this.service = service;
    this.reporter = reporter;
    this.geofences = geofences;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void accept(Object gresult) {
    Task<Void> result = (Task) gresult;
    // Completion is reported before the outcome is checked, so it happens for success and failure
    // alike.
    reporter.onComplete("AbstractGeofenceMonitoringService_monitorGeofences");
    if (result.isSuccessful()) {
      geofences.size();
    } else {
      PlotLog.logWarning(
          service.context,
          "AbstractGeofenceMonitoringService",
          "Failed to start monitoring for geofences: %s",
          result.getException());
    }
  }
}

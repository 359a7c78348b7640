/*
 * Continuation run after an availability check: when it succeeds it removes the fence key PLOT,
 * which AddFencesContinuation registers, and returns the update task. When it fails it logs a
 * warning and returns a task completed with null.
 */
package com.calravik.retail.android.monitoring;

import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.util.PlotLog;

public class RemoveFenceContinuation implements Continuation {
  public final AwarenessGeofenceMonitor.FenceClientHolder service;

  public RemoveFenceContinuation(AwarenessGeofenceMonitor.FenceClientHolder service) {
    this.service = service;
  }

  @Override
  public Object then(Task task) {
    if (task.isSuccessful()) {
      FenceUpdateRequest request = new FenceUpdateRequest.Builder()
          .removeFence("PLOT")
          .build();
      return service.fenceClient.updateFences(request);
    } else {
      PlotLog.logWarning(this.service.context, "AwarenessGeofenceMonitoringService", "removeFence unavailable");
      return Tasks.forResult(null);
    }
  }
}

/*
 * Continuation run after a Google API availability check: when the check succeeds it ORs every
 * given fence into one AwarenessFence and registers it under the key PLOT with the pending intent,
 * returning the updateFences task. When the check fails it logs a warning and returns a task
 * already completed with null, so the chain completes instead of failing.
 */
package com.calravik.retail.android.monitoring;

import android.app.PendingIntent;

import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.util.PlotLog;

import java.util.List;

/**
 * Registers the given fences as one combined fence once the Awareness API is available.
 */
public class AddFencesContinuation implements Continuation {
  public final AwarenessGeofenceMonitor.FenceClientHolder service;
  public final List fences;
  public final PendingIntent pendingIntent;

  public AddFencesContinuation(AwarenessGeofenceMonitor.FenceClientHolder service,
                               List fences,
                               PendingIntent pendingIntent) {
    this.service = service;
    this.fences = fences;
    this.pendingIntent = pendingIntent;
  }

  @Override
  public Object then(Task task) {
    if (task.isSuccessful()) {
      // The combined fence is true when the device matches any one of the fences, so one key and
      // one pending intent cover the whole list.
      AwarenessFence fence = AwarenessFence.or(fences);
      FenceUpdateRequest request = new FenceUpdateRequest.Builder()
          .addFence("PLOT", fence, pendingIntent)
          .build();
      return service.fenceClient.updateFences(request);
    } else {
      PlotLog.logWarning(this.service.context, "AwarenessGeofenceMonitoringService", "addFences unavailable");
      return Tasks.forResult(null);
    }
  }
}

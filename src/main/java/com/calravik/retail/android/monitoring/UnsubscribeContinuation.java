/*
 * Continuation run after an availability check: when it succeeds it unsubscribes the pending
 * intent from the holder's messages client. When it fails it logs the exception and returns a task
 * completed with null.
 */
package com.calravik.retail.android.monitoring;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.util.PlotLog;

/**
 * Unsubscribes from nearby messages once the API is available.
 */
public class UnsubscribeContinuation implements Continuation {
  public final BeaconMonitoringService.NearbyClient holder;
  public final PendingIntent pendingIntent;

  public UnsubscribeContinuation(BeaconMonitoringService.NearbyClient holder, PendingIntent pendingIntent) {
    this.holder = holder;
    this.pendingIntent = pendingIntent;
  }

  @Override
  public Object then(Task task) {
    if (task.isSuccessful()) {
      // The pending intent has to match the one used to subscribe for that subscription to be
      // removed.
      return holder.client.unsubscribe(pendingIntent);
    } else {
      PlotLog.logWarning(this.holder.outer.context, "BeaconMonitoringService", "unsubscribe unavailable: %s", task.getException());
      return Tasks.forResult(null);
    }
  }
}

/*
 * Continuation run after an availability check: when it succeeds it subscribes the holder's
 * messages client with the pending intent and options and returns that task. When it fails it logs
 * the check's exception and returns a null-result task, so the chain completes.
 */
package com.calravik.retail.android.monitoring;

import android.app.PendingIntent;

import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.util.PlotLog;

/**
 * Subscribes to nearby messages once the API is available.
 */
public class SubscribeContinuation implements Continuation {
  public final BeaconMonitoringService.NearbyClient holder;
  public final PendingIntent pendingIntent;
  public final SubscribeOptions options;

  public SubscribeContinuation(BeaconMonitoringService.NearbyClient holder, PendingIntent pendingIntent, SubscribeOptions options) {
    this.holder = holder;
    this.pendingIntent = pendingIntent;
    this.options = options;
  }

  @Override
  public Object then(Task task) {
    if (task.isSuccessful()) {
      // Messages then arrive through the pending intent, not through a listener object.
      return holder.client.subscribe(pendingIntent, options);
    } else {
      PlotLog.logWarning(this.holder.outer.context, "BeaconMonitoringService", "subscribe unavailable: %s", task.getException());
      return Tasks.forResult(null);
    }
  }
}

/*
 * ValueCallback for the task that yields a MessagesClient: when that task succeeds with a client,
 * the intent is passed to MessagesClient.handleIntent, so the listener receives the messages the
 * intent carries.
 */
package com.calravik.retail.android.monitoring;

import android.content.Intent;

import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;

/**
 * Lets the {@link MessagesClient} dispatch a received intent to the message listener.
 */
public class HandleIntentCallback implements ValueCallback {

  public final MessageListener listener;
  public final Intent intent;
  public final BeaconMonitoringService.NearbyClient owner;

  public HandleIntentCallback(BeaconMonitoringService.NearbyClient owner, Intent intent, MessageListener listener) {
    this.owner = owner;
    this.intent = intent;
    this.listener = listener;
  }

  @Override
  public void accept(Object param) {
    Task task = (Task) param;
    // A successful task with a null result, or a failed task without an exception, reaches neither
    // branch and nothing is logged.
    if (task.isSuccessful() && task.getResult() != null) {
      ((MessagesClient) task.getResult()).handleIntent(intent, listener);
    } else if (task.getException() != null) {
      PlotLog.logWarning(owner.outer.context, "BeaconMonitoringService", "Failed to handle intent");
    }
  }
}

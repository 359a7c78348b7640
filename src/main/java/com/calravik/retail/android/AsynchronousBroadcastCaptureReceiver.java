package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PlotLog;

import java.util.UUID;

/**
 * This class is meant to serve two main functions:
 * <ul>
 *   <li>send a broadcast intent and register to receive broadcasts on the response action</li>
 *   <li>on receipt, determine whether the response belongs to the sent intent and call the provided callback
 *       with the "value" extra.
 * </ul>
 */
public class AsynchronousBroadcastCaptureReceiver extends BroadcastReceiver {
  public interface AsynchronousBroadcastCaptureReceiverCallback {
    void handle(Object value);
  }

  public final Context context;
  public final String action;
  public final Intent intent;
  public final AsynchronousBroadcastCaptureReceiverCallback callback;

  public String requestId;

  public AsynchronousBroadcastCaptureReceiver(final Context context,
      final String action, final Intent intent,
      final AsynchronousBroadcastCaptureReceiverCallback callback) {
    this.context = context;
    this.action = action;
    this.intent = intent;
    this.callback = callback;
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    try {
      // requestId must already be set by registerReceiverAndSendIntent when a broadcast arrives.
      String id = intent.getStringExtra("requestId");

      // only handle the response if it concerns us
      if (requestId.equals(id)) {
        // use this class's class loader for the extras
        intent.setExtrasClassLoader(getClass().getClassLoader());

        // Unregistering on the first matching response means the callback runs at most once per
        // request. This happens even if the callback then throws.
        context.unregisterReceiver(this);


        // Only a String "value" extra is passed on; an extra of any other type arrives as null.
        Object value = intent.getStringExtra("value");
        String text =
            "Response: " + intent.getAction();
        callback.handle(value);
      }
    } catch (final Exception e) {
      PlotLog.logError(context, "AsynchronousBroadcastCaptureReceiver",
          "Failed to handle message", e);
    }
  }

  /**
   * The order matters: the request id is attached and the receiver registered before the intent is
   * sent, so an immediate reply cannot be missed.
   */
  public void registerReceiverAndSendIntent() {
    IntentFilter filter = new IntentFilter(action);
    requestId = UUID.randomUUID().toString();
    intent.putExtra("requestId", requestId);
    context.registerReceiver(this, filter);
    PlotUtils.handleBroadcastIntent(
            "AsynchronousBroadcastCaptureReceiver",
            context, intent
    );
    String text =
        "Request: " + intent.getAction();
  }

}

/*
 * Re-broadcasts every intent this receiver gets to PlotBootReceiver under the action
 * com.calravik.wrapped, carrying the original intent unchanged as the inner-intent extra.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotBootReceiver;
import com.calravik.retail.android.internal.util.PlotLog;

/** 
 Wraps every received broadcast inside a <b>com.calravik.wrapped</b> intent and sends it again to {@link PlotBootReceiver}.
*/
public class BackgroundBroadcastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      Intent wrapped = new Intent();
      wrapped.setClass(context, PlotBootReceiver.class);
      wrapped.setAction("com.calravik.wrapped");
      wrapped.putExtra("inner-intent", intent);

      context.sendBroadcast(wrapped);
    } catch (Exception e) {
      // Exceptions from building or sending the wrapper are logged rather than rethrown.
      PlotLog.logError(context, "BackgroundBroadcast", "Failed to send background broadcast", e);
    }
  }
}

package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.bootstrap.PlotUtils;

/**
 * Receives every intent the SDK sends itself (alarms, geofence and activity triggers, clicks,
 * API calls) and hands it to the handler registered for its action.
 */
public class PlotBroadcastHandler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PlotUtils.handleBroadcastIntent("PlotBroadcastHandler", context, intent);
    }
}

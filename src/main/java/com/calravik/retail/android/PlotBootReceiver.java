package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.PlotLog;

/**
 * Starts an enabled SDK again after a reboot, and when one of the system broadcasts that
 * BackgroundBroadcastReceiver wraps arrives.
 */
public class PlotBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Plot.prepare(context);
            if (Plot.isEnabled()) {
                Plot.enable();
            }
        } catch (Exception e) {
            PlotLog.logError(context, "PlotBootReceiver", "Failed to start Plot", e);
        }
    }
}

/*
 * Pairs a context with the process-wide NetworkMonitor, so every instance reads the same network
 * state flags.
 */
package com.calravik.retail.android.device;

import android.content.Context;

import com.calravik.retail.android.core2.LogWriter;

public final class NetworkComponents implements LogWriter {
    public final Context context;
    public final NetworkMonitor networkMonitor;

    public NetworkComponents(Context context) {
        this.context = context;
        this.networkMonitor = NetworkMonitor.getInstance();
    }
}

/*
 * Persists warnings and errors as database events by queuing an EventLogTask on the database
 * thread runner, and drops debug messages.
 */
package com.calravik.retail.android.storage;

import android.util.Log;

import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.context.DatabaseThreadRunner;
import com.calravik.retail.android.core2.LogListener;
import com.calravik.retail.android.core2.LogTarget;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.optional.Option;

public class PlotLogger implements LogListener {
    public final LogTarget store;
    public final BroadcastMarker sink;
    public final Clock clock;

    public PlotLogger(LogTarget store, BroadcastMarker sink, Clock clock) {
        this.store = store;
        this.sink = sink;
        this.clock = clock;
    }

    /**
     * Debug messages are discarded, neither stored nor sent to logcat.
     */
    @Override
    public void logDebug(String domain, String message, Option<Throwable> exception) {
    }

    @Override
    public void logWarn(String domain, String message, Option<Throwable> exception) {
        // The sink must be a DatabaseThreadRunner; the write happens later on that thread, so this
        // call returns before the event is stored.
        try {
            ((DatabaseThreadRunner) sink).enqueue(new EventLogTask(this, "WARN", message, domain, exception));
        } catch (Exception e) {
            // Enqueue failures, including the cast, go only to logcat; "(1)" marks this stage and
            // "(2)" the write stage in EventLogTask.
            Log.e("ACME", "Failed to log event in DB (1)", e);
        }
    }

    @Override
    public void logError(String domain, String message, Option<Throwable> exception) {
        try {
            ((DatabaseThreadRunner) sink).enqueue(new EventLogTask(this, "ERROR", message, domain, exception));
        } catch (Exception e) {
            Log.e("ACME", "Failed to log event in DB (1)", e);
        }
    }
}

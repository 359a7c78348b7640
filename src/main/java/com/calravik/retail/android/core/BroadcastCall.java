package com.calravik.retail.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.PlotLog;

/**
 * Runs a {@link BroadcastReceiver} with a context and intent, then reports completion.
 */
public final class BroadcastCall implements Runnable {

    public final BroadcastReceiver receiver;
    public final Intent intent;
    public final CallCompletion completion;
    public final Context context;
    public final String tag;

    public BroadcastCall(BroadcastReceiver receiver, Context context, Intent intent, CallCompletion completion, String tag) {
        this.context = context;
        this.receiver = receiver;
        this.intent = intent;
        this.completion = completion;
        this.tag = tag;
    }

    @Override
    public void run() {
        try {
            // Completion is reported whether onReceive returns normally or throws (onStart is
            // never called here). An exception from either is logged.
            try {
                receiver.onReceive(context, intent);
            } finally {
                if (completion != null) {
                    completion.onComplete(tag);
                }
            }
        } catch (Exception e) {
            PlotLog.logError(context, tag, "Unhandled exception in BroadcastCallEntryPoint", e);
        }
    }
}

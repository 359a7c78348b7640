/*
 * Runs a scheduled WorkManager job by wrapping its name in a work-trigger intent addressed to
 * PlotBroadcastHandler and passing that intent to PlotUtils.handleBroadcastIntent on the worker
 * thread.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PlotLog;

/** @hide */
public final class PlotWorker extends Worker {
    public PlotWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public Result doWork() {
        try {
            // If the input has no work-name, this is null, and the null is still forwarded as the
            // extra.
            String name = this.getInputData().getString("work-name");

            Intent intent = new Intent("com.calravik.work-trigger", null, getApplicationContext(), PlotBroadcastHandler.class);
            intent.putExtra("extra-work-name", name);
            PlotUtils.handleBroadcastIntent("TaskService", getApplicationContext(), intent);

            return Result.success();
        } catch (Exception e) {
            PlotLog.logError(getApplicationContext(), "TaskService", "Failed to run scheduled task", e);
            // Any exception ends the job as failed, so WorkManager does not retry it.
            return Result.failure();
        }
    }
}

/*
 * When run, starts the stored AsyncTask through AsyncTaskExecutor with no arguments. It then asks
 * the handler to remove pending posts whose runnable is the looper's Thread object. The HttpClient
 * given to the constructor is not kept in a field.
 */
package com.calravik.retail.android.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.calravik.retail.android.internal.util.AsyncTaskExecutor;

public class TimeoutRunnable implements Runnable {

    public final AsyncTask task;
    public final Handler handler;
    public final Looper looper;

    public TimeoutRunnable(HttpClient callback, AsyncTask task, Handler handler, Looper looper) {
        this.task = task;
        this.handler = handler;
        this.looper = looper;
    }

    @Override
    public void run() {

        // Execute the task
        AsyncTaskExecutor.executeTask(task, new Void[]{});

        // Remove pending callbacks of the looper thread
        this.handler.removeCallbacks(this.looper.getThread());
    }
}

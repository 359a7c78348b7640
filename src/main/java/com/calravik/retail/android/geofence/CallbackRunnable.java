/*
 * Adapts a ValueCallback to Runnable, so a listener on a ListenableFuture can pass the finished
 * future to the callback when run.
 */
package com.calravik.retail.android.geofence;

import com.google.common.util.concurrent.ListenableFuture;
import com.calravik.retail.android.internal.util.ValueCallback;

public class CallbackRunnable implements Runnable {

    public final ValueCallback callback;
    public final ListenableFuture future;

    public CallbackRunnable(TaskAwaiter awaiter, ValueCallback callback, ListenableFuture future) {
        this.callback = callback;
        this.future = future;
    }

    @Override
    public void run() {
        callback.accept(future);
    }
}

/*
 * Runnable that, when run, passes its stored ListenableFuture to a ValueCallback.
 */
package com.calravik.retail.android.monitoring;

import com.google.common.util.concurrent.ListenableFuture;
import com.calravik.retail.android.internal.util.ValueCallback;

public class CallbackRunnable implements Runnable {
    public final ValueCallback callback;
    public final ListenableFuture future;

    public CallbackRunnable(GoogleTaskRunner googleTaskRunner, ValueCallback callback, ListenableFuture future) {
        this.callback = callback;
        this.future = future;
    }

    @Override
    public void run() {
        // The callback receives the future itself, not its value, so it decides how to read the
        // outcome.
        callback.accept(future);
    }
}

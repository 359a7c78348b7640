/*
 * Cancels a callback's pending run by dropping it from the runner's pending map and removing the
 * posted runnable from the handler.
 */
package com.calravik.retail.android.context;

/** Cancels a scheduled task. */
public class CancelCallbackTask implements Runnable {
    public final DatabaseThreadRunner scheduler;
    public final Cancellable callback;

    public CancelCallbackTask(final DatabaseThreadRunner scheduler,
                              final Cancellable callback) {
        this.scheduler = scheduler;
        this.callback = callback;
    }

    @Override
    public void run() {
        final Runnable cancelled = scheduler.pendingRunnables.remove(callback);
        // Null means nothing is pending for this callback, so there is nothing to remove from the
        // handler.
        if (cancelled != null) {
            scheduler.handler.removeCallbacks(cancelled);
        }
    }
}

package com.calravik.retail.android.context;

import com.calravik.retail.android.device.ServicePreferences;

/**
 * A callback that reschedules itself every five seconds and runs the given
 * runnable while the service is enabled.
 */
public class TimeoutCallback implements Cancellable {
    public final StickyNotificationHandler store;
    public final Runnable runnable;

    public TimeoutCallback(final StickyNotificationHandler store,
                           final Runnable runnable) {
        this.store = store;
        this.runnable = runnable;
    }

    @Override
    public void cancel() {
        ((DatabaseThreadRunner) store.settings).enqueueDelayed(new TimeoutCallback(store, runnable), 5000);

        // A missing preference counts as disabled, so the runnable is skipped.
        final boolean sticky = ((ServicePreferences) store.notificationStore).isServiceEnabled().orElse(false);
        if (sticky) {
            runnable.run();
        }
    }
}

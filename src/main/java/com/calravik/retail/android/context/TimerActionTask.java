package com.calravik.retail.android.context;

import androidx.annotation.NonNull;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.internal.util.BroadcastLockFactory;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.optional.Option;

/** Runs the settings service's timer action while holding a lock and a plot context. */
public class TimerActionTask implements Runnable {
    public final SettingsService settingsService;

    public TimerActionTask(final @NonNull SettingsService settingsService) {
        this.settingsService = settingsService;
    }

    @Override
    public void run() {
        // The broadcast lock is taken before the context exists. It is released in finally under
        // the same tag it was created with.
        final CallCompletion lock = ((BroadcastLockFactory) settingsService.taskExecutor)
                .newLock("SettingsService_createTimerAction");
        final Option<PlotContext> notifications =
                settingsService.requestCallback.getNotificationsByType(TriggerType2.TRIGGER_FOREGROUND, TimerActionTask.class);
        // Whether the forced run returns or throws, the lock is completed and the context's use
        // is released.
        try {
            settingsService.monitor.onEnter2(lock, notifications);
        } finally {
            ((BroadcastLockFactory.LockHandle) lock).onComplete("SettingsService_createTimerAction");
            settingsService.requestCallback.deleteNotifications(notifications);
        }
    }
}

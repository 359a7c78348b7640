/*
 * Forwards each result to the wrapped listener unchanged, then marks
 * "BasicNotificationService_clearAccount" on the completion log.
 */
package com.calravik.retail.android.context;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;

public class ClearAccountCallback implements ResultListenerHolder.Listener {

    public final ResultListenerHolder.Listener callback;
    public final CallCompletion eventLog;

    public ClearAccountCallback(DataUpdater notificationService, ResultListenerHolder.Listener callback, CallCompletion eventLog) {
        this.callback = callback;
        this.eventLog = eventLog;
    }

    @Override
    public void onResult(boolean success, Option<PlotContext> notifications) {
        this.callback.onResult(success, notifications);
        // Completion is marked only after the wrapped listener returns, so if that listener
        // throws, the key stays unmarked.
        this.eventLog.onComplete("BasicNotificationService_clearAccount");
    }
}

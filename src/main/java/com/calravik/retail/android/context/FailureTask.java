/*
 * Runs on the task queue after a batch of events failed to send: it logs the exception, hides the
 * session's sticky notification and reports false to the session's callback.
 */
package com.calravik.retail.android.context;

import com.calravik.retail.android.context.DataUpdater.SyncSession;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.internal.util.PlotLog;

public class FailureTask implements Cancellable {
    public final SyncSession session;
    public final Exception exception;
    /**
     * The Option passed back unchanged as the second callback argument.
     */
    public final Option notifications;

    public FailureTask(final SyncSession session, final Exception exception, final Option notifications) {
        this.session = session;
        this.exception = exception;
        this.notifications = notifications;
    }

    @Override
    public void cancel() {
        PlotLog.logError(session.outer().context, "BasicNotificationService", "Failed to send events", exception);
        SyncSession s = session;
        Option o = notifications;
        s.hideNotification();
        // Reported as a failure, as onLoadFailed does.
        s.callback.onResult(false, o);
    }
}

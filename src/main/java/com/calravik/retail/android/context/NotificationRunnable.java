/*
 * Cancel action for a sync session: cancel deletes the held events from the session's event store,
 * then passes the held notifications to sendRemaining.
 */
package com.calravik.retail.android.context;

import com.calravik.retail.android.optional.Option;

import java.util.Set;

public class NotificationRunnable implements Cancellable {
    public final DataUpdater.SyncSession syncSession;
    public final Set events;
    public final Option notifications;

    public NotificationRunnable(DataUpdater.SyncSession syncSession, Set events, Option notifications) {
        this.syncSession = syncSession;
        this.events = events;
        this.notifications = notifications;
    }

    @Override
    public void cancel() {
        try {
            this.syncSession.outer().eventStore.deleteEvents(this.events);
            this.syncSession.sendRemaining(notifications);
            return;
        } catch (Throwable e) {
            // The notification is only hidden when removing or sending fails
            this.syncSession.hideNotification();
            // The same throwable is rethrown after hiding, so the caller still sees the failure.
            throw e;
        }
    }
}

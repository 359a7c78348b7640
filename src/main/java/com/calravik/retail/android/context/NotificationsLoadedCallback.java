/*
 * Load callback that is never deferred. It passes the converted notification list, the context and
 * the completion log to PlotUtils.notifyNearestNotificationsLoaded, then marks
 * "NotificationsLoaded" complete on the log.
 */
package com.calravik.retail.android.context;

import android.content.Context;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.MatchResult;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;

import java.util.List;

public final class NotificationsLoadedCallback implements NotificationLoadCallback {

    public final Context context;
    public final CallCompletion eventLog;

    public NotificationsLoadedCallback(Context context, CallCompletion eventLog) {
        this.context = context;
        this.eventLog = eventLog;
    }

    @Override
    public boolean isDeferred() {
        return false;
    }

    @Override
    public void onNotificationsLoaded(List<MatchResult> rawNotifications, List<Notification2> decompressed, LocationWithAccuracy location) {
        PlotUtils.notifyNearestNotificationsLoaded(
                decompressed,
                context,
                eventLog);

        // The key is marked only after the notify call returns, so a throw there leaves it
        // unmarked.
        eventLog.onComplete("NotificationsLoaded");
    }
}

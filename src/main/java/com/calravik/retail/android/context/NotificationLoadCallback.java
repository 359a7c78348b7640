/*
 * Callback for a notification load: it reports whether it is deferred and receives the raw match
 * results, the converted notification list and the location that was used.
 */
package com.calravik.retail.android.context;

import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.MatchResult;
import com.calravik.retail.android.model.Notification2;

import java.util.List;

public interface NotificationLoadCallback {
    boolean isDeferred();

    void onNotificationsLoaded(List<MatchResult> rawNotifications,
                               List<Notification2> decompressed,
                               LocationWithAccuracy location);
}

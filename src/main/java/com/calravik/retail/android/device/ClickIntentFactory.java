/*
 * Builds the PendingIntent fired when a notification is tapped. It is an explicit broadcast to
 * PlotBroadcastHandler carrying a copy of the notification, the landing-page and app-link flags,
 * and the wrapped PendingIntent when one is given.
 */
package com.calravik.retail.android.device;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.core2.LogExportable;
import com.calravik.retail.android.internal.util.LogSink;

import java.util.Random;

public class ClickIntentFactory implements LogExportable {
    public final Context context;
    public final NotificationManager notificationManager;
    public final AppContext appContext;
    public final LogSink options;
    /**
     * Source of request codes; one instance per factory.
     */
    public final Random random = new Random();
    public boolean tracked = false;

    public ClickIntentFactory(Context context,
        NotificationManager notificationManager,
        AppContext appContext,
        LogSink options) {
        this.context = context;
        this.notificationManager = notificationManager;
        this.appContext = appContext;
        this.options = options;
    }

    public final PendingIntent createClickIntent(FilterableNotification notification, final android.app.PendingIntent pendingIntent,
                                            boolean isLandingPage, boolean isAppLink) {
        // Setting the component makes the broadcast explicit, so only PlotBroadcastHandler in this
        // app receives it.
        final Intent intent = new Intent("com.calravik.internal.clicked", null, context, PlotBroadcastHandler.class);
        // the click handler receives a copy of the notification
        intent.putExtra("notification", new FilterableNotification(notification.getCampaignId(), notification.id,
                notification.getExperimentId(), notification.getExperimentMessageNumber(), notification.getMatchId(),
                notification.getMessage(), notification.getData(), notification.getGeofenceLatitude(),
                notification.getGeofenceLongitude(), notification.geofenceRadius, notification.getHandlerType(),
                notification.getTrigger(), notification.getDwellingMinutes(), notification.getNotificationSmallIcon(),
                notification.getNotificationAccentColor(), notification.regionId, notification.regionType,
                notification.regionName, notification.regionSource, notification.getMatchPayload(),
                notification.getCustomRegionFields()));
        intent.putExtra("isLandingPage", isLandingPage);
        intent.putExtra("isAppLink", isAppLink);

        // Without a wrapped PendingIntent, the click broadcast can be sent only once. With one, no
        // one-shot flag is set.
        int flag = 0;
        if (pendingIntent != null) {
            intent.putExtra("pendingIntent", pendingIntent);
        } else {
            flag = PendingIntent.FLAG_ONE_SHOT;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the intent is marked immutable, so holders of the PendingIntent can't
            // fill in or change its extras.
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }

        // PendingIntents with the same request code and an equal intent share one record, and
        // extras don't count toward equality. A fresh random code from 0 to Integer.MAX_VALUE - 1
        // therefore keeps one notification's extras from replacing another's, though a repeated
        // draw would still share.
        int requestCode = random.nextInt(Integer.MAX_VALUE);

        // Uses the context held in AppContext, not the factory's own context field.
        return PendingIntent.getBroadcast(appContext.context, requestCode, intent, flag);
    }

}

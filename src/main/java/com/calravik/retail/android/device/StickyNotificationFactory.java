/*
 * Builds the low-priority, ongoing notification a background service shows, on a
 * "Plot-sticky-channel" channel registered on first use. getStickyNotification titles it with the
 * app label or a fixed default and passes the content intent, else the close action, to
 * createNotification. getContentIntent supplies a launcher PendingIntent when the app has one.
 */
package com.calravik.retail.android.device;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.internal.util.PlotLog;

/**
 * Class that creates sticky notifications.
 */
public final class StickyNotificationFactory implements NotificationSource {
    public final Context context;
    public final AppContext appContext;
    public final NotificationManager notificationManager;
    /**
     * Per instance, set once the channel is registered, so later calls skip registration.
     */
    public boolean started = false;

    public StickyNotificationFactory(Context context, AppContext appContext, NotificationManager notificationManager) {
        this.context = context;
        this.appContext = appContext;
        this.notificationManager = notificationManager;
    }

    public final Notification createNotification(Option<String> contentTitle, Option<PendingIntent> contentIntent,
                                           String contentText, Option<Integer> icon) {

        // Channels exist only from Android 8.0; older versions build the notification without one
        // and ignore the channel id.
        if (!started && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            started = true;

            // Low importance with badge and lights off and lock-screen visibility secret keeps the
            // notification quiet and hidden on the lock screen.
            NotificationChannel notificationChannel = new NotificationChannel("Plot-sticky-channel", "Background updates", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.enableLights(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Falls back in order: a non-zero given icon, then the app icon, then the stock star; an
        // empty icon with app icon 0 gives android.R.drawable.star_on.
        int iconId = icon.orElse(0) != 0 ? icon.get() : context.getApplicationInfo().icon == 0 ? android.R.drawable.star_on : context.getApplicationInfo().icon;

        // Priority -1 and visibility -1 are NotificationCompat's PRIORITY_LOW and
        // VISIBILITY_SECRET; ongoing with auto-cancel off keeps a tap from dismissing it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Plot-sticky-channel")
                .setSmallIcon(iconId)
                .setAutoCancel(false)
                .setGroup("plot-sticky")
                .setContentText(contentText)
                .setPriority(-1)
                .setVisibility(-1)
                .setCategory("service")
                .setOngoing(true)
                .setShowWhen(false);

        if (contentIntent.isPresent()) {
            builder.setContentIntent((PendingIntent) contentIntent.get());
        }
        if (contentTitle.isPresent()) {
            builder.setContentTitle((String) contentTitle.get());
        }
        final Notification notification = builder.build();

        // Setting the flags on the built object keeps the notification from being swiped away or
        // removed by clear-all.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        return notification;
    }

    /**
     * The sticky notification shown while a service runs: the app name as title, the text, and
     * the content intent, else the close action when one is given.
     */
    public final Notification getStickyNotification(Option<PendingIntent> contentIntent, Option<PendingIntent> closeAction,
                                                    String text, Option<Integer> icon) {
        return createNotification(getAppNameOrDefault(), contentIntent.or(closeAction), text, icon);
    }

    /** Opens the app, when it has a launcher activity. */
    public final Option<PendingIntent> getContentIntent() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return EmptyOption.empty();
        }
        // Request code 0 with the same launch intent returns the same PendingIntent on repeated
        // calls, and immutability stops receivers from altering it.
        return new SomeOption<>(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
    }

    public final Option<String> getAppNameOrDefault() {
        String appname;

        try {
            // A labelRes of 0, as when the label is plain text rather than a resource, makes
            // getString throw and selects the default.
            appname = context.getString(context.getApplicationInfo().labelRes);
        } catch (Exception e) {
            PlotLog.logDebug(context, EmptyOption.empty(), "STICKY_NOTIFICATION", "App name resource not found, setting Acme default");
            appname = "Acme Geo";
        }

        // Always present, so the title is always set.
        return new SomeOption<>(appname);
    }
}

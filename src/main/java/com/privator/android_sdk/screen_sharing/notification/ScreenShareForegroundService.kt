package com.privator.android_sdk.screen_sharing.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.privator.android_sdk.ForegroundBackgroundOperationsDispatcher
import com.privator.android_sdk.R
import com.privator.android_sdk.screen_sharing.notification.internal.ScreenSharingNotificationActionsReceiver

/**
 * Foreground service used to keep the screen-sharing notification visible while capture is running.
 */
internal class ScreenShareForegroundService : Service() {

    /**
     * Creates the foreground service and registers this instance as the active screen-sharing service.
     */
    override fun onCreate() {
        super.onCreate()
        // Only the latest created service is tracked; the companion hides or stops the
        // notification through it.
        instance = this
    }

    /**
     * Clears the shared service instance reference when the service is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }

    /**
     * Starts foreground notification handling for screen-sharing service actions.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // A null intent, as on a sticky restart, posts no notification.
        intent ?: return super.onStartCommand(intent, flags, startId)

        // Only the start action is handled; any other action falls through to the default return.
        when (intent.action) {

            ACTION_START_FOREGROUND_SERVICE -> {
                // Read before the extras overwrite it, so a change of notification id can be
                // detected.
                val previousNotificationId = callNotificationId
                readIntentExtras(intent)
                // Removes the notification posted under the previous id before posting under the
                // new one.
                if (callNotificationId != previousNotificationId)
                    hideForeground()

                startForegroundNotification()
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Binds this service. This service does not expose a binder API and always throws.
     * @suppress
     */
    override fun onBind(intent: Intent): IBinder? {
        throw UnsupportedOperationException("Not yet implemented")
    }

    /**
     * Shows the current screen-sharing foreground notification.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun startForegroundNotification() {
        val notification = buildNotification(
            context = applicationContext,
            channelID = channelID,
            channelName = channelName,
            callNotificationId = callNotificationId,
            pendingIntentRequestCode = pendingIntentRequestCode,
            contentText = contentText,
            smallIconResInt = smallIconResInt,
            title = title,
            color = color,
            extras = extras
        )
        startForeground(
            callNotificationId,
            notification
        )
    }

    /**
     * Removes the foreground notification without stopping the service.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun hideForeground() {
        // true removes the notification as well as leaving foreground state; the service keeps
        // running.
        stopForeground(true)
    }

    /**
     * Removes the foreground notification and stops this service.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun stopForegroundAndSelf() {
        // The notification is removed before the service stops, so none is left behind.
        hideForeground()
        stopSelf()
    }

    var title: String? = null

    var contentText: String = ""

    var channelName: String = ""

    var extras: Bundle? = null

    /**
     * Used until a start intent is read; a start intent without this extra sets it to 0.
     */
    var smallIconResInt = R.drawable.ic_privator_screen_share

    var color: Int? = null

    /**
     * Used both as the startForeground id and as the id carried by the notification action
     * intents.
     */
    var callNotificationId: Int = 0

    var pendingIntentRequestCode: Int = 0

    var channelID: String = ""

    /**
     * Copies foreground notification configuration from the service start intent.
     */
    private fun readIntentExtras(intent: Intent) {
        // startForegroundService sends "" for a null title, so after a start this is "" rather
        // than null.
        title = intent.getStringExtra("title")
        contentText = intent.getStringExtra("contentText") ?: ""
        channelName = intent.getStringExtra("channelName") ?: ""
        extras = intent.getBundleExtra("extras")
        smallIconResInt = intent.getIntExtra("smallIconResInt", 0)
        // 0 stands for no color, matching how startForegroundService encodes a null color.
        color = intent.getIntExtra("color", 0).let { if (it == 0) null else it }
        callNotificationId = intent.getIntExtra("callNotificationId", 0)
        pendingIntentRequestCode = intent.getIntExtra("pendingIntentRequestCode", 0)
        channelID = intent.getStringExtra("channelID") ?: ""
    }

    /**
     * @suppress
     */
    internal companion object {

        /**
         * Private, so the service is only started through startForegroundService.
         */
        private const val ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE"

        /**
         * Extra key carried by both the resume and the stop intents to identify the call
         * notification.
         */
        const val EXTRA_CALL_NOTIFICATION_ID = "CALL_NOTIFICATION_ID"

        const val ACTION_STOP_SCREENSHARE = "STOP_SCREENSHARE"

        const val ACTION_RESUME = "ACTION_RESUME"

        /**
         * The current screen sharing notification foreground service instance, null if there is no screen sharing.
         */
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        var instance: ScreenShareForegroundService? = null
            /**
             * Set only by onCreate and onDestroy.
             */
            private set

        /**
         * Call this method to stop the screen sharing notification foreground service
         */
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        fun stopForegroundService() {
            // Does nothing when no service instance exists.
            instance?.stopForegroundAndSelf()
        }

        /**
         * Build a screen sharing notification
         * @param context current context
         * @param channelID channel id in which the notification will be shown
         * @param channelName channel name
         * @param callNotificationId call notification id to be identified
         * @param smallIconResInt call notification small icon
         * @param title notification title
         * @param color notification color
         * @return notification object
         */
        @Suppress("SameParameterValue")
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        private fun buildNotification(
            context: Context,
            channelID: String,
            channelName: String,
            callNotificationId: Int,
            pendingIntentRequestCode: Int,
            contentText: String,
            smallIconResInt: Int,
            title: String?,
            color: Int?,
            extras: Bundle? = null
        ): Notification {

            val importance: Int
            var channel: NotificationChannel? = null
            // Channels exist only from Android O; recreating an existing channel keeps the
            // importance it was first created with.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                importance = NotificationManager.IMPORTANCE_DEFAULT
                channel = NotificationChannel(channelID, channelName, importance)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
            // The one-element vibration pattern of 0 ms gives no vibration.
            val builder = NotificationCompat.Builder(context, channelID)
                .setAutoCancel(false)
                .setOngoing(true)
                .setVibrate(arrayOf(0L).toLongArray())
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(smallIconResInt)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(title)
                .setContentText(contentText)
                .setContentInfo("")

            color?.let {
                builder.setColor(color)
            }

            // Both broadcasts share one request code but stay separate PendingIntents because
            // their actions differ; FLAG_UPDATE_CURRENT refreshes the extras, such as a new call
            // id.
            Intent(context, ScreenSharingNotificationActionsReceiver::class.java).apply {
                action = ACTION_RESUME
                putExtra(EXTRA_CALL_NOTIFICATION_ID, callNotificationId)
            }.also {
                builder.setContentIntent(
                    PendingIntent.getBroadcast(
                        context,
                        pendingIntentRequestCode,
                        it,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }

            Intent(context, ScreenSharingNotificationActionsReceiver::class.java).apply {
                action = ACTION_STOP_SCREENSHARE
                putExtra(EXTRA_CALL_NOTIFICATION_ID, callNotificationId)
                // Only the stop intent carries the caller's extras.
                extras?.let { putExtras(it) }
            }.also {
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    pendingIntentRequestCode,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                builder.addAction(
                    0,
                    context.resources.getString(R.string.privator_stop_screenshare_button),
                    pendingIntent
                )
            }

            return builder.build()
        }

        @Suppress("unused", "SameParameterValue")
        /**
         * Start a screen sharing notification foreground service
         * @param context current context
         * @param channelID channel id in which the notification will be shown
         * @param channelName channel name
         * @param callNotificationId call notification id to be identified
         * @param pendingIntentRequestCode pending intent request code for the notification action
         * @param contentText text to display in the notification
         * @param smallIconResInt call notification small icon
         * @param title notification title
         * @param color notification color
         * @param extras [Bundle] extras, to include in the notification intent
         */
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        internal fun startForegroundService(
            context: Context,
            channelID: String,
            channelName: String,
            callNotificationId: Int,
            pendingIntentRequestCode: Int,
            contentText: String,
            smallIconResInt: Int,
            title: String?,
            color: Int?,
            extras: Bundle? = null
        ) {

            // The current notification is hidden first, so in the background the old one is
            // removed and none replaces it.
            instance?.hideForeground()

            // startService is refused for background apps from Android O, so nothing is started
            // then.
            if (!ForegroundBackgroundOperationsDispatcher.isForeground) return

            Intent(context, ScreenShareForegroundService::class.java)
                .apply {
                    action = ACTION_START_FOREGROUND_SERVICE
                    putExtra("channelID", channelID)
                    putExtra("channelName", channelName)
                    putExtra("callNotificationId", callNotificationId)
                    putExtra("pendingIntentRequestCode", pendingIntentRequestCode)
                    putExtra("contentText", contentText)
                    putExtra("smallIconResInt", smallIconResInt)
                    // A null color is sent as 0, read back as null by readIntentExtras.
                    color?.let { putExtra("color", it) } ?: putExtra("color", 0)
                    putExtra("title", title ?: "")
                    // A null Bundle is read back as null by getBundleExtra.
                    putExtra("extras", extras)
                }.also {
                    context.startService(it)
                }
        }
    }
}

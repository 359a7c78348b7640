package com.privator.android_sdk.call.notification.internal

import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Keeps the call notification channels current: a channel keeps the importance it was created with, so the call
 * channels are deleted here and created again, with the present settings, by the next call notification.
 */
internal object CallNotificationChannelMigration {

    /** The channels of the call notifications */
    val CALL_CHANNELS = listOf(IncomingCallNotification.CHANNEL_ID, OngoingCallNotification.CHANNEL_ID)

    fun migrate(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        CALL_CHANNELS.forEach { notificationManager.deleteNotificationChannel(it) }
    }

    object HELPER {
        fun cancelAllNotifications(context: Context) =
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()

        fun cancelNotification(context: Context, id: Int, tag: String) =
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(tag, id)
    }
}

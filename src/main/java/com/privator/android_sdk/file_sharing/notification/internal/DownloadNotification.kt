/*
 * Posts a notification for an incoming file with a single download button. show creates a
 * high-importance channel on Android 8 and later, builds the notification, and attaches a one-shot
 * broadcast to FileSharingDownloadNotificationActionsReceiver carrying the URL and the
 * notification ID. The notification is posted with the URL as its tag, so notifications for
 * different files stay apart even though they share one class-wide ID.
 */
package com.privator.android_sdk.file_sharing.notification.internal

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.privator.android_sdk.R

/**
 * A simple notification to show the download action related to the incoming file
 */
internal class DownloadNotification
constructor(override val context: Context, override val title: String?, val contentText: String, override val extras: Bundle?, val url: String) : BaseFileSharingNotification(context, title, extras) {

    @SuppressLint("WrongConstant")
    override fun show() {
        val context = context.applicationContext
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android 8; creating a channel whose ID already exists does not
        // reset the settings the user chose for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Push notification channel creation
            val importance = NotificationManager.IMPORTANCE_MAX
            val channel = NotificationChannel(channelId, "FileSharing", importance)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.setBypassDnd(true)
            nm.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(context, channelId)
        builder.apply {
            setAutoCancel(false)
            setOngoing(false)
            setVibrate(longArrayOf(0))
            setWhen(System.currentTimeMillis())
            setSmallIcon(smallIconResInt)
            setPriority(NotificationCompat.PRIORITY_MAX)
            setCategory(NotificationCompat.CATEGORY_MESSAGE)
            setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setContentTitle(title)
            setContentText(contentText)
            setContentInfo("")
            // The request code is the URL's hash, so each file gets its own PendingIntent instead
            // of reusing another file's extras; FLAG_ONE_SHOT lets the button fire once, and
            // FLAG_IMMUTABLE is added only from API 23, where it first exists.
            addAction(0, context.resources.getString(R.string.privator_download_button), PendingIntent.getBroadcast(context, url.hashCode(), Intent(context, FileSharingDownloadNotificationActionsReceiver::class.java).apply {
                action = ACTION_DOWNLOAD
                putExtra(EXTRA_DOWNLOAD_URL, url)
                // The receiver passes this ID on to DownloadLauncher.
                putExtra(EXTRA_TRANSFER_FILE_ID, notificationId)
            }, PendingIntent.FLAG_ONE_SHOT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0))
            // The qualified this reads the notification's own color; when it is null, no color is
            // set.
            this@DownloadNotification.color?.let { setColor(it) }
        }

        // Tag plus ID identify the notification, so showing again for the same URL replaces the
        // earlier one.
        nm.notify(url, notificationId, builder.build())
    }

    companion object {

        const val EXTRA_TRANSFER_FILE_ID = "TRANSFER_FILE_ID"
        const val EXTRA_DOWNLOAD_URL = "DOWNLOAD_URL"
        const val ACTION_DOWNLOAD: String = "DOWNLOAD"
    }

}

package com.privator.android_sdk.file_sharing.notification.internal

import android.app.NotificationManager
import android.content.Context

/**
 * Hands a download over from its [DownloadNotification] to the download manager: the notification is removed, as
 * the download manager shows its own.
 */
internal object DownloadLauncher {

    fun launchDownloader(context: Context, url: String, notificationId: Int) =
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(url, notificationId)
}

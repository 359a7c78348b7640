/*
 * Holds the file info, optional extras and title, content text and a listener for one incoming
 * file, and turns them into a download notification on demand. Each asNotification call builds a
 * new DownloadNotification from these values plus the file's URL. It then passes that notification
 * to the listener, tagged DOWNLOADING_FILE, before returning it.
 */
package com.privator.android_sdk.intent.file

import android.content.Context
import android.os.Bundle
import com.privator.android_sdk.file_sharing.model.FileInfo
import com.privator.android_sdk.file_sharing.notification.FileSharingNotification
import com.privator.android_sdk.file_sharing.notification.FileSharingNotificationListener
import com.privator.android_sdk.file_sharing.notification.FileSharingNotificationType
import com.privator.android_sdk.file_sharing.notification.internal.DownloadNotification

/**
 * Configuration object for a incoming file notification
 */
class IncomingFile internal constructor(val fileInfo: FileInfo,
                                        private val extras: Bundle?,
                                        private val title: String?,
                                        private val contentText: String,
                                        private val fileSharingNotificationListener: FileSharingNotificationListener) {

    /**
     * Builds the notification
     *
     * @param context android context
     */
    fun asNotification(context: Context): FileSharingNotification {
        return DownloadNotification(context, title, contentText, extras, fileInfo.fileUrl).also {
            // The listener runs synchronously inside also, so if it throws, the caller gets no
            // notification.
            fileSharingNotificationListener.onCreateNotification(fileInfo, FileSharingNotificationType.DOWNLOADING_FILE, it)
        }
    }
}

/*
 * Shows a notification for each incoming file through a weakly held Context, and does nothing when
 * asked to create a notification.
 */
package com.privator.android_sdk.file_sharing.notification

import android.content.Context
import com.privator.android_sdk.file_sharing.model.FileInfo
import com.privator.android_sdk.intent.file.IncomingFile
import java.lang.ref.WeakReference

internal class ContextNotificationListener constructor(private val contextRef: WeakReference<Context>) : FileSharingNotificationListener {

    override fun onCreateNotification(fileInfo: FileInfo, notificationType: FileSharingNotificationType, notificationStyle: FileSharingNotificationStyle) {}

    override fun onIncomingFile(file: IncomingFile, isDnd: Boolean, isScreenLocked: Boolean) {
        // Once the Context has been garbage collected, get() returns null and the incoming file
        // gets no notification.
        contextRef.get()?.let { file.asNotification(it).show() }
    }

}

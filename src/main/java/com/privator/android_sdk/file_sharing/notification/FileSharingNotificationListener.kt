package com.privator.android_sdk.file_sharing.notification

import com.privator.android_sdk.file_sharing.model.FileInfo
import com.privator.android_sdk.intent.file.IncomingFile

/**
 * FileSharingNotificationListener allows the handling of incoming files and of the notifications created for them
 *
 */
public interface FileSharingNotificationListener {
    /**
     * Called when a file transfer is incoming
     *
     * @param file the received [IncomingFile]
     * @param isDnd        flag that determines whether or not the do not disturb status is on
     * @param isScreenLocked       flag that tells if the screen is locked
     */
    fun onIncomingFile(file: IncomingFile, isDnd: Boolean, isScreenLocked: Boolean)

    /**
     * Executed when there is an attempt to create a notification
     *
     * @param fileInfo the info of the file the notification refers to
     * @param notificationType the type of the notification
     * @param notificationStyle the style of the notification
     */
    fun onCreateNotification(fileInfo: FileInfo, notificationType: FileSharingNotificationType, notificationStyle: FileSharingNotificationStyle)
}

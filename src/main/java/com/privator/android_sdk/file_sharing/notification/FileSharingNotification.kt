package com.privator.android_sdk.file_sharing.notification

import com.privator.android_sdk.notification.BaseNotification

/**
 * A file sharing notification, styled by the [FileSharingNotificationListener] before it is shown
 */
interface FileSharingNotification : BaseNotification<FileSharingNotification>, FileSharingNotificationStyle

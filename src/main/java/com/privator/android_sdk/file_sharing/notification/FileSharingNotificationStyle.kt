package com.privator.android_sdk.file_sharing.notification

import com.privator.android_sdk.notification.BaseNotificationStyle

/**
 * The style of a [FileSharingNotification]
 */
interface FileSharingNotificationStyle : BaseNotificationStyle<FileSharingNotificationStyle>

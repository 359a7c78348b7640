package com.privator.android_sdk.screen_sharing.notification

import com.privator.android_sdk.notification.BaseNotification

/**
 * A screen sharing notification, styled by the [ScreenSharingNotificationListener] before it is shown
 */
interface ScreenSharingNotification : BaseNotification<ScreenSharingNotification>, ScreenSharingNotificationStyle

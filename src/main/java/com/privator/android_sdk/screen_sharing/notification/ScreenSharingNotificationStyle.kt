package com.privator.android_sdk.screen_sharing.notification

import com.privator.android_sdk.notification.BaseNotificationStyle

/**
 * The style of a [ScreenSharingNotification]
 */
interface ScreenSharingNotificationStyle : BaseNotificationStyle<ScreenSharingNotificationStyle>

package com.privator.android_sdk.call.notification

import com.privator.android_sdk.notification.BaseNotificationStyle

/**
 * The style of a call notification
 */
interface CallNotificationStyle : BaseNotificationStyle<CallNotificationStyle>

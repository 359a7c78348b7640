package com.privator.android_sdk.whiteboard.notification

import com.privator.android_sdk.notification.BaseNotification

/**
 * Whiteboard notification
 */
interface WhiteboardNotification : BaseNotification<WhiteboardNotification>, WhiteboardNotificationStyle

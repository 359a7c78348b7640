package com.privator.android_sdk.whiteboard.notification

import com.privator.android_sdk.notification.BaseNotificationStyle

/**
 * Whiteboard notification style
 */
interface WhiteboardNotificationStyle : BaseNotificationStyle<WhiteboardNotificationStyle>

package com.privator.android_sdk.whiteboard

/**
 * The whiteboard a [com.privator.android_sdk.whiteboard.notification.WhiteboardNotificationListener] notification
 * is about
 */
class WhiteboardInfo

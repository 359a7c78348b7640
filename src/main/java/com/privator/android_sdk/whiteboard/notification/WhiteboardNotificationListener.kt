package com.privator.android_sdk.whiteboard.notification

import com.privator.android_sdk.whiteboard.WhiteboardInfo

/**
 * Whiteboard notification listener interface
 */
interface WhiteboardNotificationListener {

    /**
     * on create notification callback
     */
    fun onCreateNotification(whiteboardInfo: WhiteboardInfo, notificationType: WhiteboardNotificationType, notificationStyle: WhiteboardNotificationStyle)

}

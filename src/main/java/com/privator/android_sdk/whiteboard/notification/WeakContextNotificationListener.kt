package com.privator.android_sdk.whiteboard.notification

import android.content.Context
import com.privator.android_sdk.whiteboard.WhiteboardInfo
import java.lang.ref.WeakReference

/**
 * Whiteboard notification listener holding a weak reference to a context
 */
class WeakContextNotificationListener(private val mContext: WeakReference<Context>) : WhiteboardNotificationListener {

    // no notification is created
    override fun onCreateNotification(whiteboardInfo: WhiteboardInfo, notificationType: WhiteboardNotificationType, notificationStyle: WhiteboardNotificationStyle) {
    }
}

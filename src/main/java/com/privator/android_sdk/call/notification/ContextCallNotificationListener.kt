package com.privator.android_sdk.call.notification

import android.content.Context

import com.privator.android_sdk.call.model.CallInfo
import com.privator.android_sdk.intent.call.IncomingCall

import java.lang.ref.WeakReference

/**
 * Shows incoming calls using the referenced context
 */
internal class ContextCallNotificationListener(private val mContext: WeakReference<Context>) : CallNotificationListener {

    /**
     * This listener builds no notifications; it handles only incoming calls.
     */
    override fun onCreateNotification(callInfo: CallInfo, type: CallNotificationType, notificationStyle: CallNotificationStyle) {}

    override fun onIncomingCall(call: IncomingCall, isDnd: Boolean, isScreenLocked: Boolean) {
        // If the referenced context has been collected, the incoming call is not shown at all.
        mContext.get()?.let {
            if (isDnd && !isScreenLocked)  // in DnD with an unlocked screen show a notification instead of the activity
                call.asNotification().show(it)
            else
                call.show(it)
        }
    }
}

/*
 * Defines callbacks for creating a call notification of a given type and style, and for incoming
 * calls with DnD and lock-screen state.
 */
package com.privator.android_sdk.call.notification

import com.privator.android_sdk.call.model.CallInfo
import com.privator.android_sdk.intent.call.IncomingCall

interface CallNotificationListener {

    fun onCreateNotification(callInfo: CallInfo, type: CallNotificationType, notificationStyle: CallNotificationStyle)

    fun onIncomingCall(call: IncomingCall, isDnd: Boolean, isScreenLocked: Boolean)
}

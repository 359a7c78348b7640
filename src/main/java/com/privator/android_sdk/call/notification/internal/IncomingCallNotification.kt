package com.privator.android_sdk.call.notification.internal

import android.content.Context
import android.os.Bundle
import com.privator.android_sdk.R
import com.privator.android_sdk.call.notification.CallForegroundService
import com.privator.android_sdk.call.notification.CallNotificationStyle
import com.privator.android_sdk.notification.BaseNotificationImpl

/**
 * The notification of a ringing call: it rings, and offers to answer or decline; a tap opens the call.
 * [withFullScreen] shows the call screen at once (locked screen), [withLowPriority] posts it silently beside a call
 * screen already shown.
 */
internal class IncomingCallNotification(val context: Context, val title: String?, val extras: Bundle) :
        BaseNotificationImpl<IncomingCallNotification, CallNotificationStyle>(), CallNotificationStyle {

    override var smallIconResInt: Int = R.drawable.ic_privator_audio_call

    private var fullScreen = false
    private var highPriority = true

    fun withFullScreen() = apply { fullScreen = true }

    fun withLowPriority() = apply { highPriority = false }

    override fun show() = CallForegroundService.show(
            context.applicationContext, fullScreen, CHANNEL_ID + if (highPriority) "" else "_low", "Incoming call",
            NOTIFICATION_ID, NOTIFICATION_ID, context.getString(R.string.privator_call_incoming), smallIconResInt, title, color,
            ringtone = highPriority, vibration = highPriority, autoCancel = false,
            clickAction = CallNotificationActionsReceiver.ACTION_OPEN, extras = extras, highPriority = highPriority,
            extraActions = arrayOf(CallNotificationActionsReceiver.ACTION_ANSWER, CallNotificationActionsReceiver.ACTION_DECLINE),
            extraActionsLabels = arrayOf(context.getString(R.string.privator_call_answer), context.getString(R.string.privator_call_decline)))

    companion object {
        const val CHANNEL_ID = "com.privator.android_sdk.notification_channel_IncomingCallNotification"
        val NOTIFICATION_ID = IncomingCallNotification::class.java.simpleName.hashCode()
    }
}

/*
 * Shows the ongoing call notification by passing its fields to CallForegroundService.show. The
 * choices are fixed: no full screen, no ringtone, no vibration, no auto cancel, taps routed to
 * CallNotificationActionsReceiver, and hang up as the one action.
 */
package com.privator.android_sdk.call.notification.internal

import android.content.Context
import android.os.Bundle
import com.privator.android_sdk.R
import com.privator.android_sdk.call.notification.CallForegroundService
import com.privator.android_sdk.call.notification.CallNotificationStyle
import com.privator.android_sdk.notification.BaseNotificationImpl

/**
 * The notification of the call going on (with a timer when the extras ask for "useTimer"): a tap brings the call
 * screen back, its action hangs up.
 */
internal class OngoingCallNotification(val context: Context, val title: String?, val contentText: String, val extras: Bundle) :
        BaseNotificationImpl<OngoingCallNotification, CallNotificationStyle>(), CallNotificationStyle {

    /**
     * The icon is read each time show runs, so a value set after construction is used.
     */
    override var smallIconResInt: Int = R.drawable.ic_privator_audio_call

    /**
     * A missing "useTimer" extra reads as false, which gives no timer.
     */
    override fun show() = CallForegroundService.show(
            context.applicationContext, false, CHANNEL_ID, "Ongoing call", NOTIFICATION_ID, NOTIFICATION_ID, contentText,
            smallIconResInt, title, color, ringtone = false, vibration = false, autoCancel = false,
            clickAction = CallNotificationActionsReceiver.ACTION_OPEN, extras = extras, useTimer = extras.getBoolean("useTimer"),
            extraActions = arrayOf(CallNotificationActionsReceiver.ACTION_HANGUP),
            extraActionsLabels = arrayOf(context.getString(R.string.privator_call_hangup)))

    companion object {
        // CallNotificationChannelMigration deletes this channel; unlike the incoming channel, it
        // has no "_low" variant.
        const val CHANNEL_ID = "com.privator.android_sdk.notification_channel_OngoingCallNotification"
        // String.hashCode depends only on the characters, so the id is the same on every run.
        val NOTIFICATION_ID = OngoingCallNotification::class.java.simpleName.hashCode()
    }
}

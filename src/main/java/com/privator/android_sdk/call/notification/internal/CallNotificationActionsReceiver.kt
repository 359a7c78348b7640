/*
 * Receives the broadcasts sent by a call notification's tap and buttons, and passes each action to
 * the SDK client for the call its call module holds as ongoing. When no call is going on, it only
 * stops the call foreground service.
 */
package com.privator.android_sdk.call.notification.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privator.android_sdk.call.notification.CallForegroundService
import com.privator.android_sdk.client.PrivatorSDKClient

/**
 * Carries out the taps on a call notification: open the call screen, answer, decline or hang up the call.
 */
internal class CallNotificationActionsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val client = PrivatorSDKClient.getInstance() as PrivatorSDKClient
        val call = client.callModuleImpl?.ongoingCall
        // A left-over notification can still fire after its call has ended, and no call action may
        // run then.
        if (call == null) {
            CallForegroundService.stop(context)
            return
        }
        when (intent.action) {
            // Open and answer both show the call screen with the notification's extras, and differ
            // only in the last flag, which is true for answer.
            ACTION_OPEN -> client.showCallActivity(call, intent.extras, false)
            ACTION_ANSWER -> client.showCallActivity(call, intent.extras, true)
            ACTION_DECLINE -> {
                // The notification id comes from the extras, and is 0 when the extra is missing;
                // the service is stopped before the call is declined.
                CallForegroundService.stop(context, intent.getIntExtra(CallForegroundService.callNotificationIdExtra, 0))
                client.declineCall(call)
            }
            // Any other action is ignored.
            ACTION_HANGUP -> client.hangupCall()
        }
    }

    companion object {
        const val ACTION_OPEN = "com.privator.android_sdk.call.notification.ACTION_OPEN"
        const val ACTION_ANSWER = "com.privator.android_sdk.call.notification.ACTION_ANSWER"
        const val ACTION_DECLINE = "com.privator.android_sdk.call.notification.ACTION_DECLINE"
        const val ACTION_HANGUP = "com.privator.android_sdk.call.notification.ACTION_HANGUP"
    }
}

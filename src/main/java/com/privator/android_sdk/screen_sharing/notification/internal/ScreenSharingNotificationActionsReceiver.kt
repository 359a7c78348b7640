/*
 * Handles broadcasts from the screen-sharing notification's actions: it stops sharing, brings the
 * call back to the foreground, or stops the foreground service. On every broadcast it reads the
 * SDK client and the ongoing call from singletons.
 */
package com.privator.android_sdk.screen_sharing.notification.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privator.android_sdk.client.PrivatorSDKClient
import com.privator.android_sdk.intent.call.CallDisplayMode
import com.privator.communication_center.call.IncomingCall
import com.privator.communication_center.call_client.CallClient

internal class ScreenSharingNotificationActionsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val privator = PrivatorSDKClient.getInstance() as PrivatorSDKClient
        val call = CallClient.instance.ongoingCall

        // With no ongoing call there is nothing to act on, so the service is stopped whatever the
        // action.
        if (call == null) {
            ScreenSharingForegroundController.stopService(context)
            return
        }

        // STOP_SCREENSHARE acts only when the call is an IncomingCall. Any unknown or null action
        // stops the service.
        when (intent.action) {
            "STOP_SCREENSHARE" -> {
                (call as? IncomingCall)?.let { privator.stopScreenShare() }
            }
            "ACTION_RESUME" -> {
                // Uses the call module's own ongoing call, not the CallClient call checked above,
                // and is skipped when the module is null.
                privator.callModuleImpl?.setDisplayMode(privator.callModuleImpl!!.ongoingCall!!, CallDisplayMode.FOREGROUND)
            }
            else -> {
                ScreenSharingForegroundController.stopService(context)
            }
        }
    }
}

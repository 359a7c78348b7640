/*
 * Presents an incoming call. show() puts the caller alias into the intent, builds a notification
 * from the intent extras and passes it to the listener. It then picks a full-screen notification,
 * a plain notification, or a direct activity launch. withCapabilities and withOptions add their
 * bundles to the same intent and mirror the settings into the SDK's current ongoing call, so they
 * belong before show().
 */
package com.privator.android_sdk.intent.call

import android.content.Context
import android.os.Build
import com.privator.android_sdk.ForegroundBackgroundOperationsDispatcher
import com.privator.android_sdk.call.model.CallInfo
import com.privator.android_sdk.call.notification.CallNotificationListener
import com.privator.android_sdk.call.notification.CallNotificationType
import com.privator.android_sdk.call.notification.internal.IncomingCallNotification
import com.privator.android_sdk.client.PrivatorSDKClient
import com.privator.android_sdk.intent.PrivatorIntent
import com.privator.android_sdk.sound.isScreenLocked
import com.privator.communication_center.call.Call as OngoingCall
import com.privator.communication_center.call_client.CallClient

@Suppress("SpellCheckingInspection")
class IncomingCallImpl(
    override var callInfo: CallInfo,
    private val privatorIntent: PrivatorIntent,
    private val title: String?,
    private val call: OngoingCall,
    private val callNotificationListener: CallNotificationListener
) : CallImpl(call, callInfo), IncomingCall {

    /**
     * Set only by asNotification(); when true, show() skips every full-screen and activity-launch
     * branch.
     */
    private var asNotification = false

    override fun asNotification(): IncomingCall {
        asNotification = true
        return this
    }

    override fun show(context: Context) {
        privatorIntent.putExtra("INITIATOR_USER_ALIAS_KEY", callInfo.caller)
        // Extras are non-null here because the line above just added one.
        val incomingCallNotification =
            IncomingCallNotification(context, title, privatorIntent.extras!!)

        // The listener receives the notification before any display path runs.
        callNotificationListener.onCreateNotification(
            callInfo,
            CallNotificationType.INCOMING,
            incomingCallNotification
        )

        val isScreenLocked = context.isScreenLocked()

        if (asNotification)
            incomingCallNotification.show()
        else {
            // Example: Android 10 with a locked screen gets full screen; on Android 9 both Q
            // checks fail, so the activity is always started directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isScreenLocked) {
                // Full screen is shown only if android version is Q+ and if the screen is locked

                incomingCallNotification
                    .withFullScreen()
                    .show()

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !ForegroundBackgroundOperationsDispatcher.isForeground) {
                // If previous condition is not met and if app is in background, posts a notification

                incomingCallNotification.show()
            } else {
                //start the call activity only if previous conditions are not met
                privatorIntent.setClassName(context, privatorIntent.component!!.className)
                context.startActivity(privatorIntent)

                // A low-priority notification is still shown alongside the started activity.
                incomingCallNotification
                    .withLowPriority()
                    .show()
            }
        }
    }

    /**
     * Copies the flags into a fresh CallCapabilities for the SDK's ongoing call, which is updated
     * only when it is a CallImpl; the intent always gets the bundle.
     */
    override fun withCapabilities(capabilities: CallCapabilities): IncomingCall {
        (PrivatorSDKClient.getInstance().callModule?.ongoingCall as? CallImpl)?.callCapabilities =
            CallCapabilities(
                chat = capabilities.chat,
                fileSharing = capabilities.fileSharing,
                screenSharing = capabilities.screenSharing,
                whiteboard = capabilities.whiteboard
            )
        privatorIntent.putExtras(capabilities._bundle)
        return this
    }

    override fun withOptions(options: IncomingCallOptions): IncomingCall {
        // Recording comes from the current client call's options, or false when there is no call
        // or no options, since IncomingCallOptions has no recording flag; auto-answer reaches only
        // the intent extras.
        val recording = CallClient.instance.ongoingCall?.options?.record ?: false
        (PrivatorSDKClient.getInstance().callModule?.ongoingCall as? CallImpl)?.callOptions =
            CallOptions(
                recordingEnabled = recording,
                backCameraAsDefault = options.backCameraAsDefault,
                disableProximitySensor = options.disableProximitySensor
            )
        privatorIntent.putExtras(options._bundle)
        return this
    }
}

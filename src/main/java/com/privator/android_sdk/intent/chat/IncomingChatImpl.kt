/*
 * Presents a received chat message either as a notification or by launching the chat activity. The
 * configuration methods mutate the asNotification flag and the shared PrivatorIntent's extras, and
 * show reads both, so they must run before show. show builds a ChatMessageNotification from the
 * intent's extras, then picks one path by checking in order the explicit flag, a locked screen on
 * Android 10 or later, and a backgrounded app on Android 10 or later, falling back to starting the
 * activity.
 */
package com.privator.android_sdk.intent.chat

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import com.privator.android_chat_sdk.IncomingChatMessage
import com.privator.android_sdk.ForegroundBackgroundOperationsDispatcher
import com.privator.android_sdk.chat.model.ChatInfo
import com.privator.android_sdk.chat.notification.ChatNotificationListener
import com.privator.android_sdk.chat.notification.internal.ChatMessageNotification
import com.privator.android_sdk.intent.PrivatorIntent
import com.privator.android_sdk.intent.call.CallCapabilities
import com.privator.android_sdk.intent.call.CallOptions
import com.privator.android_sdk.sound.isScreenLocked
import com.privator.android_sdk.utils.mergeMissing
import com.privator.communication_center.call.Call

/**
 * @param chatInfo basic info about the chat
 * @param incomingChatMessage Received chat message
 * @param privatorIntent PrivatorIntent used to launch the chat
 * @param title Title to be shown as notification in the case is notifying the chat
 * @param chatNotificationListener Used to notify the app of the new chat notification
 * @suppress
 * @exclude
 */
class IncomingChatImpl internal constructor(override var chatInfo: ChatInfo, private val incomingChatMessage: IncomingChatMessage,
                                            private val privatorIntent: PrivatorIntent, private val title: String?, private val chatNotificationListener: ChatNotificationListener) : ChatImpl(chatInfo), IncomingChat {

    /**
     * Set only by asNotification() and never cleared, so once set, every later show() posts a
     * notification.
     */
    private var asNotification: Boolean = false

    /** @suppress */
    @SuppressLint("NewApi")
    override fun asNotification(): IncomingChat {
        asNotification = true
        return this
    }

    /** @suppress */
    @SuppressLint("NewApi")
    override fun show(context: Context) {

        // Written before the notification is built so that the notification's extras include the
        // author as initiator.
        privatorIntent.putExtra("INITIATOR_USER_ALIAS_KEY", incomingChatMessage.author)

        // Intent.getExtras returns a copy, so extras added to privatorIntent after this line are
        // absent from the notification; the !! cannot fail here because the putExtra above
        // guarantees extras exist.
        val chatNotification = ChatMessageNotification(context, title, incomingChatMessage, privatorIntent.extras!!)

        val isScreenLocked = context.isScreenLocked()

        // Branches are tested in order, so the explicit flag wins even on a locked screen; below
        // Android 10 only the flag or the activity launch applies.
        when {
            //Throws a notification
            asNotification -> {
                // The listener receives the chat info and notification before it is shown; the
                // locked-screen branch skips this callback.
                chatNotificationListener.onCreateNotification(chatInfo, chatNotification)
                chatNotification.show()
            }
            // Show a notification that launches the activity if screen is locked
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isScreenLocked -> chatNotification.enableLaunchActivity().show()
            // Show a notification if app is backgrounded
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !ForegroundBackgroundOperationsDispatcher.isForeground -> {
                chatNotificationListener.onCreateNotification(chatInfo, chatNotification)
                chatNotification.show()
            }
            // Start activity if chat.with(USER).asNotification is false
            else -> {
                // The !! throws if the intent has no component; setClassName keeps the class name
                // but binds it to this context's package.
                val component = privatorIntent.component!!
                privatorIntent.setClassName(context, component.className)
                context.startActivity(privatorIntent)
            }
        }
    }

    /** @suppress */
    override fun withAudioCallCapability(callCapabilities: CallCapabilities, callOptions: CallOptions): IncomingChat {
        // Unlike ChatIntentOptions, the nested bundle goes straight into the intent's extras, so
        // an activity launch sees it and a notification sees it only if this runs before show.
        val callBundle = Bundle()
        callBundle.mergeMissing(callOptions._bundle)
        callBundle.mergeMissing(callCapabilities._bundle)
        callBundle.putString("CALL_DIRECTION_KEY", Call.Direction.OUTGOING.name)

        privatorIntent.putExtra("CHAT_WITH_AUDIO_CALL_CAPABILITY_KEY", callBundle)
        return this
    }

    /** @suppress */
    override fun withAudioUpgradableCallCapability(callCapabilities: CallCapabilities, callOptions: CallOptions): IncomingChat {
        val callBundle = Bundle()
        callBundle.mergeMissing(callOptions._bundle)
        callBundle.mergeMissing(callCapabilities._bundle)
        callBundle.putString("CALL_DIRECTION_KEY", Call.Direction.OUTGOING.name)

        // Same assembly as the audio method; only the extra's key differs.
        privatorIntent.putExtra("CHAT_WITH_AUDIO_UPGRADABLE_CALL_CAPABILITY_KEY", callBundle)
        return this
    }

    /** @suppress */
    override fun withAudioVideoCallCapability(callCapabilities: CallCapabilities, callOptions: CallOptions): IncomingChat {
        val callBundle = Bundle()
        callBundle.mergeMissing(callOptions._bundle)
        callBundle.mergeMissing(callCapabilities._bundle)
        callBundle.putString("CALL_DIRECTION_KEY", Call.Direction.OUTGOING.name)

        // Same again under the audio-video key; all three kinds can coexist on one intent.
        privatorIntent.putExtra("CHAT_WITH_AUDIO_VIDEO_CALL_CAPABILITY_KEY", callBundle)
        return this
    }

}

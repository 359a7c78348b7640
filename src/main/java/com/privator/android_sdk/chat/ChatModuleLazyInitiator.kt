package com.privator.android_sdk.chat

import android.content.Context
import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.IncomingChatMessage
import com.privator.android_chat_sdk.OnLastUnreadMessageListener
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.chat.model.ChatLazyLoadingEvent
import com.privator.android_sdk.module.PrivatorModuleStatus
import com.privator.android_sdk.notification.PrivatorNotificator
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.OnCustomEventObserver
import com.privator.communication_center.call_client.CallClientInstance
import org.json.JSONObject

/**
 * Implementation of the [OnCustomEventObserver] that receives auth request for a ChatModule lazy loading on a call.
 */
internal class ChatModuleLazyInitiator(private val applicationContext: Context,
                                       private val myAlias: String,
                                       private val callClient: CallClientInstance,
                                       private val chatModule: ChatModule) : OnCustomEventObserver {

    companion object {
        const val TAG = "ChatModuleLazyInitiator"
        // name of the event that begins the ChatModule lazy loading
        const val CHAT_LAZY_LOADING_EVENT = "user:authenticate_twilio_chat"
    }

    override val eventNames: List<String> = listOf(CHAT_LAZY_LOADING_EVENT)

    fun enable() = callClient.addCustomEventObserver(this)

    override fun onEventReceived(event: CustomEvent) {
        // if status is connected do nothing
        if (chatModule.status == PrivatorModuleStatus.CONNECTED) return

        // eventNames already lists only this event, but the name is checked again before acting on
        // it.
        if (event.eventName != CHAT_LAZY_LOADING_EVENT) return

        // start chat SDK
        (chatModule as ChatModuleImpl).start()

        // The chat start above is requested even when the payload below is missing or cannot be
        // read.
        val privatorSDK = PrivatorSDK.getInstance() as PrivatorSDK

        privatorSDK.logger?.debug(TAG, "Chat Module lazy loading request has been received. ChatModule is starting...")

        // no event payload to read
        if (event.data == null) return

        // get channel name to filter out own alias from channelName
        val data = event.data as Array<*>
        // Only the first element of the event data is read, and it must be a JSONObject.
        val jsonObj = data[0] as JSONObject

        // If the "data" object is missing, ch is null, and nothing is done beyond starting the
        // chat.
        val ch = jsonObj.optJSONObject("data")?.toString()

        ch?.let {

            val event: ChatLazyLoadingEvent = (PrivatorSDK.getInstance()!! as PrivatorSDK).gson.fromJson(ch, ChatLazyLoadingEvent::class.java)

            // For example, with channel "alice#bob" and myAlias "alice", otherAlias becomes "bob".
            // If every part equals myAlias, no message is fetched.
            event.channelUniqueName?.let { channelName ->
                // split the channelName obtaining a array of 2 strings: []<uniqueName-1>#<uniqueName-2>
                val splittedNames = channelName.split("#")
                // get the other user alias name from the splittedNames array
                val otherAlias = splittedNames.firstOrNull { it != myAlias }

                // get last unread message
                otherAlias?.let {
                    // The last unread message from the other user is fetched. A null result
                    // produces no notification.
                    ChatClient.getInstance().getLastUnreadMessageForChat(otherAlias, object : OnLastUnreadMessageListener {
                        // the retrieved message is sent as system notification
                        override fun onLastUnreadMessage(lastMessage: IncomingChatMessage) {
                            // for last unread message as notification
                            lastMessage?.let {
                                // notify chat listeners
                                privatorSDK.logger?.debug(TAG, "Received last message for chat with $otherAlias. Incoming message will be notified as system notification.")
                                privatorSDK.let {
                                    PrivatorNotificator.notifyChatListeners(applicationContext.applicationContext, privatorSDK, lastMessage)
                                }
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * This is the counterpart of enable(). It removes this observer from the call client.
     */
    fun disable() = callClient.removeCustomEventObserver(this)
}

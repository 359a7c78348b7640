package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.persistence.ChannelDao
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.twilio.chat.Channel

/**
 * A recursive watcher for the messages dispatch.
 * When invoked with a chat message, it retrieves the messages of the channel that follow it.
 *
 * @param chatClient [ChatClient] the main chat client
 * @param channel [Channel] the channel the message belongs to
 * @param roomStructureKey [String] the key of the room the message belongs to
 * @param observer [OnIncomingChatMessageObserver] the observer for the actions
 * @param onLastUnreadMessage [OnLastUnreadMessageListener] the callback passed on to the message retrieval
 * @param channelDao [ChannelDao] dao for the used channel
 */
internal class LastMessageRecursion(
        private val chatClient: ChatClient,
        private val channel: Channel,
        private val roomStructureKey: String,
        private val observer: OnIncomingChatMessageObserver?,
        private val onLastUnreadMessage: OnLastUnreadMessageListener?,
        private val channelDao: ChannelDao) : Function1<ChatMessage, Unit> {

    /**
     * Continues retrieval after the given message, reusing the channel, room key, observer and
     * callback fixed at construction, so the same instance can be passed along as the next
     * continuation.
     */
    override fun invoke(message: ChatMessage) {
        chatClient.recursivelyGetMessagesAfter(
               channel,
                roomStructureKey,
                message,
                null,
                observer = observer,
                onLastUnreadMessage = onLastUnreadMessage,
        )
    }
}

package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.commons.IO
import com.privator.android_chat_sdk.persistence.ChannelDao
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.Message

/**
 * Receives one page of the messages that follow the newest stored one and stores them. A full page asks for the
 * next; after the last page, each collected message of another user goes to [observer], and the newest of them to
 * [onLastUnreadMessage].
 */
internal class MessagesAfterListener(
        private val chatClient: ChatClient,
        private val channelLocalId: String,
        private val channelDao: ChannelDao,
        private val messages: MutableList<ChatMessage>,
        private val onLastUnreadMessage: OnLastUnreadMessageListener?,
        private val observer: OnIncomingChatMessageObserver?,
        private val channel: Channel
) : CallbackListener<List<Message>>() {

    override fun onSuccess(page: List<Message>?) = IO {
        val dbChannel = channelDao.getChannelByLocalId(channelLocalId) ?: return@IO
        val received = page.orEmpty().map { ChatMessage(it).apply { channelRef = dbChannel.id!! } }
        chatClient.chatMessageRepository?.insertMessages(received)
        messages.addAll(received)
        if (received.size >= PAGE_SIZE) {
            chatClient.recursivelyGetMessagesAfter(channel, channelLocalId, received.last(), messages, observer, onLastUnreadMessage)
            return@IO
        }
        val myAlias = chatClient.myAlias ?: return@IO
        val incoming = messages.filter { it.author != myAlias }.map { it.toIncomingChatMessage(channelLocalId, myAlias, dbChannel) }
        incoming.forEach { observer?.onIncomingChatMessage(it) }
        incoming.lastOrNull()?.let { onLastUnreadMessage?.onLastUnreadMessage(it) }
    }

    companion object {
        private const val PAGE_SIZE = 50
    }
}

package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.persistence.ChannelDao
import com.privator.android_chat_sdk.persistence.entities.ChatMessage

/**
 * Given the newest stored message of the chat [channelLocalId] (null when none is stored), asks the channel for
 * the messages that follow it, for [observer] and [onLastUnreadMessage]. Nothing is asked once the chat's channel
 * is gone, locally or online.
 */
internal class LastMessageCallback(
        private val channelLocalId: String,
        private val observer: OnIncomingChatMessageObserver?,
        private val onLastUnreadMessage: OnLastUnreadMessageListener?,
        private val channelDao: ChannelDao
) : (ChatMessage?) -> Unit {

    override fun invoke(lastMessage: ChatMessage?) {
        val client = ChatClient.instance ?: return
        channelDao.getChannelByLocalId(channelLocalId) ?: return
        val channel = client.channelRepository?.channels?.get(channelLocalId) ?: return
        client.recursivelyGetMessagesAfter(channel, channelLocalId, lastMessage, null, observer, onLastUnreadMessage)
    }
}

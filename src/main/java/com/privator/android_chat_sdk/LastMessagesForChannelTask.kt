/*
 * Loads the latest stored message of a Twilio Channel once that channel is fully synchronized.
 * When the status is already ALL, the channel is stored and its database row is looked up.
 * LastMessageCallback then handles the fetched message. Otherwise a one-shot listener waits for
 * ALL, re-enters through client.getLastMessagesForChannel, and removes itself.
 */
package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import com.privator.android_chat_sdk.persistence.ChannelSyncListener
import com.twilio.chat.Channel

/**
 * Last message for channel task
 *
 * @property client [ChatClient]
 * @property channel [Channel]
 * @property observer [OnIncomingChatMessageObserver]
 * @property onLastUnreadMessage [OnLastUnreadMessageListener]
 *
 * @constructor Creates [LastMessagesForChannelTask] element
 */
internal class LastMessagesForChannelTask(
        private val client: ChatClient,
        private val channel: Channel,
        private val observer: OnIncomingChatMessageObserver?,
        private val onLastUnreadMessage: OnLastUnreadMessageListener?
) : () -> Unit {

    override fun invoke() {
        if (channel.synchronizationStatus == Channel.SynchronizationStatus.ALL) {
            val channelDao = PrivatorChatDatabase.provider
                    .getDatabase(client.applicationContext.get()!!)
                    ?.channelDao()!!

            // If no room key exists for the channel, nothing is stored or fetched.
            val localChatId = client.channelRepository?.getRoomStructureKeyForChannel(channel)
            localChatId?.let {
                client.channelRepository?.storeChannel(channel)
                val dbChannel = channelDao.getChannelByLocalId(localChatId)

                // The fetch runs only when the stored row has an id.
                dbChannel?.id?.let { channelRowId ->
                    client.chatMessageRepository?.fetchFirstMessageFrom(
                            channelRowId,
                            LastMessageCallback(localChatId, observer, onLastUnreadMessage, channelDao)
                    )
                }
            }
        } else
            channel.addListener(object : ChannelSyncListener(Channel.SynchronizationStatus.ALL) {
                override fun onSyncronizationFinished(channel: Channel) {
                    // Goes through the client entry point again rather than repeating the work
                    // here, so the ALL branch above runs with the synced channel.
                    client.getLastMessagesForChannel(channel, observer, onLastUnreadMessage)
                    channel.removeListener(this)
                }
            })
    }
}

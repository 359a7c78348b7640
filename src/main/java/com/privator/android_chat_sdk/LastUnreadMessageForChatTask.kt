package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.model.RetrieveLastMessagesRequest
import com.privator.android_chat_sdk.persistence.ChannelSyncListener
import com.twilio.chat.Channel

/**
 * Callback for action done on last unread message for provided chat
 *
 * @property client [ChatClient]
 * @property alias [String]
 * @property onLastUnreadMessage [OnLastUnreadMessageListener]
 *
 * @constructor Creates [LastUnreadMessageForChatTask] element
 */
internal class LastUnreadMessageForChatTask(
        private val client: ChatClient,
        private val alias: String,
        private val onLastUnreadMessage: OnLastUnreadMessageListener
) : () -> Unit {

    override fun invoke() {

        if (client.state == ChatClientState.UNINITIALIZED)
            return
        else if (client.state != ChatClientState.ONLINE) {
            client.retrieveLastMessagesRequests.find { it.alias == alias }
                    ?: run {
                        client.retrieveLastMessagesRequests.add(
                                RetrieveLastMessagesRequest(
                                        alias,
                                        onLastUnreadMessage
                                )
                        )
                    }
            return
        } else {
            val channelId = client.channelRepository?.generateRoomStructureKey(client.myAlias!!, alias)!!
            client.createChannelIfNeeded(alias, channelId, null)
            // The client is ONLINE before it has retrieved its channels: a chat whose channel the repository doesn't
            // hold yet is kept, as when offline, and answered once its channel syncs.
            val channel = client.channelRepository?.channels?.get(channelId) ?: run {
                client.retrieveLastMessagesRequests.find { it.alias == alias } ?: client.retrieveLastMessagesRequests.add(RetrieveLastMessagesRequest(alias, onLastUnreadMessage))
                return
            }
            channel.addListener(object : ChannelSyncListener(Channel.SynchronizationStatus.ALL) {
                override fun onSyncronizationFinished(channel: Channel) {
                    channel.removeListener(this)
                    client.getLastMessagesForChannel(channel, null, onLastUnreadMessage)
                    client.retrieveLastMessagesRequests.find { it.alias == alias }?.run {
                        client.retrieveLastMessagesRequests.remove(this)
                    }
                }
            })
        }
    }
}

/*
 * Turns Twilio client events into ChatClient state changes, persistence updates and restarts.
 * Connection changes move ChatClient between ONLINE and OFFLINE and reset the reconnection
 * counters, while errors schedule a delayed start(). Channels are retrieved only when the
 * connection is up (state ONLINE) and the synchronization status kept in twilioClientState is
 * COMPLETED, whichever of the two arrives last triggers the retrieval. Joined channels are
 * persisted once their own synchronization finishes, and last-message updates feed
 * incoming-message notifications.
 */
package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.persistence.ChannelSyncListener
import com.twilio.chat.Channel
import com.twilio.chat.ChatClientListener
import com.twilio.chat.ErrorInfo
import com.twilio.chat.User
import com.twilio.chat.ChatClient as TwilioChatClient

/**
 * Listener for the chat client updates
 *
 * @param chatClient [ChatClient] the chat client associated with this listener
 * @param twilioClient [TwilioChatClient] the twilio client to use
 */
internal class ClientEventListener(private val chatClient: ChatClient, private val twilioClient: TwilioChatClient) : ChatClientListener {

    /**
     * Nothing is stored at join time. Persistence waits until the channel reports its
     * synchronization finished, and channels without a room structure key are skipped.
     */
    override fun onChannelJoined(channelAdded: Channel?) {
        // start subscribing to onSyncronization changes of the channel
        channelAdded?.addListener(object : ChannelSyncListener() {
            override fun onSyncronizationFinished(channel: Channel) {
                // Get the room structure key for the channel and persist the channel
                if (chatClient.channelRepository == null || chatClient.chatClient == null) return
                // Both channelRepository and chatClient.chatClient were checked non-null just
                // above, and the !! here and below depend on that check.
                val roomStructureKey = chatClient.channelRepository!!.getRoomStructureKeyForChannel(channel)
                        ?: return
                // add channel to the persistence for future retrievals
                chatClient.channelRepository?.addChannel(chatClient.chatClient!!, channel, roomStructureKey)
                // if the channel belongs to the current chat room
                if (roomStructureKey == chatClient.currentChatRoomStructureKey)
                    // Only the controller of the room currently open is refreshed; channels of
                    // other rooms are only persisted.
                    chatClient.currentChatController?.setupChannel(roomStructureKey)
            }
        })
    }

    override fun onChannelUpdated(updatedChannel: Channel?, updateReason: Channel.UpdateReason?) {
        // Client has been stopped
        if (chatClient.state == ChatClientState.STOPPED)
            return

        ChatCommunicationCenter.instance?.logger?.verbose(4096, message = chatClient.TAG + " | channel updated...")
        ChatCommunicationCenter.instance?.logger?.debug(4096, message = chatClient.TAG + " | channel  " + updatedChannel + " updated with reason " + updateReason)

        // These guards return quietly when there is no Twilio client, when the channel or its
        // status is missing, or when the application context has been released.
        if (chatClient.chatClient == null)
            return

        if (updatedChannel == null || updatedChannel.status == null)
            return

        if (chatClient.applicationContext.get() == null)
            return

        val roomStructureKey = chatClient.channelRepository?.getRoomStructureKeyForChannel(updatedChannel)
                ?: return
        // Only LAST_MESSAGE updates fetch messages, and only for rooms where
        // canDisplayNotificationForChannel allows it. The results go to onIncomingChatObservable.
        if (updateReason == Channel.UpdateReason.LAST_MESSAGE && chatClient.canDisplayNotificationForChannel(roomStructureKey))
            chatClient.getLastMessagesForChannel(updatedChannel, chatClient.onIncomingChatObservable, null)
    }

    override fun onChannelAdded(channelAdded: Channel?) {}
    override fun onChannelDeleted(channel: Channel?) {
        // runCatching absorbs the NullPointerException from channel!! when the argument is null,
        // and any exception thrown by deleteChannel.
        kotlin.runCatching {
            chatClient.channelRepository?.deleteChannel(channel!!, null)
        }
    }

    override fun onChannelInvited(channel: Channel?) {}
    override fun onChannelSynchronizationChange(channel: Channel?) {}
    override fun onClientSynchronization(status: TwilioChatClient.SynchronizationStatus?) {
        // Client has been stopped
        if (chatClient.state == ChatClientState.STOPPED)
            return
        ChatCommunicationCenter.instance?.logger?.verbose(4096, message = chatClient.TAG + " | client sync ...")
        ChatCommunicationCenter.instance?.logger?.debug(4096, message = chatClient.TAG + " | client sync with status " + status)

        // The status is stored even when it is not COMPLETED, because the CONNECTED branch reads
        // it later.
        chatClient.twilioClientState = status
        // Retrieval needs a completed sync and an ONLINE state. If the connection is not up yet,
        // the CONNECTED handler does the retrieval instead.
        if (status === TwilioChatClient.SynchronizationStatus.COMPLETED && chatClient.state == ChatClientState.ONLINE)
            chatClient.channelRepository?.retrieveChannels(twilioClient)
    }

    override fun onConnectionStateChange(connectionState: TwilioChatClient.ConnectionState?) {
        ChatCommunicationCenter.instance?.logger?.info(4096, message = chatClient.TAG + " | client connection state changed...")
        ChatCommunicationCenter.instance?.logger?.debug(4096, message = chatClient.TAG + " | client connection " + connectionState)
        when (connectionState) {
            // Example: sync COMPLETED arrives while the state is OFFLINE, so nothing is fetched. A
            // later CONNECTED sets ONLINE, sees twilioClientState COMPLETED and retrieves the
            // channels.
            TwilioChatClient.ConnectionState.CONNECTED -> {
                chatClient.changeState(ChatClientState.ONLINE)
                if (chatClient.twilioClientState === TwilioChatClient.SynchronizationStatus.COMPLETED)
                    chatClient.channelRepository?.retrieveChannels(twilioClient)

                // Each subscribed user is passed to the open chat controller, so its user data is
                // refreshed after reconnecting.
                chatClient.chatClient?.users?.subscribedUsers?.forEach {
                    chatClient.currentChatController?.updateUser(it)
                }

                // on restored connection reset attempts
                chatClient.reconnectionJob = null
                chatClient.reconnectionAttempts = 0
            }
            // While CONNECTING, the repository is marked offline and the counters are reset, but
            // no restart is scheduled here.
            TwilioChatClient.ConnectionState.CONNECTING -> {
                chatClient.changeState(ChatClientState.OFFLINE)
                chatClient.channelRepository?.offline()
                // reset reconnection attempts
                chatClient.reconnectionJob = null
                chatClient.reconnectionAttempts = 0
            }
            else -> {
                chatClient.offlineMode {
                    chatClient.changeState(ChatClientState.OFFLINE)
                }
                chatClient.reconnectionJob = null
                chatClient.reconnectionAttempts = 0
            }
        }
    }

    override fun onError(errorInfo: ErrorInfo?) {
        // Client has been stopped
        if (chatClient.state == ChatClientState.STOPPED)
            return
        ChatCommunicationCenter.instance?.logger?.error(4096, message = chatClient.TAG + " | client error " + errorInfo)
        // Unlike connection state changes, errors schedule a restart. The delay depends on
        // reconnectionAttempts, which connection state changes and a successful creation reset to
        // zero.
        chatClient.offlineMode {
            chatClient.changeState(ChatClientState.OFFLINE)
            chatClient.reconnectionJob = chatClient.retryWithDelayFactor(chatClient.reconnectionAttempts) { chatClient.start() }
        }
    }

    override fun onNotificationFailed(errorInfo: ErrorInfo?) {}
    override fun onNotificationSubscribed() {}
    override fun onAddedToChannelNotification(channelSid: String?) {}
    override fun onInvitedToChannelNotification(channelSid: String?) {}
    override fun onRemovedFromChannelNotification(channelSid: String?) {}
    override fun onNewMessageNotification(channelSid: String?, messageSid: String?, messageIndex: Long) {}

    /**
     * Both token events call start(), the same entry point used for error retries.
     */
    override fun onTokenAboutToExpire() {
        ChatCommunicationCenter.instance?.logger?.verbose(4096, message = chatClient.TAG + " | token is about to expire");
        // token is about to expire so we restart the chat client to refresh the token
        chatClient.start()
    }

    override fun onTokenExpired() {
        ChatCommunicationCenter.instance?.logger?.verbose(4096, message = chatClient.TAG + " | token has expired");
        // token has expired so we restart the chat client to refresh the token
        chatClient.start()
    }

    /**
     * Subscription changes are only logged. User data reaches the chat controller through
     * onUserUpdated and the CONNECTED branch.
     */
    override fun onUserSubscribed(user: User?) {
        if (user == null) return
        ChatCommunicationCenter.instance?.logger?.verbose(4096, message = chatClient.TAG + " | user " + user.identity + " subscribed...")
    }

    override fun onUserUnsubscribed(user: User?) {
        if (user == null) return
        ChatCommunicationCenter.instance?.logger?.verbose(4096, message = chatClient.TAG + " | user " + user.identity + " unsubscribed...")
    }

    override fun onUserUpdated(user: User?, updateReason: User.UpdateReason?) {
        // update the user if now is online
        if (user == null || updateReason !== User.UpdateReason.REACHABILITY_ONLINE)
            return
        chatClient.currentChatController?.updateUser(user)
    }
}

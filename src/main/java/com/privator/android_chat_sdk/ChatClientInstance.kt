/*
 * Declares what the chat client offers: a mutable user alias, state and two repositories;
 * lifecycle calls from init, which takes a context and alias, through dispose; chat-opening,
 * notification and unread-message requests whose results arrive through listener or observer
 * callbacks; and add and remove calls for state and incoming-message observers.
 */
package com.privator.android_chat_sdk

import android.content.Context
import com.privator.android_chat_sdk.persistence.ChannelRepositoryInstance
import com.privator.android_chat_sdk.persistence.ChatMessageRepository

/**
 * The chat client as [ChatClient.getInstance] hands it out: its user, state and repositories, its lifecycle
 * (init, start, stop, resume, dispose), chats, notifications and observers.
 */
internal interface ChatClientInstance {
    var myAlias: String?
    var state: ChatClientState
    var channelRepository: ChannelRepositoryInstance?
    var chatMessageRepository: ChatMessageRepository?

    fun init(context: Context, alias: String)
    fun start()
    fun stop()
    fun resume()
    fun dispose()
    fun openChat(alias: String, onOnChatReadyListener: OnChatReadyListener?)
    /**
     * The outcome comes back through the observer, not as a return value.
     */
    fun handleNotification(data: String, onNotificationObserver: OnNotificationObserver)
    fun getLastUnreadMessageForChat(alias: String, onLastUnreadMessage: OnLastUnreadMessageListener)
    fun addChatClientStateObserver(chatClientObserver: ChatClientObserver)
    fun removeChatClientStateObserver(chatClientObserver: ChatClientObserver)
    fun addIncomingChatMessageObserver(observer: OnIncomingChatMessageObserver)
    fun removeIncomingChatMessageObserver(observer: OnIncomingChatMessageObserver)
    fun removeObservers()
    fun clearUserCache()
}

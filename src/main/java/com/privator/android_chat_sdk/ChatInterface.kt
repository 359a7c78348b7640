/*
 * Callbacks a chat view receives for connection changes, message loading and arrival, and a user's
 * typing and online status, where lastLogin may be null.
 */
package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.persistence.entities.ChatMessage

internal interface ChatInterface {
    fun onConnected()
    fun onDisconnected()
    fun onFirstMessagesLoadingStarted()
    fun onAfterMessagesAdded(messages: List<ChatMessage>)
    fun onMessagesLoaded()
    fun onMessageAdded(message: ChatMessage)
    fun onUserTyping(started: Boolean)
    fun onUserStatusUpdate(alias: String, isOnline: Boolean, lastLogin: String?)
}

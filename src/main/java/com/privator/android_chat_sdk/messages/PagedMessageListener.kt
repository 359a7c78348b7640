/*
 * Callbacks through which a message source reports pages of ChatMessage (initial, older and newer
 * loads), plus single-message additions, and updates or deletions with a list position.
 */
package com.privator.android_chat_sdk.messages

import com.privator.android_chat_sdk.persistence.entities.ChatMessage

interface PagedMessageListener {

    fun onPreviousLoading(chatMessages: List<ChatMessage>)

    fun onAfterLoading(chatMessages: List<ChatMessage>)

    fun onMessageAdded(chatMessage: ChatMessage)

    fun onMessageUpdated(chatMessage: ChatMessage, position: Int)

    fun onMessageDeleted(chatMessage: ChatMessage, position: Int)

    fun onInitialLoading(chatMessages: List<ChatMessage>, fromNetwork: Boolean)
}

package com.privator.android_chat_sdk.persistence

import com.privator.android_chat_sdk.persistence.entities.ChatMessage

/**
 * Message dao
 */
interface MessageDao {


    /**
     * Insert message
     *
     * @param message
     */
    fun insertMessage(message: ChatMessage): Long


    /**
     * Get messages after
     *
     * @param channelRef
     * @param messageIndex
     * @param limit
     */
    fun getMessagesAfter(channelRef: Long, messageIndex: Long, limit: Int): List<ChatMessage>

    /**
     * Delete all messages for channel
     *
     * @param channelRef
     */
    fun deleteAllMessagesForChannel(channelRef: Long)

    /**
     * Get messages by author
     *
     * @param channelRef
     * @param author
     */
    fun getMessagesByAuthor(channelRef: Long, author: String) : Array<ChatMessage>

    /**
     * Get message
     *
     * @param messageIndex
     * @param channelRef
     */
    fun getMessage(messageIndex: Long, channelRef: Long): ChatMessage?

    /**
     * Update message
     *
     * @param message
     */
    fun updateMessage(message: ChatMessage)

    /**
     * Get messages before
     *
     * @param channelRef
     * @param messageIndex
     * @param limit
     */
    fun getMessagesBefore(channelRef: Long, messageIndex: Long, limit: Int): List<ChatMessage>

    /**
     * Get message by timestamp
     *
     * @param tstamp
     * @param channelRef
     */
    fun getMessageByTimestamp(tstamp: Long, channelRef: Long): ChatMessage?

    /**
     * Count
     *
     */
    fun count(): Long

    /**
     * Delete message at
     *
     * @param channelRef
     * @param index
     */
    fun deleteMessageAt(channelRef: Long, index: Long)

    /**
     * Remove message
     *
     * @param message
     */
    fun removeMessage(message: ChatMessage)
}

/*
 * Writes chat messages through MessageDao and matches a locally pending message with its server
 * copy. All writes go through insertOrUpdateMessage. Single saves run inside IO, and batches run
 * inside a Room transaction. The first-message lookup also runs in IO and hands its result to a
 * callback.
 */
package com.privator.android_chat_sdk.persistence

import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.ChatCommunicationCenter
import com.privator.android_chat_sdk.commons.IO
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import org.json.JSONObject

internal class ChatMessageRepository(private val dao: MessageDao) {

    val tag = "PRIVATOR MESSAGE REPOSITORY"

    /**
     * The message attributes must be a valid JSON object. Its "pending_insertion_<myAlias>" long,
     * which is 0 when absent, is used as a timestamp to look up a row in the same channel. If a
     * row is found, it is updated or left alone, and the method returns. Otherwise the insert path
     * runs.
     */
    private fun insertOrUpdateMessage(message: ChatMessage, runnable: (() -> Unit)?) {
        val attributes = JSONObject(message.attributes)
        dao.getMessageByTimestamp(attributes.optLong("pending_insertion_${ChatClient.getInstance().myAlias ?: ""}"), message.channelRef)
                ?.let {
                    // An index other than -1 means the stored row is already confirmed, so nothing
                    // is written and runnable is not called.
                    if (it.messageIndex != -1L) {
                        ChatCommunicationCenter.instance?.logger?.warn(4096, message = "$tag | trying to update message incorrectly")
                        return
                    }

                    it.apply {
                        messageSid = message.messageSid
                        timestamp = message.timestamp
                        messageIndex = message.messageIndex
                        // The incoming message takes the stored row's id, so the caller sees which
                        // row now holds it.
                        message.id = id!!
                        dao.updateMessage(it)
                        runnable?.invoke()
                    }
                    ChatCommunicationCenter.instance?.logger?.debug(4096, message = "$tag | updated message with index ${message.messageIndex} into the database")
                    return
                }

        // An exception from the DAO is only logged, and runnable is then not called. For example,
        // index 7 in channel 3 already stored gives id -1, and runnable still runs.
        try {
            // an already stored message keeps no new id
            message.id = if (message.messageIndex == -1L) dao.insertMessage(message)
            else if (dao.getMessage(message.messageIndex, message.channelRef) == null) dao.insertMessage(message) else -1L
            runnable?.invoke()
            ChatCommunicationCenter.instance?.logger?.debug(4096, message = "$tag | inserted message with index ${message.messageIndex} into the database")
        } catch (e: Throwable) {
            ChatCommunicationCenter.instance?.logger?.error(4096, message = "$tag | insert message into the database failed with index= ${message.messageIndex}, attributes= ${message.attributes}, channelRef =${message.channelRef} ")
        }
    }

    /**
     * Insert messages
     *
     * @param messages
     * @param callback
     */
    fun insertMessages(messages: List<ChatMessage>, callback: (() -> Unit)? = null) {
        // An empty list returns at once and never calls callback.
        if (messages.isEmpty()) return
        PrivatorChatDatabase.getDatabase(ChatClient.instance!!.applicationContext.get()!!)
                ?.runInTransaction {
                    // Each item gets a null runnable, so callback runs once after the loop. Insert
                    // failures are caught per message, so the transaction goes on and callback
                    // still runs.
                    for (it in messages) insertOrUpdateMessage(it, null)
                    ChatCommunicationCenter.instance?.logger?.debug(4096, message = "$tag | inserted ${messages.size} messages into the database")
                    callback?.invoke()
                }
    }

    /**
     * Has message
     *
     * @param message
     */
    fun hasMessage(message: ChatMessage): Boolean {
        // A message counts as present when a row has the same index and channelRef; the timestamp
        // is not checked.
        return dao.getMessage(message.messageIndex, message.channelRef) != null
    }

    /**
     * Save message
     *
     * @param message
     * @param callback
     */
    fun saveMessage(message: ChatMessage, callback: (() -> Unit)? = null) {
        // The callback runs from inside the IO block, and only on the paths where
        // insertOrUpdateMessage invokes it.
        IO { insertOrUpdateMessage(message, callback) }
    }

    /**
     * Delete messages for channel
     *
     * @param channelRef
     */
    fun deleteMessagesForChannel(channelRef: Long) {
        IO { dao.deleteAllMessagesForChannel(channelRef) }
    }

    /**
     * Fetch first message for channel
     *
     * @param channelRef
     * @param callback
     */
    fun fetchFirstMessageFrom(channelRef: Long, callback: (message: ChatMessage?) -> Unit) {
        IO {
            // At most one row is asked for, with Long.MAX_VALUE as the index bound. An empty
            // result gives the callback null.
            val result = dao.getMessagesAfter(channelRef, Long.MAX_VALUE, 1)
            callback(if (result.isNotEmpty()) result[0] else null)
        }
    }
}

/*
 * Inserts day-separator entries, which are ChatMessage objects of type "timestamp", into a message
 * list and compares messages by calendar day. insertTimestamps walks adjacent pairs and queues a
 * separator wherever the day changes. It inserts the separators in index order, then appends one
 * more for the last valid message.
 */
package com.privator.android_chat_sdk.messages

import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import java.util.Calendar
import java.util.Date

internal object TimestampUtils {

    fun indexOf(message: ChatMessage) = messageIndexOf(message)

    fun timestampMessage(timestamp: Long, channelRef: Long) = createTimestampMessage(timestamp, channelRef)

    /**
     * Works on a copy, so the caller's list is not changed.
     */
    fun addTimestamps(messages: List<ChatMessage>): MutableList<ChatMessage> = insertTimestamps(messages.toMutableList())

    /**
     * The JVM name keeps this function apart from the private extension isSameDay, which compiles
     * to the same parameter types; Java callers see isSameDayAs.
     */
    @JvmName("isSameDayAs")
    fun isSameDay(message: ChatMessage, other: ChatMessage) = message.isSameDay(other)

    private fun insertTimestamps(messages: MutableList<ChatMessage>): MutableList<ChatMessage> {
        if (messages.isEmpty()) return messages

        // keys are shifted by two so that, once the already inserted timestamps are counted, each one lands right after the last message of its day
        val timestampsToBeAdded = hashMapOf<Int, Long>()
        messages.forEachIndexed { index, chatMessage ->
            if (index < messages.size - 1 && !chatMessage.isSameDay(messages[index + 1])) {
                timestampsToBeAdded[index + 2] = chatMessage.timestampForMessageListing
            }
        }

        var counter = 0
        // Example: days [A1, B1, C2, D2, E3] give keys 3 and 5. The first separator goes in at
        // index 2, giving [A, B, T, C, D, E]; the second goes in at 5 + 1 - 1 = 5, right after D.
        // Each separator carries the time of the message before it.
        timestampsToBeAdded.keys.sorted().forEach { key ->
            val timestamper = timestampsToBeAdded[key]!!
            messages.add(key + counter - 1, createTimestampMessage(timestamper, messages[0].channelRef))
            counter++
        }

        for (index in messages.size - 1 downTo 0) {
            if (messages[index].isChatValidMessage()) {
                messages.add(createTimestampMessage(messages[index].timestampForMessageListing, messages[index].channelRef))
                break
            }
        }
        return messages
    }

    private fun createTimestampMessage(timestamp: Long, channelRef: Long) = ChatMessage().apply {
        this.timestamp = timestamp
        this.type = "timestamp"
        this.channelRef = channelRef
    }

    private fun ChatMessage.isSameDay(other: ChatMessage): Boolean {
        val calendar1 = Calendar.getInstance()
        val calendar2 = Calendar.getInstance()
        calendar1.time = Date(this.timestampForMessageListing)
        calendar2.time = Date(other.timestampForMessageListing)

        // Compares in the device's default time zone, so 23:59 and 00:01 of the next day count as
        // different days.
        return calendar1[Calendar.DAY_OF_YEAR] == calendar2[Calendar.DAY_OF_YEAR] && calendar1[Calendar.YEAR] == calendar2[Calendar.YEAR]
    }

    private fun messageIndexOf(item: ChatMessage): Long {
        return item.messageIndex
    }
}

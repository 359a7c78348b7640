/*
 * Keeps one channel's chat messages in a shared list, newest first, and fills it from the local
 * message store, turning to the remote source when the store has nothing. The initial, older and
 * newer load calls and live additions each do their work inside an IO block under lock. Network
 * pages come back through the private networkListener, which merges them into the list, clears the
 * loading flags and passes the result on to listener. Day separator rows are added as pages join
 * and pruned where a day crosses a page boundary, and the isListed check keeps live and paged
 * copies of a message from appearing twice.
 */
package com.privator.android_chat_sdk.messages

import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.commons.IO
import com.privator.android_chat_sdk.persistence.MessageDao
import com.privator.android_chat_sdk.persistence.entities.ChatDbChannel
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.twilio.chat.Channel
import org.json.JSONObject

class ChannelMessagePager
constructor(
        private val dbChannel: ChatDbChannel,
        private val databaseDataSource: MessageDao,
        val networkDataSource: RemoteMessageSource
) {

    // Set while an older page is loading, from the store or the network. It is cleared when that
    // page lands, so loadOlderMessages does not ask twice.
    var loadingPrevious = false
    // Set by loadInitialMessages and cleared only by the network initial page or by pauseAndReset.
    var loadingInitial = false

    // Rows per store query. An initial store page shorter than this goes straight on to load older
    // messages.
    @Suppress("PrivatePropertyName")
    private val PAGE_SIZE = 50

    // Index 0 is the newest entry: live and newer messages are inserted at the front and older
    // pages are appended at the end. Holds messages, day separators and loader rows.
    var messages = mutableListOf<ChatMessage>()
    var listener: PagedMessageListener? = null

    // Guards messages: the pager changes it on the IO thread, the adapter reads it and adds or drops its loading rows
    // on the main thread.
    var lock = Any()

    // Set once a page shows nothing older, which ends loadOlderMessages early. pauseAndReset
    // leaves it set; a non-empty older page from the network clears it.
    var startReached = false

    // Whether the chat message stands in the list already. Separators are left out: one made from a message's
    // timestamp counts as equal to it.
    private fun isListed(chatMessage: ChatMessage) = messages.any { it.isChatValidMessage() && it == chatMessage }

    // Clears both flags so the next load call is not turned away. messages and startReached stay
    // as they are.
    fun pauseAndReset() {
        networkDataSource.pause()
        loadingPrevious = false
        loadingInitial = false
    }

    // Matches an incoming message to a listed placeholder through the same pending_insertion
    // attribute value, and otherwise lists it as new at the front.
    fun mergePendingMessage(chatMessage: ChatMessage) {
        IO {
            synchronized(lock) {
                val pendingIndex = messages.indexOfFirst {
                    val pendingInsertionAttributes = JSONObject(it.attributes).optLong("pending_insertion_${ChatClient.getInstance().myAlias ?: ""}")
                    val newInsertionAttributes = JSONObject(chatMessage.attributes).optLong("pending_insertion_${ChatClient.getInstance().myAlias ?: ""}")

                    // optLong gives 0 for a missing key, so the nonzero checks stop two messages
                    // without the attribute from matching. Example: the listed item and the
                    // incoming message both carry 42, so the listed one takes the incoming
                    // timestamp and messageIndex and is reported as updated, not added.
                    pendingInsertionAttributes != 0L && newInsertionAttributes != 0L && pendingInsertionAttributes == newInsertionAttributes
                }

                if (pendingIndex != -1) {
                    messages[pendingIndex].timestamp = chatMessage.timestamp
                    messages[pendingIndex].messageIndex = chatMessage.messageIndex
                    listener?.onMessageUpdated(messages[pendingIndex], pendingIndex)
                } else if (!isListed(chatMessage)) {
                    // Checked here, where the message goes in: a replay or a loaded page may have listed it since
                    // addMessage looked.
                    messages.add(0, chatMessage)
                    listener?.onMessageAdded(chatMessage)
                }
            }
        }
    }

    fun addMessage(chatMessage: ChatMessage) {
        IO {
            synchronized(lock) {
                // A live message replayed after the page that already brought it is not added twice.
                if (isListed(chatMessage)) return@IO
                // A separator goes in front when the list is empty or the newest entry falls on
                // another day. Once mergePendingMessage adds the message at index 0, the separator
                // sits right after it.
                if (messages.size > 0) {
                    if (!TimestampUtils.isSameDay(messages[0], chatMessage)) {
                        TimestampUtils.timestampMessage(chatMessage.timestampOrInsertionTimestamp, chatMessage.channelRef).also {
                            messages.add(0, it)
                            listener?.onMessageAdded(it)
                        }
                    }
                } else {
                    TimestampUtils.timestampMessage(chatMessage.timestampOrInsertionTimestamp, chatMessage.channelRef).also {
                        messages.add(0, it)
                        listener?.onMessageAdded(it)
                    }
                }
                // mergePendingMessage wraps its work in its own IO block and synchronized(lock)
                // section instead of running inside this one.
                mergePendingMessage(chatMessage)
            }
        }
    }

    // Drops the list's last separator when the page's first valid message falls on the same day as
    // the oldest loaded valid message. Example: for [A day 5, sep, B day 4] and a page starting on
    // day 4, the separator at position 1 is removed and reported with that position. It runs
    // before the page is appended because it inspects the list's current end.
    private fun removeStaleTimestamp(newMessages: List<ChatMessage>) {

        if (newMessages.isEmpty())
            return

        if (messages.size < 2 && messages[messages.size - 1].type != "timestamp")
            return

        if (messages[messages.size - 2].type != "timestamp")
            return

        val lastTimestamped = messages.findLast { message -> message.isChatValidMessage() } ?: return
        val firstNonTimeStamped = newMessages.find { message -> message.isChatValidMessage() } ?: return

        if (!TimestampUtils.isSameDay(lastTimestamped, firstNonTimeStamped))
            return

        val timestampIndex = messages.indexOfLast { message -> message.type == "timestamp" }

        if (timestampIndex == -1)
            return

        messages.removeAt(timestampIndex).also {
            listener?.onMessageDeleted(it, timestampIndex)
        }
    }

    // Scans from the end, so it returns the oldest valid entry, or null if there is none. Unlike
    // the lookup in loadOlderMessages, it does not require a timestamp.
    private fun getLastValidMessage() : ChatMessage? {
        for (i in messages.size-1 downTo 0) {
            if (messages[i].isChatValidMessage()) return messages[i]
        }
        return null
    }

    fun loadNewerMessages(channel: Channel?) {
        IO {
            synchronized(lock) {
                dbChannel.id?.let {
                    // Searching from the front finds the newest valid message that has a
                    // timestamp. Its index is the key for the store query.
                    val lastValidMessage = messages.find { message -> message.isChatValidMessage() && message.timestamp != null }

                    if (lastValidMessage == null)
                        listener?.onAfterLoading(mutableListOf())
                    else {
                        val listInDB = TimestampUtils.addTimestamps(databaseDataSource.getMessagesBefore(it, TimestampUtils.indexOf(lastValidMessage), PAGE_SIZE))

                        if (listInDB.isEmpty()) {
                            // The network page arrives in networkListener.onAfterLoading, which
                            // prepends it.
                            networkDataSource.fetchNewerThan(channel, lastValidMessage)
                        } else {
                            messages.addAll(0, listInDB)
                            listener?.onAfterLoading(listInDB)
                        }
                    }
                }
            }
        }
    }

    fun loadOlderMessages(channel: Channel?) {
        // An early exit without the lock. The check is repeated under the lock because another
        // call may have set the flag in the meantime.
        if (loadingPrevious) return

        IO {
            synchronized(lock) {
                val dbChannelId = this@ChannelMessagePager.dbChannel.id ?: return@IO

                if (loadingPrevious) return@IO

                // A single row that is not a valid message reports an empty page.
                if (messages.size == 1 && !messages[0].isChatValidMessage()) {
                    listener?.onPreviousLoading(mutableListOf())
                    return@IO
                }

                if (startReached) return@IO

                // On the network path the flag stays set until networkListener.onPreviousLoading
                // clears it.
                loadingPrevious = true

                // findLast finds the oldest valid message that has a timestamp.
                val lastValidMessage = messages.findLast { it.isChatValidMessage() && it.timestamp != null }

                if (lastValidMessage == null) {
                    listener?.onPreviousLoading(mutableListOf())
                    loadingPrevious = false
                    return@IO
                }

                val listInDB = TimestampUtils.addTimestamps(databaseDataSource.getMessagesAfter(dbChannelId, TimestampUtils.indexOf(lastValidMessage), PAGE_SIZE))

                if (listInDB.isEmpty()) {
                    // A messageIndex of 0 with nothing older in the store is taken as the start of
                    // the channel.
                    if (lastValidMessage.messageIndex == 0L) {
                        startReached = true
                        listener?.onPreviousLoading(mutableListOf())
                        loadingPrevious = false
                    } else {
                        if (messages.isEmpty()) return@IO

                        val last = getLastValidMessage()
                        if (last != null) {
                            networkDataSource.fetchOlderThan(channel, last)
                        }
                    }
                } else {
                    removeStaleTimestamp(listInDB)
                    messages.addAll(listInDB)
                    listener?.onPreviousLoading(listInDB)

                    loadingPrevious = false
                }
            }
        }
    }

    fun loadInitialMessages(channel: Channel?) {
        IO {
            synchronized(lock) {
                if (loadingInitial) return@IO

                dbChannel.id ?: return@IO

                loadingInitial = true

                // Long.MAX_VALUE is passed as the index bound, which is above any message index.
                val messagesInDb = TimestampUtils.addTimestamps(databaseDataSource.getMessagesAfter(dbChannel.id!!, Long.MAX_VALUE, PAGE_SIZE))
                // myAlias!! throws when no alias is set.
                val optimisticMessages = databaseDataSource.getMessagesByAuthor(dbChannel.id!!, ChatClient.getInstance().myAlias!!).toMutableList()

                // The user's own messages go first, so they show at the newest end. Those that live messages listed
                // since the chat opened are not listed twice.
                messages.addAll((optimisticMessages + messagesInDb).filter { !isListed(it) })

                if (!messagesInDb.isEmpty()) {
                    listener?.onInitialLoading(messages, false)

                    // A store page of fewer than 50 rows, for example 12, moves straight on to
                    // older messages. In this branch loadingInitial stays set, so later calls
                    // return early until pauseAndReset clears it.
                    if (messagesInDb.size < PAGE_SIZE)
                        loadOlderMessages(channel)

                } else {
                    // The reply arrives in networkListener.onInitialLoading, which merges it and
                    // clears loadingInitial. Until then, the user's own messages are shown alone.
                    networkDataSource.fetchLatest(channel)

                    if (!optimisticMessages.isEmpty()) {
                        listener?.onInitialLoading(messages, false)
                    }
                }
            }
        }
    }

    // Receives pages from the remote source, merges them into messages under lock and forwards the
    // result to listener.
    private val networkListener = object : PagedMessageListener {
        override fun onAfterLoading(list: List<ChatMessage>) {
            IO {
                synchronized(lock) {
                    // The newest entry, which may be a separator.
                    val lastDateTime = messages.firstOrNull()
                    // The page was asked for before this runs: live messages may have listed some of it meanwhile.
                    val page = list.filter { !isListed(it) }

                    // Separators are added to the page only when its last item falls on a
                    // different day from the newest loaded message.
                    val list = if (lastDateTime == null || page.isEmpty() || TimestampUtils.isSameDay(lastDateTime, page.last())) page else TimestampUtils.addTimestamps(page)

                    messages.addAll(0, list)
                    listener?.onAfterLoading(list)
                }
            }

        }

        override fun onInitialLoading(list: List<ChatMessage>, fromNetwork: Boolean) {
            IO {
                synchronized(lock) {
                    var listToMerge = mutableListOf<ChatMessage>()

                    if (messages.size > 0) {
                        // With an empty page, everything except loader rows is kept. Otherwise
                        // only valid messages are kept, so old separators are dropped and then
                        // rebuilt.
                        messages = messages.filter { message ->
                            if (list.isEmpty()) message.type != "before_loader" && message.type != "empty_loader"
                            else message.isChatValidMessage()
                        }.toMutableList()
                                .also { newList ->
                                    listToMerge = newList.filter { message -> !list.map { item -> item.messageIndex }.contains(message.messageIndex) }.toMutableList()
                                }
                    }

                    listToMerge.addAll(list)
                    listToMerge = TimestampUtils.addTimestamps(listToMerge)

                    messages.clear()
                    messages.addAll(listToMerge)

                    listener?.onInitialLoading(listToMerge, true)
                    loadingInitial = false
                }
            }

        }

        override fun onPreviousLoading(list: List<ChatMessage>) {
            IO {
                synchronized(lock) {
                    removeStaleTimestamp(list)
                    val listWithTimestamp = TimestampUtils.addTimestamps(list)
                    messages.addAll(listWithTimestamp)
                    // An empty network page marks the start; a non-empty one clears a previous
                    // mark.
                    startReached = list.isEmpty()

                    listener?.onPreviousLoading(listWithTimestamp)
                    loadingPrevious = false
                }
            }
        }

        override fun onMessageAdded(chatMessage: ChatMessage) {
            /* not handled here */
        }

        override fun onMessageDeleted(chatMessage: ChatMessage, position: Int) {
            /* not handled here */
        }

        override fun onMessageUpdated(chatMessage: ChatMessage, position: Int) {
            /* not handled here */
        }

    }

    // Kotlin runs initializers in order, so networkListener already exists here. Any listener set
    // on networkDataSource before this point is replaced.
    init {
        networkDataSource.listener = networkListener
    }
}

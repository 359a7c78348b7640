/*
 * Loads chat messages from a Twilio Channel in pages of PAGE_SIZE around a boundary message: the
 * latest page, the older page before it, or every newer page after it. It converts them to
 * ChatMessage, saves them through the chat message repository and reports each result to a
 * PagedMessageListener. A flag for each direction blocks a second load of that kind while one is
 * pending. Calls made while the channel is null are recorded in callCache and replayed by resume
 * once a Channel exists. pause clears the flags so loads can start again, and dispose also drops
 * the dao.
 */
package com.privator.android_chat_sdk.messages

import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.ChatCommunicationCenter
import com.privator.android_chat_sdk.commons.IO
import com.privator.android_chat_sdk.commons.UI
import com.privator.android_chat_sdk.persistence.MessageDao
import com.privator.android_chat_sdk.persistence.entities.ChatDbChannel
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ErrorInfo
import com.twilio.chat.Message

internal class BoundaryPagedList(
    var dbChannel: ChatDbChannel,
    var dao: MessageDao?
) : RemoteMessageSource {

    override var listener: PagedMessageListener? = null

    companion object {
        const val PAGE_SIZE = 50
    }

    private val logTag = "PRIVATOR BOUNDARY PAGED LIST"
    /**
     * These three flags are each set when a request in their direction starts, and cleared on
     * success, on error or by pause.
     */
    private var initialLoadRunning = false
    var afterLoading = false
    var previousLoading = false
    /**
     * Boundary index of the last newer-messages request; a repeat call with the same index is
     * ignored until an error or pause resets it to -1.
     */
    var lastAfterIndex: Long = -1

    /**
     * Calls deferred because the channel was null, keyed by kind; a later call of the same kind
     * overwrites the earlier one, so only the newest boundary message is replayed.
     */
    private var callCache = hashMapOf<String, ChatMessage?>()
    /**
     * Indexes whose older page loaded successfully; fetchOlderThan skips them, and pause does not
     * clear this list.
     */
    var requestedIndexes = mutableListOf<Long>()

    override fun dispose() {
        pause()
        dao = null
    }

    override fun pause() {
        afterLoading = false
        previousLoading = false
        initialLoadRunning = false
        lastAfterIndex = -1
    }

    /**
     * Get messages before currentMessage
     */
    override fun fetchOlderThan(channel: Channel?, currentMessage: ChatMessage) {
        // Without a channel the request is only remembered; resume replays it with this message.
        if (channel == null) {
            callCache["onItemAtEndLoaded"] = currentMessage
            return
        }

        IO {
            // Skips negative indexes, messages failing isChatValidMessage, a pending older load
            // and boundaries already fetched.
            if (currentMessage.messageIndex >= 0 && currentMessage.isChatValidMessage() && !previousLoading && !requestedIndexes.contains(currentMessage.messageIndex)) {
                previousLoading = true
                ChatCommunicationCenter.instance?.logger?.debug(4096, message = "$logTag | performing network load for messages before index: ${currentMessage.messageIndex}")
                // Passes messageIndex - 1 as the start index, so a boundary at index 120 requests
                // up to 50 messages starting from index 119.
                channel.messages?.getMessagesBefore(currentMessage.messageIndex - 1, PAGE_SIZE, object : CallbackListener<List<Message>>() {
                    override fun onSuccess(olderMessages: List<Message>?) {
                        IO {
                            // The index is recorded only on success, so a boundary whose load
                            // failed can be requested again.
                            requestedIndexes.add(currentMessage.messageIndex)
                            val messages = toChatMessages(olderMessages)
                            UI {
                                listener?.onPreviousLoading(messages)
                                // The flag is cleared only after the listener has the page, so no
                                // other older load starts before delivery.
                                previousLoading = false
                            }
                        }
                    }

                    override fun onError(errorInfo: ErrorInfo) {
                        super.onError(errorInfo)
                        requestedIndexes.remove(currentMessage.messageIndex)
                        // Failure is reported as an empty page, delivered without the UI dispatch
                        // used on success.
                        listener?.onPreviousLoading(mutableListOf())
                        previousLoading = false
                    }
                })
            }
        }
    }

    /**
     * Get newest messages by looking from the Twilio servers
     */
    override fun fetchLatest(channel: Channel?) {
        if (channel == null) {
            // A null value is enough, because resume only checks the key for this kind.
            callCache["onZeroItemsLoaded"] = null
            return
        }

        IO {
            // Ignores the call while a latest-page request is pending.
            if (initialLoadRunning) return@IO
            initialLoadRunning = true
            ChatCommunicationCenter.instance?.logger?.debug(4096, message = "$logTag | performing first network load for empty chat ${channel.uniqueName}")

            channel.messages?.getLastMessages(PAGE_SIZE, object : CallbackListener<List<Message>>() {
                override fun onSuccess(messages: List<Message>?) {
                    initialLoadRunning = false
                    // A null or empty reply is still reported as an initial load from the network,
                    // with an empty list.
                    if (messages != null && messages.isNotEmpty())
                        IO {
                            val list = toChatMessages(messages)
                            UI { listener?.onInitialLoading(list, true) }
                        }
                    else
                        UI { listener?.onInitialLoading(mutableListOf(), true) }
                }

                override fun onError(errorInfo: ErrorInfo) {
                    super.onError(errorInfo)
                    // Errors only clear the flag; the listener gets no callback.
                    initialLoadRunning = false
                }
            })
        }
    }

    /**
     * Get messages after currentMessage
     */
    override fun fetchNewerThan(channel: Channel?, currentMessage: ChatMessage) {
        IO {
            // Unlike the other fetches, the null-channel check runs inside the IO block.
            if (channel == null) {
                callCache["onItemAtFrontLoaded"] = currentMessage
                return@IO
            }

            // Returns when a newer load is pending or this boundary was the last one requested.
            if (afterLoading || lastAfterIndex == currentMessage.messageIndex) return@IO
            afterLoading = true
            lastAfterIndex = currentMessage.messageIndex
            ChatCommunicationCenter.instance?.logger?.debug(4096, message = "$logTag | performing network load for new messages after index: ${currentMessage.messageIndex}")
            loadAfterMessages(channel, currentMessage, null)
        }
    }

    override fun resume(twilioChannel: Channel) {
        // Each deferred kind is replayed once, in HashMap order, then the cache is cleared; the
        // replayed calls get a non-null channel, so they do not write back into it.
        callCache.forEach { entry ->
            when (entry.key) {
                "onZeroItemsLoaded" -> fetchLatest(twilioChannel)
                "onItemAtFrontLoaded" -> fetchNewerThan(twilioChannel, callCache["onItemAtFrontLoaded"]!!)
                "onItemAtEndLoaded" -> {
                    val currentMessage = callCache["onItemAtEndLoaded"]!!
                    fetchOlderThan(channel = twilioChannel, currentMessage = currentMessage)
                }
            }
        }
        callCache.clear()
    }

    /**
     * Drops messages with a null sid, tags the rest with dbChannel's id and inserts each at the
     * front, reversing the order: [a, b, c] becomes [c, b, a]. Non-empty results are also saved
     * through the repository with an empty callback.
     */
    private fun toChatMessages(messages: List<Message>?): MutableList<ChatMessage> {
        val result = mutableListOf<ChatMessage>()
        if (messages != null && messages.isNotEmpty()) {
            messages.forEach { input ->
                if (input.sid != null)
                    ChatMessage(input).apply { this.channelRef = dbChannel.id!!; result.add(0, this) }
            }
            ChatClient.getInstance().chatMessageRepository?.insertMessages(result) {}
        }
        return result
    }

    /**
     * Fetches newer pages recursively, collecting them in loaded, and reports all of them to the
     * listener in one call once a page comes back short or empty.
     */
    private fun loadAfterMessages(channel: Channel?, currentMessage: ChatMessage, inputMessages: MutableList<ChatMessage>?) {
        val loaded = inputMessages ?: mutableListOf()

        // Starts from messageIndex + 1 each round; the next round uses messages[0], the newest
        // message of this page, as its boundary.
        channel?.messages?.getMessagesAfter(currentMessage.messageIndex + 1, PAGE_SIZE, object : CallbackListener<List<Message>>() {
            override fun onSuccess(afterMessages: List<Message>?) {
                val messages = toChatMessages(afterMessages)
                // Pages are newest first, like loaded, so a newer page goes in front.
                loaded.addAll(0, messages)
                // Continues only while the raw reply filled a whole page. With 120 newer messages
                // the pages are 50, 50 and 20, so the third page stops the loop and loaded holds
                // all 120.
                if (messages.isNotEmpty() && (afterMessages == null || afterMessages.size >= PAGE_SIZE))
                    loadAfterMessages(channel, messages[0], loaded)
                else {
                    listener?.onAfterLoading(loaded)
                    afterLoading = false
                }
            }

            override fun onError(errorInfo: ErrorInfo) {
                super.onError(errorInfo)
                // Pages gathered before the error are discarded: the listener gets an empty list,
                // and lastAfterIndex is reset so the same boundary can be requested again.
                listener?.onAfterLoading(mutableListOf())
                afterLoading = false
                lastAfterIndex = -1
            }
        })
    }
}

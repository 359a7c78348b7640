/*
 * Lays out the metadata of a chat message row after letting subclasses fill its content through
 * bind. It formats the timestamp, picks a status icon only for the local user's own messages, and
 * pins the content container to the end side for own messages and the start side for others. Seen
 * status depends on a last-seen index shared by all holders.
 */
package com.privator.android_chat_sdk.viewholders

import android.os.Build
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.LEFT
import androidx.constraintlayout.widget.ConstraintSet.RIGHT
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.recyclerview.widget.RecyclerView
import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.privator.android_chat_sdk.utils.ChatDateFormatter
import com.privator.sdk_design.chat.imageviews.PrivatorChatMessageStatusImageView
import com.privator.sdk_design.chat.layout.PrivatorBaseChatMessageLayout
import com.privator.sdk_design.extensions.dp2px

open class MessageViewHolder(private val messageLayout: PrivatorBaseChatMessageLayout) : RecyclerView.ViewHolder(messageLayout) {

    /**
     * Shared by every holder. Own messages with an index at or below it show as seen, and null
     * means no SEEN state is chosen.
     */
    companion object {
        /**
         * The latest message seen index.
         */
        var lastSeenMessageIndex: Long? = null
    }

    /**
     * The layout of the ViewHolder
     */
    val view: PrivatorBaseChatMessageLayout
        get() = messageLayout

    /**
     * Layout metadata of the message. Timestamp, status and alignment.
     *
     * @param chatMessage
     */
    fun layoutMessage(chatMessage: ChatMessage?) {
        chatMessage ?: return

        bind(chatMessage)

        // API 16 and below use absolute left and right, while newer levels use start and end so
        // alignment follows RTL.
        val lastSide = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) RIGHT else END
        val firstSide = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) LEFT else START
        val messageSide = if (chatMessage.author == ChatClient.getInstance().myAlias) lastSide else firstSide
        val margin = messageLayout.context.dp2px(16f)

        // Prefers insertionTimestamp and falls back to timestamp, which then must be non-null or
        // the !! throws. The flag tells the formatter the fallback is in use.
        messageLayout.timestampTextView?.text = ChatDateFormatter.instance.formatTime(chatMessage.insertionTimestamp
                ?: chatMessage.timestamp!!, chatMessage.insertionTimestamp == null)

        if (chatMessage.author == ChatClient.getInstance().myAlias) {
            when {
                // Branch order matters: a message with an insertion time but no timestamp is
                // pending even if its index is below the seen mark. If no branch matches, the
                // earlier state stays.
                chatMessage.insertionTimestamp != null && chatMessage.timestamp == null -> messageLayout.statusView?.setState(PrivatorChatMessageStatusImageView.State.PENDING)
                lastSeenMessageIndex != null && chatMessage.messageIndex <= lastSeenMessageIndex!! -> messageLayout.statusView?.setState(PrivatorChatMessageStatusImageView.State.SEEN)
                chatMessage.timestamp != null -> messageLayout.statusView?.setState(PrivatorChatMessageStatusImageView.State.SENT)
            }
            messageLayout.showStatus(true)
        } else
            messageLayout.showStatus(false)

        // Both horizontal anchors are cleared before one is connected, so a recycled row that was
        // aligned the other way is not held to both sides.
        with(ConstraintSet()) {
            clone(messageLayout)
            clear(messageLayout.dataViewContainer!!.id, firstSide)
            clear(messageLayout.dataViewContainer!!.id, lastSide)
            connect(messageLayout.dataViewContainer!!.id, messageSide, messageLayout.id, messageSide, margin.toInt())
            applyTo(messageLayout)
        }
    }

    /**
     * Bind your data here
     *
     * @param chatMessage
     */
    open fun bind(chatMessage: ChatMessage?) {}
}

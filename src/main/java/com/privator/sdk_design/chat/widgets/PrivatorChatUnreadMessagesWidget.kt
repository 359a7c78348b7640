package com.privator.sdk_design.chat.widgets

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import com.privator.sdk_design.R

/**
 * The button that scrolls the chat down to its newest message, counting the messages below the ones in
 * sight. The list is reversed: position 0 is the newest message.
 */
class PrivatorChatUnreadMessagesWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.materialButtonStyle
) : MaterialButton(context, attrs, defStyleAttr) {

    private var callback: PrivatorChatUnreadMessagesScrollDownClickedListener? = null
    private var unread = 0

    init {
        showCount()
        setOnClickListener { callback?.onScrollDownClicked() }
    }

    fun setCallback(callback: PrivatorChatUnreadMessagesScrollDownClickedListener?) {
        this.callback = callback
    }

    fun show() {
        visibility = VISIBLE
    }

    fun hide() {
        visibility = GONE
    }

    fun incrementUnreadMessages(count: Int = 1) {
        unread += count
        showCount()
    }

    /**
     * The list now shows [firstVisiblePosition] first: the messages below it are read.
     */
    fun updatePosition(firstVisiblePosition: Int) {
        unread = unread.coerceAtMost(firstVisiblePosition.coerceAtLeast(0))
        showCount()
    }

    private fun showCount() {
        text = if (unread > 0) context.getString(R.string.privator_chat_unread_messages, unread) else context.getString(R.string.privator_chat_scroll_down)
    }
}

/*
 * A callback for a tap on the unread messages scroll-down button.
 */
package com.privator.sdk_design.chat.widgets

interface PrivatorChatUnreadMessagesScrollDownClickedListener {
    fun onScrollDownClicked()
}

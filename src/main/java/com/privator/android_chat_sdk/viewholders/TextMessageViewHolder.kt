/*
 * Fills the text body of a message row and caps its width.
 */
package com.privator.android_chat_sdk.viewholders

import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.privator.sdk_design.chat.layout.PrivatorChatTextMessageLayout
import com.privator.sdk_design.extensions.getScreenSize

open class TextMessageViewHolder(private val layout: PrivatorChatTextMessageLayout) : MessageViewHolder(layout) {

    override fun bind(chatMessage: ChatMessage?) {
        chatMessage?.let {
            val messageTextView = layout.messageTextView!!
            messageTextView.text = chatMessage.messageBody
            // The cap is half the screen width, e.g. 540px on a screen 1080px wide.
            messageTextView.maxWidth = messageTextView.context.getScreenSize().x / 2
        }
    }
}

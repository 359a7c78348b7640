package com.privator.sdk_design.chat.widgets

interface PrivatorChatInputLayoutEventListener {
    /** The user sends [text], which is never blank. */
    fun onSendClicked(text: String)

    fun onTextChanged(text: String)
}

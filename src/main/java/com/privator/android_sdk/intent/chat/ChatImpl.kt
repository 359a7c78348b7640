package com.privator.android_sdk.intent.chat

import com.privator.android_sdk.chat.model.ChatInfo
import java.io.Serializable

/**
 * @param chatInfo basic info about the chat
 * @suppress
 * @exclude
 */
open class ChatImpl internal constructor(chatInfo: ChatInfo) : Chat, Serializable {
    /** @suppress */
    override var chatInfo: ChatInfo = chatInfo
}

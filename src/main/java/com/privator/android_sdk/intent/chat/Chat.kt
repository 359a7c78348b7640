package com.privator.android_sdk.intent.chat

import com.privator.android_sdk.chat.model.ChatInfo

/**
 * The class representing relevant Chat information
 */
interface Chat {

    /** Basic info about the chat */
    val chatInfo: ChatInfo
}

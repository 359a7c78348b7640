package com.privator.android_sdk.chat.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
interface ChatInfo : Serializable {

    /**
     * Chat id
     */
    val chatId: String

    /**
     * Chat author
     */
    val author: String

    /**
     * List of chat recipients
     */
    val participants: Iterable<String>
}

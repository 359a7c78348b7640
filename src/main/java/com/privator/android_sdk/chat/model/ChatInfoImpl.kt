/*
 * Holds an author and participants, and each instance gets a new random UUID chat id.
 */
package com.privator.android_sdk.chat.model

import androidx.annotation.Keep
import java.util.UUID

@Keep
internal data class ChatInfoImpl(override val author: String, override val participants: Iterable<String>) : ChatInfo {
    override val chatId: String = UUID.randomUUID().toString()
}

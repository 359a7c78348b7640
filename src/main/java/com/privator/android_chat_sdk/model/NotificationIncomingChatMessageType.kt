/*
 * Gson maps the lowercase JSON values "text" and "media" onto these message types.
 */
package com.privator.android_chat_sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Message's type.
 */
enum class NotificationIncomingChatMessageType {
    @SerializedName("text")
    TEXT,
    @SerializedName("media")
    MEDIA
}

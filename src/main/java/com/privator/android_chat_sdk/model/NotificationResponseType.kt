/*
 * Gson maps the namespace strings "chat" and "call" onto these two constants.
 */
package com.privator.android_chat_sdk.model

import com.google.gson.annotations.SerializedName

/**
 * NotificationResponseType.
 */
enum class NotificationResponseType {
    @SerializedName("chat")
    CHAT,
    @SerializedName("call")
    CALL
}

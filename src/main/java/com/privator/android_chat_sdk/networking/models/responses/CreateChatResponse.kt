package com.privator.android_chat_sdk.networking.models.responses

import com.google.gson.annotations.SerializedName

/**
 * Create chat response
 *
 * @property roomStructureKey
 * @constructor Create empty Create chat response
 */
internal class CreateChatResponse {
    /**
     * The room structure key comes from the JSON field "chat".
     */
    @SerializedName("chat")
    var roomStructureKey: String? = null
}

package com.privator.android_chat_sdk.networking.models.responses

import com.google.gson.annotations.SerializedName

/**
 * Chat auth response
 *
 * @property chat_auth
 * @constructor Create empty Chat auth response
 */
internal class ChatAuthResponse {
    /**
     * The token is read from chat_auth.token; both levels may be absent, so both are nullable.
     */
    @SerializedName("chat_auth")
    var chat_auth: ChatToken? = null

    /**
     * Chat token
     *
     * @property token
     * @constructor Create empty Chat token
     */
    internal class ChatToken {
        @SerializedName("token")
        var token: String? = null
    }
}

package com.privator.android_chat_sdk.networking.listeners

/**
 * Listener retrieving user's chat token
 */
internal interface ChatAuthTokenListener {
    /**
     * On chat auth token
     *
     * @param token
     */
    fun onChatAuthToken(token: String)

    /**
     * On chat auth token error
     *
     * @param throwable
     */
    fun onChatAuthTokenError(throwable: Throwable)
}

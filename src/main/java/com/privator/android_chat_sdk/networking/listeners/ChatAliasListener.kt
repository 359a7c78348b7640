package com.privator.android_chat_sdk.networking.listeners

/**
 * Listener retrieving user's alias
 */
internal interface ChatAliasListener {
    /**
     * On alias received
     *
     * @param alias
     */
    fun onAliasReceived(alias: String)

    /**
     * On error
     *
     * @param throwable
     */
    fun onError(throwable: Throwable)
}

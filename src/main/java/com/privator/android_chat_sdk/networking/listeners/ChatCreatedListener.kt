package com.privator.android_chat_sdk.networking.listeners

/**
 * Chat created event listener
 */
internal interface ChatCreatedListener {
    /**
     * On chat created
     *
     * @param roomStructureKey
     */
    fun onChatCreated(roomStructureKey: String)

    /**
     * On chat created error
     *
     * @param throwable
     */
    fun onChatCreatedError(throwable: Throwable)
}

package com.privator.android_chat_sdk

/**
 * Callbacks arrive through ChatClientObservable, which dispatches each one on UI.
 */
interface ChatClientObserver {
    /**
     * Fires when the chat client encounters an error
     * @param throwable
     */
    fun onChatClientConnectionError(throwable: Throwable)

    /**
     * Fires when the chat client state changes
     * @param status
     */
    fun onStatusChange(status: ChatClientState)
}

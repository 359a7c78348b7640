package com.privator.android_chat_sdk

/**
 * Use this interface to receive new incoming messages.
 */
interface OnIncomingChatMessageObserver {
    /**
     * Called when a new message comes in
     *
     * @param incomingChatMessage IncomingChatMessage
     */
    fun onIncomingChatMessage(incomingChatMessage: IncomingChatMessage)
}

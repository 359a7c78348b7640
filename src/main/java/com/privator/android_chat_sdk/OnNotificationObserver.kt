package com.privator.android_chat_sdk

/**
 * Reports the result of retrieving a new message: the message, or error text.
 */
interface OnNotificationObserver {

    /**
     * Called if a new message is retrieved successfully.
     * @param chatMessage IncomingChatMessage
     */
    fun onSuccess(chatMessage: IncomingChatMessage)

    /**
     * Called if a new message is not retrieved successfully.
     * @param error String
     */
    fun onError(error: String)
}

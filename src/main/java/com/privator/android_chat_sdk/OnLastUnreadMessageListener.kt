package com.privator.android_chat_sdk

/**
 *
 * @suppress
 */
interface OnLastUnreadMessageListener {
    /**
     * Called in case of success on retrieving last unread message
     * @param lastMessage IncomingChatMessage
     */
    fun onLastUnreadMessage(lastMessage: IncomingChatMessage)
}

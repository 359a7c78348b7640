package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.model.ContactModel

/**
 * Listener notified when a chat with a certain contact is ready.
 */
interface OnChatReadyListener {
    /**
     * Called when the chat is ready
     * @param roomStructureKey String channel alias key
     * @param contactModel ContactModel
     */
    fun onChatReady(roomStructureKey: String, contactModel: ContactModel)

    /**
     * Called in case of error while getting the chat ready
     * @param t Throwable
     */
    fun onChatReadyError(t: Throwable)
}

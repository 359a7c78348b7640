/*
 * Relays the chat client's open-chat result to the UI thread, wrapping success in a
 * ChatReadyAction and failure in a ChatReadyErrorAction, which then find the current chat activity
 * themselves.
 */
package com.privator.android_sdk.chat

import com.privator.android_chat_sdk.OnChatReadyListener
import com.privator.android_chat_sdk.model.ContactModel
import com.privator.android_sdk.utils.runOnUiThread

/**
 * Chat ready listener.
 */
class ChatReadyListener : OnChatReadyListener {

    /**
     * On chat ready.
     */
    override fun onChatReady(roomStructureKey: String, contactModel: ContactModel) {
        runOnUiThread(ChatReadyAction(roomStructureKey, contactModel))
    }

    /**
     * On chat ready error.
     */
    override fun onChatReadyError(throwable: Throwable) {
        runOnUiThread(ChatReadyErrorAction(throwable))
    }
}

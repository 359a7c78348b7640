package com.privator.android_sdk.chat

import com.privator.android_chat_sdk.model.ContactModel
import com.privator.android_chat_sdk.persistence.PersistenceStrategyOnChatClosed

/**
 * Chat ready action
 *
 * @property roomStructureKey room structure key of the opened chat
 * @property contactModel contact of the opened chat
 */
class ChatReadyAction(
        private val roomStructureKey: String,
        private val contactModel: ContactModel
) : Function0<Unit> {

    override fun invoke() = notifyChatReady()

    private fun notifyChatReady() {
        // The result is dropped when no chat screen exists or it is finishing.
        val instance = PrivatorChatActivity.instance ?: return
        if (instance.isFinishing) return
        instance.setRoomStructureKey(roomStructureKey)
        // Messages are saved to the database when the chat is closed.
        PrivatorChatActivity.instance!!.bindChatSession(roomStructureKey, contactModel, PersistenceStrategyOnChatClosed.SAVE_ALL_MESSAGES_TO_DB)
    }
}

package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.commons.IO
import com.privator.android_chat_sdk.model.ChatOpeningRequest
import com.privator.android_chat_sdk.model.ContactModel

/**
 * Opens the chat with [alias]. While the client is not online the request is kept, and replayed when it gets
 * online. Online, the chat's channel is created remotely when needed, and the listener is told that the chat is
 * ready once a channel for its room is stored locally; the remote channel joins it when the service reports it.
 */
internal class OpenChatTask(
        private val client: ChatClient,
        private val alias: String,
        private val onOnChatReadyListener: OnChatReadyListener?
) : () -> Unit {

    override fun invoke() {
        when (client.state) {
            ChatClientState.UNINITIALIZED -> onOnChatReadyListener?.onChatReadyError(Throwable("The chat client is not initialized!"))
            ChatClientState.ONLINE -> open()
            else -> client.currentChatOpeningRequest = ChatOpeningRequest(alias, onOnChatReadyListener)
        }
    }

    private fun open() {
        val roomStructureKey = client.channelRepository?.generateRoomStructureKey(client.myAlias!!, alias) ?: return
        client.disposeCurrentChatOpeningRequest()
        client.createChannelIfNeeded(alias, roomStructureKey, onOnChatReadyListener)
        // Queued after the store of the room's channel that createChannelIfNeeded may have queued.
        IO { onOnChatReadyListener?.onChatReady(roomStructureKey, ContactModel(alias, "", "", "", "")) }
    }
}

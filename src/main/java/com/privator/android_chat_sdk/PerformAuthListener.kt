package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.networking.listeners.ChatAuthTokenListener

/**
 * Receives the chat token requested for the user: the chat client is created with it. A failed request is told to
 * the state observers, and the client goes offline and tries again after a delay that grows with the attempts.
 */
internal class PerformAuthListener(private val chatClient: ChatClient) : ChatAuthTokenListener {

    override fun onChatAuthToken(token: String) {
        ChatCommunicationCenter.instance?.logger?.verbose(4096, message = chatClient.TAG + " | chat token received...")
        chatClient.createClient(token)
    }

    override fun onChatAuthTokenError(throwable: Throwable) {
        ChatCommunicationCenter.instance?.logger?.error(4096, message = chatClient.TAG + " | chat token request failed: " + throwable.message)
        chatClient.chatClientObservers.onChatClientConnectionError(throwable)
        chatClient.offlineMode {
            chatClient.changeState(ChatClientState.OFFLINE)
            chatClient.reconnectionJob = chatClient.retryWithDelayFactor(chatClient.reconnectionAttempts) { chatClient.start() }
        }
    }
}

/*
 * Handles the result of asynchronously creating the Twilio chat client for the SDK's ChatClient.
 * On success it first saves a last_login timestamp on the current user. Only if this callback is
 * still the client's callbackListener does it continue: it stores the Twilio client, then either
 * goes to offline mode when the client is STOPPED or attaches the event listener when the
 * identities match, and finally clears the reconnection state. On error it goes offline and
 * schedules start() again after a delay based on reconnectionAttempts.
 */
package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.utils.ChatDateFormatter
import com.twilio.chat.CallbackListener
import com.twilio.chat.ErrorInfo
import com.twilio.chat.StatusListener
import com.twilio.chat.ChatClient as TwilioChatClient

import org.json.JSONObject

internal class ChatClientCreationCallback(private val chatClient: ChatClient) : CallbackListener<TwilioChatClient>() {

    /**
     * The last_login update comes before the staleness check, so an outdated creation still saves
     * the attribute.
     */
    override fun onSuccess(twilioClient: TwilioChatClient) {
        //update last login
        twilioClient.users?.myUser?.setAttributes(JSONObject().put("last_login", ChatDateFormatter.nowIso8601()), object : StatusListener() {
            override fun onSuccess() {
                ChatCommunicationCenter.instance?.logger?.verbose(4096, message = chatClient.TAG + " | successfully saved last login for current user " + twilioClient.myIdentity)
            }
        })

        // Disable zombie chat: ignore callbacks of an outdated client creation
        if(this != chatClient.callbackListener)
            return

        ChatCommunicationCenter.instance?.logger?.verbose(4096, message = chatClient.TAG + " | client created...")
        ChatCommunicationCenter.instance?.logger?.debug(4096, message = chatClient.TAG + " | client created " + twilioClient)
        chatClient.chatClient = twilioClient
        // A stop made while creation was pending takes priority, and no listener is attached. If
        // myIdentity differs from ChatClient.instance's myAlias, neither branch runs and the
        // client is stored without a listener.
        if (chatClient.state == ChatClientState.STOPPED)
            chatClient.offlineMode {}
        else if (twilioClient.myIdentity == ChatClient.instance?.myAlias) {
            chatClient.attachClientListener(twilioClient)
        }

        // Creation succeeded, so the next failure starts its retry delay from attempt zero again.
        chatClient.reconnectionJob = null
        chatClient.reconnectionAttempts = 0
    }

    override fun onError(errorInfo: ErrorInfo) {
        ChatCommunicationCenter.instance?.logger?.error(4096, message = chatClient.TAG + " | error during chat initialization: " + errorInfo.message + "\"")
        // Disable zombie chat: ignore callbacks of an outdated client creation
        if(this != chatClient.callbackListener)
            return
        // On failure a client that was not stopped goes offline and schedules another start, delayed
        // according to the attempt count.
        chatClient.offlineMode {
            // The state is checked again inside the block, so a client stopped by this point is
            // not moved back to OFFLINE and no retry is scheduled.
            if (chatClient.state == ChatClientState.STOPPED)
                return@offlineMode
            chatClient.changeState(ChatClientState.OFFLINE)
            chatClient.reconnectionJob = chatClient.retryWithDelayFactor(chatClient.reconnectionAttempts) { chatClient.start() }
        }
    }
}

package com.privator.android_chat_sdk

/**
 * This is model class that represents all incoming messages, it can be used to show a chat notification.
 * It includes info about the local channel the message came in.
 *
 */
data class IncomingChatMessage(val id: Long, val channelId: String, val channelName: String, val participantsAlias: List<String>, val receiver: String, val author: String, val messageBody: String)

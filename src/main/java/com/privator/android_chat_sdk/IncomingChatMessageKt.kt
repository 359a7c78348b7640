@file:JvmName("IncomingChatMessageKt")

package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.persistence.entities.ChatDbChannel
import com.privator.android_chat_sdk.persistence.entities.ChatMessage

/**
 * Convert the Chat message into the [IncomingChatMessage]
 * @param channelLocalId String id of the local channel
 * @param myAlias String alias of the user retrieve the [IncomingChatMessage]
 * @param dbChannel [ChatDbChannel] database channel object including all data for the specific [IncomingChatMessage]
 */
fun ChatMessage.toIncomingChatMessage(channelLocalId: String, myAlias: String, dbChannel: ChatDbChannel): IncomingChatMessage =
        IncomingChatMessage(id ?: -1, dbChannel.localId, dbChannel.name ?: "", channelLocalId.split("#"), myAlias, author, messageBody)

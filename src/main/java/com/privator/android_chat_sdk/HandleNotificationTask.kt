/*
 * Handles one push notification payload. It parses the payload, checks that the current user is
 * among the participants but is not the sender, stores the channel under a key built from the
 * participants, then builds a ChatMessage from the notification. The message is saved only when it
 * directly follows the message returned by fetchFirstMessageFrom. Each step runs inside the
 * previous step's callback, and every result or error reaches the observer through UI.
 */
package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.commons.UI
import com.privator.android_chat_sdk.model.NotificationIncomingChatMessageType
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import com.privator.android_chat_sdk.persistence.entities.ChatDbChannel
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.privator.android_chat_sdk.utils.ChatDateFormatter

/**
 * Callback for action done on push notification received
 *
 * @property client [ChatClient]
 * @property observer [OnNotificationObserver]
 * @property data [String]
 * @constructor Creates [HandleNotificationTask] element
 */
internal class HandleNotificationTask(
        private val client: ChatClient,
        private val observer: OnNotificationObserver,
        private val data: String
) : () -> Unit {
    override fun invoke() {

        // Parsing runs only in states other than UNINITIALIZED and ONLINE; in those two states
        // nothing is stored and the observer only gets an error.
        if (client.state == ChatClientState.UNINITIALIZED || client.state == ChatClientState.ONLINE) {
            UI { observer.onError("Cannot parse notification while online or uninitialized") }
            return
        }

        // parseNotification takes a success callback and a failure callback; the failure text is
        // passed to the observer unchanged.
        client.parseNotification(data, { incomingMessage ->

            if (client.myAlias != null && incomingMessage.participants.contains(client.myAlias!!) && incomingMessage.sender != client.myAlias) {

                // Both non-null assertions throw if the context reference was cleared or no
                // database is returned.
                val channelDao = PrivatorChatDatabase.provider
                        .getDatabase(client.applicationContext.get()!!)
                        ?.channelDao()!!

                // The key uses my alias first, then the remaining participants; `minus` drops
                // every copy of my alias. For example, participants [me, a, b] give
                // generateRoomStructureKey(me, a, b).
                val roomStructureKey = client.channelRepository?.generateRoomStructureKey(client.myAlias!!, *(incomingMessage.participants - client.myAlias!!).toTypedArray())
                if (roomStructureKey != null) {

                    client.channelRepository!!.storeDbChannel(ChatDbChannel(roomStructureKey, false, "").apply {
                        serverId = incomingMessage.channel_id
                    }) {

                        // Throws if the row just stored cannot be found by its local key.
                        val storedChannel = channelDao.getChannelByLocalId(roomStructureKey)!!
                        val message = ChatMessage().apply {
                            author = incomingMessage.sender
                            channelRef = storedChannel.id!!
                            messageSid = incomingMessage.id
                            type = incomingMessage.type.name
                            timestamp = ChatDateFormatter.instance.parseIso8601ToMillis(incomingMessage.creation_date)
                            messageIndex = incomingMessage.index.toLong()
                            attributes = incomingMessage.attributes ?: "{}"
                            messageBody = incomingMessage.body
                            // Any type other than TEXT is flagged as media.
                            hasMedia = incomingMessage.type != NotificationIncomingChatMessageType.TEXT
                        }

                        client.chatMessageRepository?.apply {
                            // For a duplicate, this returns from the storeDbChannel callback, so
                            // no fetch, save or success notification follows.
                            if (hasMessage(message)) {
                                UI { observer.onError("Message already stored on database!") }
                                return@storeDbChannel
                            }
                        }

                        client.chatMessageRepository?.fetchFirstMessageFrom(storedChannel.id!!) { lastMesage ->

                            fun onNotificationSuccessTask() {
                                UI {
                                    // The id is -1 when the message has no id, for example when it
                                    // was not saved.
                                    val notification = IncomingChatMessage(
                                            message.id ?: -1,
                                            storedChannel.localId,
                                            storedChannel.name ?: "",
                                            incomingMessage.participants,
                                            client.myAlias!!,
                                            message.author,
                                            message.messageBody
                                    )

                                    // update channel if in view
                                    if (client.currentChatRoomStructureKey == roomStructureKey) {
                                        // The open chat is refreshed only when it shows this room.
                                        client.currentChatController?.retrieveLastMessage()
                                    }
                                    // notify observer
                                    observer.onSuccess(notification)
                                }
                            }

                            // If the fetched message has index 41 and the incoming one has 42, the
                            // message is saved first. With 45 it is not saved, but the observer
                            // still gets onSuccess. With no stored message, it is saved.
                            if (lastMesage == null || lastMesage.messageIndex == incomingMessage.index.toLong() - 1) {
                                client.chatMessageRepository?.saveMessage(message) {
                                    onNotificationSuccessTask()
                                }
                            } else {
                                onNotificationSuccessTask()
                            }
                        }
                    }
                }

            } else {
                // Logged with code 4096 and the current alias.
                ChatCommunicationCenter.instance!!.logger?.error(
                        4096,
                        message = "Notification is not valid for the user=${client.myAlias}"
                )
                UI { observer.onError("Notification is not valid for the user") }
            }

        }, {
            UI { observer.onError(it) }
        })
    }
}

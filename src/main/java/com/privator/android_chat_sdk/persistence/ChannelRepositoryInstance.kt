package com.privator.android_chat_sdk.persistence

import com.privator.android_chat_sdk.persistence.entities.ChatDbChannel
import com.twilio.chat.Channel
import com.twilio.chat.ChatClient
import java.util.HashMap

/**
 * Keeps each chat's channels in two forms: live channels from the chat client and their stored
 * database rows, with the repository state moved by resume, pause, offline and dispose.
 */
interface ChannelRepositoryInstance {

    /**
     * Current lifecycle state of the repository.
     */
    var state: ChannelRepository.PrivatorChannelRepositoryState

    /**
     * Live channels from the chat client, keyed by string.
     */
    var channels: HashMap<String, Channel>?

    /**
     * Stored channel rows, keyed by string; these can exist without a matching live channel, which
     * is why hasDbChannel and hasOnlineChannel are separate checks.
     */
    var chatDbChannels: HashMap<String, ChatDbChannel>?

    /**
     * Add channel
     *
     * @param chatClient
     * @param channel
     * @param roomStructureKey
     */
    fun addChannel(chatClient: ChatClient, channel: Channel, roomStructureKey: String)

    /**
     * Resume
     *
     */
    fun resume()

    /**
     * Pause
     *
     */
    fun pause()


    /**
     * Offline
     *
     */
    fun offline()

    /**
     * Dispose
     *
     * @param chatClient
     */
    fun dispose(chatClient: ChatClient)

    /**
     * Get room structure key for channel
     *
     * @param channel
     */
    fun getRoomStructureKeyForChannel(channel: Channel): String?

    /**
     * Has db channel
     *
     * @param roomStructureKey
     */
    fun hasDbChannel(roomStructureKey: String): Boolean


    /**
     * Has online channel
     *
     * @param roomStructureKey
     */
    fun hasOnlineChannel(roomStructureKey: String): Boolean
    /**
     * Store channel
     *
     * @param channel
     */
    fun storeChannel(channel: Channel)

    /**
     * Update db channel
     *
     * @param chatDbChannel
     */
    fun updateDbChannel(chatDbChannel: ChatDbChannel)

    /**
     * Store db channel
     *
     * @param chatDbChannel
     * @param runnable
     */
    fun storeDbChannel(chatDbChannel: ChatDbChannel, runnable: ((index: Long) -> Unit)? = null)

    /**
     * Add user to channel
     *
     * @param alias
     * @param roomStructureKey
     */
    fun addUserToChannel(alias: String, roomStructureKey: String)
    /**
     * Retrieve channels
     *
     * @param chatClient
     */
    fun retrieveChannels(chatClient: ChatClient)

    /**
     * Generate room structure key
     *
     * @param myAlias
     * @param others
     */
    fun generateRoomStructureKey(myAlias: String, vararg others: String): String

    /**
     * Delete channel
     *
     * @param channel
     * @param callback
     */
    fun deleteChannel(channel: Channel, callback: Runnable?)

    /**
     * Delete channel
     *
     * @param roomStructureKey
     * @param callback
     */
    fun deleteChannel(roomStructureKey: String, callback: Runnable?)

    /**
     * Apply persistence strategy
     *
     * @param alias
     * @param roomStructureKey
     * @param persistenceStrategyOnChatClosed
     * @param callback
     */
    fun applyPersistenceStrategy(alias: String, roomStructureKey: String, persistenceStrategyOnChatClosed: PersistenceStrategyOnChatClosed, callback: Runnable)
}

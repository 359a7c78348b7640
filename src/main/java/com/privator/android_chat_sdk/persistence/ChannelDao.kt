package com.privator.android_chat_sdk.persistence

import com.privator.android_chat_sdk.persistence.entities.ChatDbChannel

/**
 * Channel dao
 */
interface ChannelDao {

    /**
     * Get all channels
     *
     */
    fun getAllChannels(): MutableList<ChatDbChannel>

    /**
     * Get channel by local id
     *
     * @param localId
     */
    fun getChannelByLocalId(localId: String): ChatDbChannel?

    /**
     * Delete channel
     *
     * @param channel
     */
    fun deleteChannel(channel: ChatDbChannel)

    /**
     * Insert channel
     *
     * @param channel
     */
    fun insertChannel(channel: ChatDbChannel): Long

    /**
     * Update channel
     *
     * @param channel
     */
    fun updateChannel(channel: ChatDbChannel)
}

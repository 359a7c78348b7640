package com.privator.android_chat_sdk.persistence

import com.privator.android_chat_sdk.persistence.entities.UserAliasHolder
import com.privator.android_chat_sdk.persistence.entities.UserChannelKey

/**
 * Channel user dao
 */
interface ChannelUserDao {
    /**
     * Insert channel and users
     *
     * @param channelAndUsers
     */
    fun insertChannelAndUsers(channelAndUsers: UserChannelKey): Long

    /**
     * Insert user
     *
     * @param user
     */
    fun insertUser(user: UserAliasHolder): Long

    /**
     * Get channels and users by channel id
     *
     * @param chatDbChannelId
     */
    fun getChannelsAndUsersByChannelId(chatDbChannelId: Long): MutableList<UserChannelKey>

    /**
     * Get channels and users by alias
     *
     * @param userAlias
     */
    fun getChannelsAndUsersByAlias(userAlias: String): MutableList<UserChannelKey>
}

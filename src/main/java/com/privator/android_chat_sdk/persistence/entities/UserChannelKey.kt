package com.privator.android_chat_sdk.persistence.entities

/**
 * Class that embeds user alias and database id of a channel as key
 *
 * @param userAlias user alias
 * @param chatDbChannelId database id of a channel
 */
class UserChannelKey(val userAlias: String, val chatDbChannelId: Long)

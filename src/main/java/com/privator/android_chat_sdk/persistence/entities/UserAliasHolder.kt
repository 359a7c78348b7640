package com.privator.android_chat_sdk.persistence.entities

import java.io.Serializable

/**
 * Class that embeds a user alias
 *
 * @param userAlias userAlias
 */
class UserAliasHolder(var userAlias: String) : Serializable

package com.privator.android_chat_sdk.networking.models.posts

import com.google.gson.annotations.SerializedName

/**
 * Create chat post
 *
 * @property requester
 * @property users
 */
internal class CreateChatPost(@SerializedName("requester") var requester: String, @SerializedName("users") var users: List<String>)

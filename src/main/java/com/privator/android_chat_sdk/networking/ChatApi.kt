/*
 * Declares the two Retrofit endpoints for fetching chat auth by alias and creating a chat. The
 * path constants are matched by ApiClient's interceptor against request URLs to decide which
 * headers to add.
 */
package com.privator.android_chat_sdk.networking

import com.privator.android_chat_sdk.networking.models.posts.CreateChatPost
import com.privator.android_chat_sdk.networking.models.responses.ChatAuthResponse
import com.privator.android_chat_sdk.networking.models.responses.CreateChatResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Defines the api client configuration interface
 */
internal interface ChatApi {

    @GET("widget/chat/auth/{alias}")
    fun getChatAuth(@Path("alias") alias : String): Call<ChatAuthResponse>

    @POST("sdk/chat/create")
    fun createChat(@Body createChatPost: CreateChatPost) : Call<CreateChatResponse>

    companion object ChatApiEndpoints {
        // Each constant must stay a substring of its annotation path above, or that request loses
        // its headers.
        const val CHAT_AUTH_PATH = "widget/chat/auth/"
        const val CHAT_CREATE_PATH = "sdk/chat/create"
    }

}

/*
 * Sends two kinds of Retrofit requests, one that fetches a chat auth token for an alias and one
 * that creates a chat, and passes each result to a listener stored in a field. Each request
 * cancels the pending call of the same kind before it enqueues a new one. The callback classes
 * read the listener fields when a result arrives. reset clears both listeners and cancels both
 * calls, so later results reach no listener.
 */
package com.privator.android_chat_sdk.networking.chat

import com.privator.android_chat_sdk.ChatAuthenticationException
import com.privator.android_chat_sdk.networking.ApiClient
import com.privator.android_chat_sdk.networking.ChatApi
import com.privator.android_chat_sdk.networking.listeners.ChatAuthTokenListener
import com.privator.android_chat_sdk.networking.listeners.ChatCreatedListener
import com.privator.android_chat_sdk.networking.models.posts.CreateChatPost
import com.privator.android_chat_sdk.networking.models.responses.ChatAuthResponse
import com.privator.android_chat_sdk.networking.models.responses.CreateChatResponse
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal object ChatRequestManager {

    /**
     * A var that requests read each time they are built, so a reassigned api takes effect from the
     * next request; the default comes from ApiClient when the object is first used.
     */
    var api: ChatApi = ApiClient.instance.preparedApi

    private var pendingAuthCall: Call<ChatAuthResponse>? = null

    private var pendingChatCall: Call<CreateChatResponse>? = null

    private var authTokenView: ChatAuthTokenListener? = null

    private var chatCreatedView: ChatCreatedListener? = null

    fun requestAuthToken(alias: String, authTokenView: ChatAuthTokenListener) {
        // Callbacks read the listener field when a result arrives, so any result of a call that was
        // not cancelled goes to whichever listener is set at that moment.
        pendingAuthCall?.cancel()
        this.authTokenView = authTokenView
        pendingAuthCall = api.getChatAuth(alias)
        pendingAuthCall!!.enqueue(ChatAuthCallback())
    }

    fun createChat(requester: String, otherUser: String, newChatView: ChatCreatedListener) {
        // Cancelling makes the old call end in onFailure with isCanceled true, where its result is
        // dropped.
        pendingChatCall?.cancel()
        chatCreatedView = newChatView
        pendingChatCall = api.createChat(CreateChatPost(requester, listOf(otherUser)))
        pendingChatCall?.enqueue(ChatCreatedCallback())
    }

    fun reset() {
        authTokenView = null
        chatCreatedView = null
        pendingChatCall?.cancel()
        pendingAuthCall?.cancel()
    }

    private class ChatAuthCallback : Callback<ChatAuthResponse> {
        override fun onFailure(call: Call<ChatAuthResponse>?, t: Throwable?) {
            // Results of a cancelled call are dropped without telling the listener.
            if (call?.isCanceled == true) return
            // A null throwable is replaced with an empty Throwable, so the listener always gets a
            // non-null value.
            authTokenView?.onChatAuthTokenError(t ?: Throwable())
        }

        override fun onResponse(call: Call<ChatAuthResponse>?, response: Response<ChatAuthResponse>?) {
            when {
                // Success needs the body, chat_auth and token all non-null, with no status check;
                // an error status without a body, or a missing token, goes through onFailure,
                // which still drops cancelled calls.
                response?.body()?.chat_auth?.token != null -> authTokenView?.onChatAuthToken(response.body()!!.chat_auth!!.token!!)
                else -> onFailure(call, ChatAuthenticationException("Unable to get auth token"))
            }
        }
    }

    private class ChatCreatedCallback : Callback<CreateChatResponse> {
        override fun onFailure(call: Call<CreateChatResponse>, t: Throwable) {
            if (call.isCanceled) return
            chatCreatedView?.onChatCreatedError(t)
        }

        override fun onResponse(call: Call<CreateChatResponse>, response: Response<CreateChatResponse>) {
            when {
                response.isSuccessful && response.body() != null && response.body()!!.roomStructureKey != null -> chatCreatedView?.onChatCreated(response.body()!!.roomStructureKey!!)
                else -> {
                    val errorMessage: String = try {
                        // A body like {"error":{"message":"x"}} yields "x". A missing "error"
                        // object or an unparsable body throws, and the catch turns that into the
                        // fixed text. An "error" object without "message" yields an empty string.
                        JSONObject(response.errorBody()?.string())
                                .optJSONObject("error")
                                .optString("message")
                    } catch (e: Throwable) { "Response is invalid." }
                    chatCreatedView?.onChatCreatedError(Throwable(errorMessage))
                }
            }
        }
    }
}

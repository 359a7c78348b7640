/*
 * Holds one shared ChatApi, built on first use from the ChatCommunicationCenter configuration.
 * preparedApi returns the stored service or builds a Retrofit service whose OkHttp client extends
 * the shared httpStack with 60-second timeouts and an interceptor that adds key and platform
 * headers. ChatCommunicationCenter must hold an environment before the first preparedApi read, and
 * setApi can replace or clear the stored service.
 */
package com.privator.android_chat_sdk.networking

import com.privator.android_chat_sdk.ChatCommunicationCenter
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Defines the api client utility to perform network calls
 */
internal class ApiClient private constructor() {

    private var api: ChatApi? = null
    private var httpClient: OkHttpClient? = null

    /**
     * Returns null until createApi or setApi has stored a service, and never builds one itself.
     */
    internal val cachedApi: ChatApi?
        get() = this.api

    /**
     * createApi stores its result in api, so later reads reuse the same service until setApi
     * replaces it.
     */
    internal val preparedApi: ChatApi
        get() = api ?: run { createApi() }

    /**
     * Passing null makes the next preparedApi read rebuild the client and service from the current
     * configuration.
     */
    internal fun setApi(api: ChatApi?) {
        this.api = api
    }

    private fun createApi(): ChatApi {

        // newBuilder keeps the httpStack client's settings and layers the timeouts and interceptor
        // on top.
        httpClient = ChatCommunicationCenter.instance!!.httpStack
                .newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor { chain ->

                    val chatCommunicationCenter = ChatCommunicationCenter.instance
                    // app_id is read per request rather than at build time, so later changes to it
                    // reach the headers.
                    val apiKey = chatCommunicationCenter?.app_id
                    val requestBuilder = chain.request().newBuilder()

                    // Matching is by substring of the full URL: auth requests get an apiKey
                    // header, create requests an appid header, and all others pass through
                    // unchanged.
                    if (chain.request().url().toString().contains(ChatApi.CHAT_AUTH_PATH)) {
                        requestBuilder.addHeader("apiKey", apiKey!!)

                        addPlatformHeaders(requestBuilder)
                    } else if (chain.request().url().toString().contains(ChatApi.CHAT_CREATE_PATH)) {
                        requestBuilder.addHeader("appid", apiKey!!)

                        addPlatformHeaders(requestBuilder)
                    }

                    chain.proceed(requestBuilder.build())
                }
                .build()

        // The cast only succeeds for EnvironmentImpl; the base URL is url followed by path, and
        // query is not used here.
        return if (ChatCommunicationCenter.instance != null && ChatCommunicationCenter.instance?.environment != null) {
            (ChatCommunicationCenter.instance!!.environment as EnvironmentImpl).run {
                Retrofit.Builder()
                        .baseUrl("$url$path")
                        .client(httpClient!!)
                        .addConverterFactory(GsonConverterFactory.create(ChatCommunicationCenter.instance!!.gson))
                        .build()
                        .create(ChatApi::class.java)
                        .also {
                            api = it
                        }
            }

        } else {
            throw Throwable("Before connecting to Example servers you must initialize ChatCommunicationCenter class with a valid environment.")
        }

    }

    /**
     * Values come from the "platform" object of platformInfo, and each missing key falls back to
     * an empty string.
     */
    private fun addPlatformHeaders(requestBuilder: Request.Builder) {

        // Headers are always sent, with empty values when no platform info is available
        val platformObject = ChatCommunicationCenter.instance?.platformInfo?.optJSONObject("platform") ?: JSONObject()

        with(platformObject) {
            requestBuilder.addHeader("privator-client-name", optString("clientName", ""))
            requestBuilder.addHeader("privator-client-version", optString("clientVersion", ""))
            requestBuilder.addHeader("privator-platform-type", optString("type", ""))
            requestBuilder.addHeader("privator-user-agent", optString("userAgent", ""))
        }
    }

    private object InstanceHolder {
        val instance: ApiClient = ApiClient()
    }

    companion object {
        /**
         * Starts as the holder's single object but, being a var, can be reassigned.
         */
        internal var instance: ApiClient = InstanceHolder.instance
    }
}

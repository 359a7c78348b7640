package com.privator.android_sdk

import com.google.gson.Gson

import okhttp3.OkHttpClient

/**
 * The [PrivatorSDKInterface] provides access to the shared networking resources:
 * the http stack [OkHttpClient] and the [Gson] parser provided by the sdk.
 */
interface PrivatorSDKInterface {

    /** The [OkHttpClient] used to make calls on the SDK http stack. */
    val httpStack: OkHttpClient

    /** The [Gson] used to parse the network objects */
    val gson: Gson

}

/*
 * Bound mutable property reference for the builder's mHttpStack field, reading and writing the
 * OkHttpClient held on that one instance.
 */
package com.privator.android_sdk.screen_sharing.screen_sharing_center

import kotlin.jvm.internal.MutablePropertyReference0Impl
import okhttp3.OkHttpClient

internal class HttpStackProperty(builder: ScreenSharingCenter.Builder) : MutablePropertyReference0Impl(builder, ScreenSharingCenter.Builder::class.java, "mHttpStack", "getMHttpStack()Lokhttp3/OkHttpClient;", 0) {
    override fun get(): Any? = (receiver as ScreenSharingCenter.Builder).mHttpStack

    /**
     * Any value that is not an OkHttpClient fails the cast.
     */
    override fun set(value: Any?) {
        (this.receiver as ScreenSharingCenter.Builder).mHttpStack = value as OkHttpClient
    }
}

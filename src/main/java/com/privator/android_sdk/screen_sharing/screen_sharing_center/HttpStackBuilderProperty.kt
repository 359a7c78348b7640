/*
 * Mutable property reference wrapping one Builder's mHttpStackBuilder field, so that OkHttp
 * builder reads and writes go straight through get and set.
 */
package com.privator.android_sdk.screen_sharing.screen_sharing_center

import kotlin.jvm.internal.MutablePropertyReference0Impl
import okhttp3.OkHttpClient

internal class HttpStackBuilderProperty (builder: ScreenSharingCenter.Builder) : MutablePropertyReference0Impl(builder, ScreenSharingCenter.Builder::class.java, "mHttpStackBuilder", "getMHttpStackBuilder()Lokhttp3/OkHttpClient\$Builder;", 0) {
    override fun get(): Any? = (receiver as ScreenSharingCenter.Builder).mHttpStackBuilder

    /**
     * The value must be an OkHttpClient.Builder, or the cast throws.
     */
    override fun set(value: Any?) {
        (this.receiver as ScreenSharingCenter.Builder).mHttpStackBuilder = value as OkHttpClient.Builder
    }
}

/*
 * Binds the builder's mHttpStackBuilder field, an OkHttpClient.Builder, as a mutable property
 * reference that get reads and set writes.
 */
package com.privator.android_sdk.whiteboard.collaboration_center

import kotlin.jvm.internal.MutablePropertyReference0Impl
import okhttp3.OkHttpClient

internal class HttpStackBuilderProperty(receiver: CollaborationCenter.Builder) : MutablePropertyReference0Impl(receiver, CollaborationCenter.Builder::class.java, "mHttpStackBuilder", "getMHttpStackBuilder()Lokhttp3/OkHttpClient\$Builder;", 0) {

    override fun get(): Any? = (receiver as CollaborationCenter.Builder).mHttpStackBuilder

    /**
     * Only an OkHttpClient.Builder is stored, and null or any other type throws at the cast.
     */
    override fun set(value: Any?) {
        (receiver as CollaborationCenter.Builder).mHttpStackBuilder = value as OkHttpClient.Builder
    }
}

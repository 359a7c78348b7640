/*
 * Binds the builder's mHttpStack field, an OkHttpClient, as a mutable property reference that get
 * reads and set writes.
 */
package com.privator.android_sdk.whiteboard.collaboration_center

import kotlin.jvm.internal.MutablePropertyReference0Impl
import okhttp3.OkHttpClient

internal class HttpStackProperty(receiver: CollaborationCenter.Builder) : MutablePropertyReference0Impl(receiver, CollaborationCenter.Builder::class.java, "mHttpStack", "getMHttpStack()Lokhttp3/OkHttpClient;", 0) {

    override fun get(): Any? = (receiver as CollaborationCenter.Builder).mHttpStack

    /**
     * The cast rejects null and non-OkHttpClient values by throwing, so the field keeps its old
     * value.
     */
    override fun set(value: Any?) {
        (receiver as CollaborationCenter.Builder).mHttpStack = value as OkHttpClient
    }
}

/*
 * Exposes the mHttpStack field of a FileSharingCenter.Builder, an OkHttpClient, as a bound mutable
 * property reference.
 */
package com.privator.android_sdk.file_sharing.file_sharing_center

import kotlin.jvm.internal.MutablePropertyReference0Impl

import okhttp3.OkHttpClient

/**
 * Mutable reference to the builder's mHttpStack property
 */
private class HttpStackProperty(property: FileSharingCenter.Builder) :
    MutablePropertyReference0Impl(property, FileSharingCenter.Builder::class.java, "mHttpStack", "getMHttpStack()Lokhttp3/OkHttpClient;", 0) {
    /**
     * Reads from the bound builder. The cast fails for any other receiver.
     */
    override fun get(): Any? {
        return (receiver as FileSharingCenter.Builder).mHttpStack
    }

    /**
     * Null clears the field, and a non-OkHttpClient value makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as FileSharingCenter.Builder).mHttpStack = value as OkHttpClient?
    }
}

/*
 * Exposes the mHttpStackBuilder field of a FileSharingCenter.Builder, an OkHttpClient.Builder, as
 * a bound mutable property reference.
 */
package com.privator.android_sdk.file_sharing.file_sharing_center

import kotlin.jvm.internal.MutablePropertyReference0Impl

import okhttp3.OkHttpClient

/**
 * Mutable reference to the builder's mHttpStackBuilder property
 */
private class HttpStackBuilderProperty(property: FileSharingCenter.Builder) :
    MutablePropertyReference0Impl(property, FileSharingCenter.Builder::class.java, "mHttpStackBuilder", "getMHttpStackBuilder()Lokhttp3/OkHttpClient\$Builder;", 0) {
    /**
     * Reads from the bound builder. The cast fails for any other receiver.
     */
    override fun get(): Any? {
        return (receiver as FileSharingCenter.Builder).mHttpStackBuilder
    }

    /**
     * Null clears the field, and any value that is not an OkHttpClient.Builder makes the cast
     * throw.
     */
    override fun set(value: Any?) {
        (receiver as FileSharingCenter.Builder).mHttpStackBuilder = value as OkHttpClient.Builder?
    }
}

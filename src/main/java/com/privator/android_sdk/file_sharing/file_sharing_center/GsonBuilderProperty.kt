/*
 * Exposes the mGsonBuilder field of a FileSharingCenter.Builder as a bound mutable property
 * reference, so it can be read and replaced through that reference.
 */
package com.privator.android_sdk.file_sharing.file_sharing_center

import com.google.gson.GsonBuilder

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Mutable reference to the builder's mGsonBuilder property
 */
private class GsonBuilderProperty(property: FileSharingCenter.Builder) :
    MutablePropertyReference0Impl(property, FileSharingCenter.Builder::class.java, "mGsonBuilder", "getMGsonBuilder()Lcom/google/gson/GsonBuilder;", 0) {
    /**
     * Reads from the bound builder. The cast fails if the receiver is another type.
     */
    override fun get(): Any? {
        return (receiver as FileSharingCenter.Builder).mGsonBuilder
    }

    /**
     * Null clears the field, and a non-GsonBuilder value makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as FileSharingCenter.Builder).mGsonBuilder = value as GsonBuilder?
    }
}

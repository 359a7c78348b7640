/*
 * Exposes the mGson field of a FileSharingCenter.Builder as a bound mutable property reference for
 * reading and replacing it.
 */
package com.privator.android_sdk.file_sharing.file_sharing_center

import com.google.gson.Gson

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Mutable reference to the builder's mGson property
 */
private class GsonProperty(property: FileSharingCenter.Builder) :
    MutablePropertyReference0Impl(property, FileSharingCenter.Builder::class.java, "mGson", "getMGson()Lcom/google/gson/Gson;", 0) {
    /**
     * Reads from the bound builder. The cast fails for any other receiver.
     */
    override fun get(): Any? {
        return (receiver as FileSharingCenter.Builder).mGson
    }

    /**
     * Null clears the field, and a value of another type makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as FileSharingCenter.Builder).mGson = value as Gson?
    }
}

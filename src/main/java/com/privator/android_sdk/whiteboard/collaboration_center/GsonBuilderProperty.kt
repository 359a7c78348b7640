/*
 * Wraps the builder's mGsonBuilder field as a bound, mutable property reference whose get and set
 * read and write that field on the receiver.
 */
package com.privator.android_sdk.whiteboard.collaboration_center

import com.google.gson.GsonBuilder
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class GsonBuilderProperty(receiver: CollaborationCenter.Builder) : MutablePropertyReference0Impl(receiver, CollaborationCenter.Builder::class.java, "mGsonBuilder", "getMGsonBuilder()Lcom/google/gson/GsonBuilder;", 0) {

    override fun get(): Any? = (receiver as CollaborationCenter.Builder).mGsonBuilder

    /**
     * The cast throws on null or any non-GsonBuilder value, and the field keeps its old value.
     */
    override fun set(value: Any?) {
        (receiver as CollaborationCenter.Builder).mGsonBuilder = value as GsonBuilder
    }
}

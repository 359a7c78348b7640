/*
 * Binds the builder's mGson field as a mutable property reference: get returns the field and set
 * assigns it.
 */
package com.privator.android_sdk.whiteboard.collaboration_center

import com.google.gson.Gson
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class GsonProperty(receiver: CollaborationCenter.Builder) : MutablePropertyReference0Impl(receiver, CollaborationCenter.Builder::class.java, "mGson", "getMGson()Lcom/google/gson/Gson;", 0) {

    override fun get(): Any? = (receiver as CollaborationCenter.Builder).mGson

    /**
     * A null or non-Gson value makes the cast throw before any assignment.
     */
    override fun set(value: Any?) {
        (receiver as CollaborationCenter.Builder).mGson = value as Gson
    }
}

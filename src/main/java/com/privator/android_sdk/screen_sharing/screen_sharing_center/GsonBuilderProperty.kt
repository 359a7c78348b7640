/*
 * A mutable property reference bound to one Builder instance, so that get and set read and write
 * its mGsonBuilder field directly.
 */
package com.privator.android_sdk.screen_sharing.screen_sharing_center

import com.google.gson.GsonBuilder
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class GsonBuilderProperty(builder: ScreenSharingCenter.Builder) : MutablePropertyReference0Impl(builder, ScreenSharingCenter.Builder::class.java, "mGsonBuilder", "getMGsonBuilder()Lcom/google/gson/GsonBuilder;", 0) {
    override fun get(): Any? = (receiver as ScreenSharingCenter.Builder).mGsonBuilder

    /**
     * A value that is not a GsonBuilder fails the cast and throws.
     */
    override fun set(value: Any?) {
        (this.receiver as ScreenSharingCenter.Builder).mGsonBuilder = value as GsonBuilder
    }
}

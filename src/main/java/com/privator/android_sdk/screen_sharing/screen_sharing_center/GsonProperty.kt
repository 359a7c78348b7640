/*
 * Bound property reference exposing the builder's mGson field, so that generic get and set reach
 * the field on that builder instance.
 */
package com.privator.android_sdk.screen_sharing.screen_sharing_center

import com.google.gson.Gson
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class GsonProperty(builder: ScreenSharingCenter.Builder) : MutablePropertyReference0Impl(builder, ScreenSharingCenter.Builder::class.java, "mGson", "getMGson()Lcom/google/gson/Gson;", 0) {
    override fun get(): Any? = (receiver as ScreenSharingCenter.Builder).mGson

    /**
     * Any value other than a Gson fails the cast.
     */
    override fun set(value: Any?) {
        (this.receiver as ScreenSharingCenter.Builder).mGson = value as Gson
    }
}

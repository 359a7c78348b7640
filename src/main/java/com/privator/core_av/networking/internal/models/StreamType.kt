package com.privator.core_av.networking.internal.models

import com.google.gson.annotations.SerializedName

/**
 * The side of a failed stream connection, as the server names it.
 */
internal enum class StreamType {
    @SerializedName("publish") PUBLISH,
    @SerializedName("subscribe") SUBSCRIBE
}

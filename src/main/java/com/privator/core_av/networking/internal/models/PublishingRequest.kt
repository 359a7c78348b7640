/*
 * Base request that carries a stream id, which is read from either "streamId" or "peerId" in JSON.
 */
package com.privator.core_av.networking.internal.models

import com.google.gson.annotations.SerializedName

internal open class PublishingRequest(
    open val peerSocket: String? = null
) {
    @SerializedName(value = "streamId", alternate = ["peerId"])
    open var streamId: String? = null
}

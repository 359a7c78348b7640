/*
 * Room settings read from JSON, with bandwidth and id keys renamed, and the room type derived from
 * a hidden p2p flag.
 */
package com.privator.core_av.networking.internal.models

import com.privator.core_av.room.RoomType
import com.google.gson.annotations.SerializedName

data class RoomProperties(
        @SerializedName("id") var roomId: String? = null,
        @SerializedName("defaultVideoBW")
        var defaultVideoBandwidth: Int? = null,
        @SerializedName("maxVideoBW")
        var maxVideoBandwidth: Int? = null,
        var clientId: String? = null,
        var sessionId: String? = null,
        var iceServers: ArrayList<IceServer>? = null,
        var streams: ArrayList<PublishedStreamDescription>? = null) {

    /**
     * The type is RELAY only when p2p is true, so a null or false p2p gives ROUTED. Setting null
     * stores p2p = false, and later reads return ROUTED.
     */
    var type: RoomType? = null
        get() = if (p2p == true) RoomType.RELAY else RoomType.ROUTED
        set(value) {
            p2p = value == RoomType.RELAY
            field = value
        }
    private var p2p: Boolean? = null
}

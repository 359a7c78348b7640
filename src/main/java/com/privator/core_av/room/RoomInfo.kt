/*
 * Holds a room type with optional room and session ids, plus WebRTC ICE servers when built from
 * IceServer models.
 */
package com.privator.core_av.room

import app.peer.handshake.toIceServers
import com.privator.core_av.networking.internal.models.IceServer
import org.webrtc.PeerConnection

/**
 * Room information
 */
data class RoomInfo(val roomType: RoomType, val roomId: String? = null, val sessionId: String? = null) {

    /**
     * Fills iceServers through toIceServers; the primary constructor leaves iceServers null.
     */
    constructor(peerConnectionIceServers: ArrayList<IceServer>, roomType: RoomType, roomId: String? = null, sessionId: String? = null) : this(roomType, roomId, sessionId) {
        this.iceServers = toIceServers(peerConnectionIceServers)
    }

    /**
     * Declared in the body, so it is left out of equals, hashCode, copy and toString.
     */
    var iceServers: List<PeerConnection.IceServer>? = null
}

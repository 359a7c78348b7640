/*
 * Envelope pairing a stream id and an optional peer socket with one handshake payload. The payload
 * is built from either a session description or a candidate.
 */
package com.privator.core_av.networking.internal.models

import com.google.gson.annotations.SerializedName

import org.webrtc.SessionDescription

data class LicodeHandshakeMessage(val peerSocket: String? = null) {

    /**
     * Gson accepts either key name on input but writes the first one.
     */
    @SerializedName(value = "streamId", alternate = ["peerId"])
    var streamId: String? = null
    @SerializedName(value = "msg", alternate = ["mess"])
    var msg: AbstractHandshakeMessage? = null

    constructor(id: String, sessionDescription: SessionDescription?, peerSocket: String? = null) : this(peerSocket) {
        streamId = id
        // A description whose type name is "offer", in any case, becomes an offer payload. Every
        // other description becomes an answer payload, and a null description throws at !!.
        msg = when {
            sessionDescription?.type?.name.equals("offer", ignoreCase = true) -> OfferHandshakeMessage(sessionDescription!!)
            else -> AnswerHandshakeMessage(sessionDescription!!)
        }
    }

    constructor(id: String, candidate: Candidate?, peerSocket: String? = null) : this(peerSocket) {
        streamId = id
        msg = CandidateHandshakeMessage(candidate)
    }
}

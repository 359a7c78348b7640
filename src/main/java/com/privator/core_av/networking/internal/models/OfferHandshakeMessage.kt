/*
 * Wraps an offer session description as a handshake payload. It exposes the type and SDP text, and
 * falls back to "offer" when no description is given.
 */
package com.privator.core_av.networking.internal.models

import org.webrtc.SessionDescription

import java.util.Locale

internal data class OfferHandshakeMessage(private val sessionDescription: SessionDescription?) : AbstractHandshakeMessage() {

    override var type: String = sessionDescription?.type?.name?.lowercase(Locale.getDefault()) ?: "offer"

    @Suppress("MemberVisibilityCanBePrivate")
    var sdp: String? = sessionDescription?.description
    /**
     * With no wrapped description, this builds an OFFER from sdp. Setting sdp after construction
     * therefore changes the result.
     */
    fun getSessionDescription(): SessionDescription = sessionDescription
            ?: SessionDescription(SessionDescription.Type.OFFER, sdp)
}

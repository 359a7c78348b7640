/*
 * Wraps an answer session description as a handshake payload. It exposes the type and SDP text,
 * and falls back to "answer" when no description is given.
 */
package com.privator.core_av.networking.internal.models

import org.webrtc.SessionDescription

import java.util.Locale

internal data class AnswerHandshakeMessage(private val sessionDescription: SessionDescription?) : AbstractHandshakeMessage() {

    override var type: String = sessionDescription?.type?.name?.lowercase(Locale.getDefault()) ?: "answer"

    @Suppress("MemberVisibilityCanBePrivate")
    var sdp: String? = sessionDescription?.description
    /**
     * With no wrapped description, this builds an ANSWER from sdp. Setting sdp after construction
     * therefore changes the result.
     */
    fun getSessionDescription(): SessionDescription = sessionDescription
            ?: SessionDescription(SessionDescription.Type.ANSWER, sdp)
}

/*
 * Handshake payload carrying one candidate, typed "candidate" unless reassigned.
 */
package com.privator.core_av.networking.internal.models

internal data class CandidateHandshakeMessage(var candidate: Candidate?) : AbstractHandshakeMessage() {

    override var type: String = "candidate"
}

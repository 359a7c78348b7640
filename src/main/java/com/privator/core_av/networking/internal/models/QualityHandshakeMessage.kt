/*
 * Handshake message of type "updatestream" that carries a quality config.
 */
package com.privator.core_av.networking.internal.models

internal data class QualityHandshakeMessage(var config: QualityConfig) : AbstractHandshakeMessage() {
    override var type: String = "updatestream"
}

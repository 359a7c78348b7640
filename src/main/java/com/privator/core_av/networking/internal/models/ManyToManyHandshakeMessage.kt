/*
 * Handshake payload that holds only a caller-given type string.
 */
package com.privator.core_av.networking.internal.models

internal data class ManyToManyHandshakeMessage(override var type: String) : AbstractHandshakeMessage()

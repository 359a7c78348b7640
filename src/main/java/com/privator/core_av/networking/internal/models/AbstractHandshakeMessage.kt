/*
 * Base for handshake payloads; each subclass supplies the type string naming its kind.
 */
package com.privator.core_av.networking.internal.models

abstract class AbstractHandshakeMessage {

    abstract var type: String
}

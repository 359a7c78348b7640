/*
 * Declares the single callback for delivering a LicodeHandshakeMessage to listeners.
 */
package app.networking.callbacks

import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage

interface HandshakeObserver {
    /**
     * On handshake message received
     */
    fun onHandshakeMessage(licodeHandshakeMessage: LicodeHandshakeMessage)
}

package com.privator.communication_center.channel

/**
 * Socket constants
 */
internal object SocketConstants {
    /**
     * Event name used to send the authentication request and to log it.
     */
    internal const val AUTHENTICATE_EVENT = "socket:authenticate"

    /** The api version */
    internal const val API_VERSION = "1.0.0"
}

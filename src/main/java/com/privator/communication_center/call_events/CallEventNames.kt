package com.privator.communication_center.call_events

/**
 * Socket event names CallChannel listens on. Each must match the server's event string exactly, or
 * the listener never fires.
 */
object CallEventNames {
    /**
     * Socket room token received event name
     */
    const val TOKEN_RECEIVED = "tokenReceived"

    /**
     * Socket error multiple event name
     */
    const val ERROR_SOCKET_MULTIPLE = "error:socket:multiple"

    /**
     * Socket room connected users event name
     */
    const val ROOM_CONNECTED_USERS = "room:connectedUsers"

    /**
     * Socket room user connection event name
     */
    const val ROOM_USER_CONNECTION = "room:userConnection"

    /**
     * Socket room user disconnection event name
     */
    const val ROOM_USER_DISCONNECTION = "room:userDisconnection"
}

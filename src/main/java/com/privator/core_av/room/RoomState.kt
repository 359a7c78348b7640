package com.privator.core_av.room

/**
 * Anytime there's a room state change, an event will be fired
 */
enum class RoomState {
    /** on client disconnected from room */
    DISCONNECTED,
    /** on client is connecting to the room */
    CONNECTING,
    /** on client is reconnecting to the room */
    RECONNECTING,
    /** on client connected to the room */
    CONNECTED,

    /**
     * on client disposing call, when client left the room
     */
    DISPOSING,

    /**
     * on client is disposed
     */
    DISPOSED,

    /** on client room handling responded with an error */
    FAILED;
}

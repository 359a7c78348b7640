package com.privator.core_av.room

/**
 *  Type of room.
 */
enum class RoomType {
    /**
     *  Webrtc streams are sent directly from client to all participants.
     */
    RELAY,

    /**
     * Webrtc streams from client are routed through webrtc server.
     */
    ROUTED
}

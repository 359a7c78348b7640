package com.privator.communication_center.channel

/**
 * Connection states, set and read through Channel2.setStatus and getStatus.
 */
enum class ChannelStatus {
    DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING
}

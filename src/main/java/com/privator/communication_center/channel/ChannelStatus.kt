package com.privator.communication_center.channel

/**
 * Connection states, set and read through Channel.status.
 */
enum class ChannelStatus {
    DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING
}

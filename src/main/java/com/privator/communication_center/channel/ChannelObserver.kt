/*
 * Callbacks for channel observers: custom events, plus connect, reconnect and disconnect
 * transitions that name the Channel involved.
 */
package com.privator.communication_center.channel

import com.privator.communication_center.call.CustomEvent

interface ChannelObserver {

    fun onEventReceived(event: CustomEvent)
    fun onChannelConnected(channel: Channel<*, *>)
    fun onChannelReconnecting(channel: Channel<*, *>)
    fun onChannelDisconnected(channel: Channel<*, *>)
}

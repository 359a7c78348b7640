package com.privator.communication_center.call.dial

/**
 * Channel disconnected callback for Communication Center dial module:
 * {@link DialChannel}
 *
 * @property onDisconnected disconnection listener.
 */
internal class ChannelDisconnectedNotifier(private val onDisconnected: (status: String) -> Unit) : () -> Unit {
    /**
     * Always reports this fixed status text, whatever the cause of disconnection.
     */
    override fun invoke() {
        onDisconnected("Channel is disconnected")
    }
}

/*
 * Open Throwable that carries a message, so other channel errors can extend it.
 */
package com.privator.communication_center.channel

open class ChannelException(message: String) : Throwable(message)

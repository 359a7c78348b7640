/*
 * Open ChannelException subtype that CallEventListener callbacks receive for authentication and
 * call errors.
 */
package com.privator.communication_center.call.dial

import com.privator.communication_center.channel.ChannelException

open class CallClientException2(message: String) : ChannelException(message)

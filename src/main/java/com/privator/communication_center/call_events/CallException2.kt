/*
 * Call-specific channel exception whose message is required and non-null.
 */
package com.privator.communication_center.call_events

import com.privator.communication_center.channel.ChannelException

class CallException2(override val message: String) : ChannelException(message)

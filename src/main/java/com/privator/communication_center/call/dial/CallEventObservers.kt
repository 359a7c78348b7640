/*
 * Joins a ChannelObservable of CallEventListener with CallEventListener itself in one type.
 */
package com.privator.communication_center.call.dial

import com.privator.communication_center.channel.ChannelObservable

interface CallEventObservers : ChannelObservable<CallEventListener>, CallEventListener

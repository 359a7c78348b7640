/*
 * Combines observer registration with CallObserver2 callbacks, which CallChannel implements
 * through a proxy.
 */
package com.privator.communication_center.call_events

import com.privator.communication_center.channel.ChannelObservable

interface CallObserverCollection : ChannelObservable<CallObserver2>, CallObserver2

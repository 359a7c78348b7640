/*
 * An observer collection that is itself a ChannelObserver, so it receives channel callbacks too.
 */
package com.privator.communication_center.channel

import com.privator.android_common.observer.ObserverCollection

interface ChannelObservable<T : ChannelObserver> : ChannelObserver, ObserverCollection<T>

package com.privator.communication_center.call

import com.privator.android_common.observer.ObserverCollection

/**
 * [CallEventsObserverCollection]
 */
interface CallEventsObserverCollection : ObserverCollection<OnCallEventObserver>, OnCallEventObserver

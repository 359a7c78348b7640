package com.privator.communication_center.call

import com.privator.android_common.observer.ObserverCollection

/**
 * [CustomEventsObserverCollection]
 */
interface CustomEventsObserverCollection : ObserverCollection<OnCustomEventObserver>,
        OnCustomEventObserver

package com.privator.communication_center.call_client

import com.privator.android_common.observer.ObserverCollection

/**
 * CallClientObserverCollection;
 */
interface CallClientObserverCollection : ObserverCollection<OnCallClientObserver>, OnCallClientObserver

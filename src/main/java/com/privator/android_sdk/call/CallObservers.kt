package com.privator.android_sdk.call

import com.privator.android_common.observer.ObserverCollection

/**
 * Class holding the call observers
 */
internal interface CallObservers : ObserverCollection<CallObserver>, CallObserver {
}

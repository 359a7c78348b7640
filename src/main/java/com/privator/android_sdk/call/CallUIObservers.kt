package com.privator.android_sdk.call

import com.privator.android_common.observer.ObserverCollection

/**
 * Class holding the call ui observers
 */
internal interface CallUIObservers : ObserverCollection<CallUIObserver>, CallUIObserver

package com.privator.android_sdk.module

import com.privator.android_common.observer.ObserverCollection

/**
 * The module observers as one observer: every callback goes to each of them
 */
internal interface PrivatorModuleObservable : ObserverCollection<PrivatorModuleObserver>, PrivatorModuleObserver

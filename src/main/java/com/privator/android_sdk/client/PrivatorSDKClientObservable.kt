package com.privator.android_sdk.client

import com.privator.android_common.observer.ObserverCollection

/**
 * The client observers as one observer: every callback goes to each of them
 */
internal interface PrivatorSDKClientObservable : ObserverCollection<PrivatorSDKClientObserver>, PrivatorSDKClientObserver

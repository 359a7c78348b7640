package com.privator.android_sdk.chat

import com.privator.android_common.observer.ObserverCollection

/**
 * Chat observer collection
 */
interface ChatObserverCollection : ObserverCollection<ChatObserver>, ChatObserver

package com.privator.android_sdk.chat

import com.privator.android_common.observer.ObserverCollection

/**
 * Chat UI observer collection
 */
interface ChatUIObserverCollection : ObserverCollection<ChatUIObserver>, ChatUIObserver

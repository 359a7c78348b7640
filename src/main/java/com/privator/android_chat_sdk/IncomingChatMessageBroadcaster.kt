/*
 * Acts as a single observer that relays each incoming message to every registered observer,
 * skipping any whose reference has been cleared.
 */
package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.commons.UI
import com.privator.android_chat_sdk.utils.WeakObserverList
import kotlin.concurrent.read

/**
 * @suppress
 */
internal class IncomingChatMessageBroadcaster : WeakObserverList<OnIncomingChatMessageObserver>(), OnIncomingChatMessageObserver {

    override fun onIncomingChatMessage(incomingChatMessage: IncomingChatMessage) {
        // The read lock is taken inside the block passed to UI, around each delivery.
        observers.forEach { observer ->
            UI { lock.read { observer.get()?.onIncomingChatMessage(incomingChatMessage) } }
        }
    }
}

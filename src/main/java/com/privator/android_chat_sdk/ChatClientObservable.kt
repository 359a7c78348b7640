/*
 * Relays chat client events to every registered observer: each callback loops over the inherited
 * observers list and hands one UI block per wrapper, which reads under the lock.
 */
package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.commons.UI
import com.privator.android_chat_sdk.utils.WeakObserverList
import kotlin.concurrent.read

internal class ChatClientObservable : WeakObserverList<ChatClientObserver>(), ChatClientObserver {
    override fun onChatClientConnectionError(throwable: Throwable) {
        for (wrapper in observers) {
            UI {
                lock.read {
                    // A null from get() means that observer is skipped for this event.
                    wrapper.get()?.onChatClientConnectionError(throwable)
                }
            }
        }
    }

    override fun onStatusChange(status: ChatClientState) {
        for (wrapper in observers) {
            UI {
                lock.read {
                    wrapper.get()?.onStatusChange(status)
                }
            }
        }
    }
}

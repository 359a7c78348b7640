/*
 * Fans each subscriber event out to every registered SubscriberObserver after moving onto the main
 * thread. It is itself a SubscriberObserver, so code that raises an event calls the matching
 * method here once. The list each method walks comes from the inherited ObserverRegistry.
 */
package com.privator.core_av.subscriber

import app.observers.ObserverRegistry
import app.util.executeOnMain

internal class SubscriberObservable internal constructor() : ObserverRegistry<SubscriberObserver>(), SubscriberObserver {

    override fun onLocalSubscriberAdded(subscriber: Subscriber) {
        // The observers are read when the posted task runs, not when the event is raised, so an
        // observer added or removed in between changes who receives this event.
        coreAV.executor.executeOnMain {
            observers.forEach { it.onLocalSubscriberAdded(subscriber) }
        }
    }

    override fun onLocalSubscriberAudioMuted(subscriber: Subscriber, muted: Boolean) {
        coreAV.executor.executeOnMain {
            observers.forEach { it.onLocalSubscriberAudioMuted(subscriber, muted) }
        }
    }

    override fun onLocalSubscriberConnected(subscriber: Subscriber, connected: Boolean) {
        coreAV.executor.executeOnMain {
            observers.forEach { it.onLocalSubscriberConnected(subscriber, connected) }
        }
    }

    override fun onLocalSubscriberError(subscriber: Subscriber, reason: String) {
        coreAV.executor.executeOnMain {
            observers.forEach { it.onLocalSubscriberError(subscriber, reason) }
        }
    }

    override fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, started: Boolean) {
        coreAV.executor.executeOnMain {
            observers.forEach { it.onLocalSubscriberStartedScreenSharing(subscriber, started) }
        }
    }

    /**
     * Each state change is posted as its own task, so listeners see the states one by one.
     */
    override fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState) {
        coreAV.executor.executeOnMain {
            observers.forEach { it.onLocalSubscriberStateChanged(subscriber, state) }
        }
    }

    override fun onLocalSubscriberVideoMuted(subscriber: Subscriber, muted: Boolean) {
        coreAV.executor.executeOnMain {
            observers.forEach { it.onLocalSubscriberVideoMuted(subscriber, muted) }
        }
    }
}

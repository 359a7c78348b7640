/*
 * Relays each publisher event to every registered observer, handing the loop to executeOnMain with
 * coreAV.executor instead of running it inline on the caller's thread. Because it is both an
 * ObserverRegistry and a PublisherObserver, an instance can itself be registered as an observer
 * and forward what it receives.
 */
package com.privator.core_av.publisher

import app.observers.ObserverRegistry
import app.util.executeOnMain

/**
 * Publisher observable
 */
open class PublisherObservable : ObserverRegistry<PublisherObserver>(), PublisherObserver {

    override fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState) {
        // The observers property is read when the posted block runs, not when this method is
        // called, so an observer added or removed in between changes who gets the event.
        executeOnMain(coreAV.executor) { for (observer in observers) observer.onLocalPublisherStateChanged(publisher, state) }
    }

    override fun onLocalPublisherAudioMuted(publisher: Publisher, muted: Boolean) {
        executeOnMain(coreAV.executor) { for (observer in observers) observer.onLocalPublisherAudioMuted(publisher, muted) }
    }

    override fun onLocalPublisherVideoMuted(publisher: Publisher, muted: Boolean) {
        executeOnMain(coreAV.executor) { for (observer in observers) observer.onLocalPublisherVideoMuted(publisher, muted) }
    }

    override fun onLocalPublisherError(publisher: Publisher, reason: String) {
        executeOnMain(coreAV.executor) { for (observer in observers) observer.onLocalPublisherError(publisher, reason) }
    }

    override fun onLocalPublisherAdded(publisher: Publisher) {
        executeOnMain(coreAV.executor) { for (observer in observers) observer.onLocalPublisherAdded(publisher) }
    }

    override fun onLocalPublisherConnected(publisher: Publisher, connected: Boolean) {
        executeOnMain(coreAV.executor) { for (observer in observers) observer.onLocalPublisherConnected(publisher, connected) }
    }

}

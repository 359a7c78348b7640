/*
 * Forwards each RoomObserver callback to every observer registered through ObserverRegistry,
 * handing each broadcast to executeOnMain with coreAV.executor. The class implements RoomObserver
 * itself, so a room can hold one instance and call it as if it were a single observer. Each method
 * wraps its whole loop in one block. The arguments are captured when the method is called, but the
 * observer list is read only when the block runs, so it reflects the registrations present at that
 * moment.
 */
package com.privator.core_av.room

import app.observers.ObserverRegistry
import app.util.executeOnMain
import com.privator.core_av.Stream
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.subscriber.Subscriber

/**
 * Internal, so only code in the same module can create one or call its forwarders.
 */
internal class RoomObservable : ObserverRegistry<RoomObserver>(), RoomObserver {

    override fun onRoomStateChanged(state: RoomState) {
        // The state is captured by the lambda, so every observer in this broadcast receives the
        // same value.
        executeOnMain(coreAV.executor) {
            for (observer in observers) {
                observer.onRoomStateChanged(state)
            }
        }
    }

    override fun onRoomError(reason: String) {
        // Observers run in registry order; if one throws, the rest of this loop is skipped.
        executeOnMain(coreAV.executor) {
            for (observer in observers) {
                observer.onRoomError(reason)
            }
        }
    }

    override fun onRoomReconnecting() {
        executeOnMain(coreAV.executor) {
            for (observer in observers) {
                observer.onRoomReconnecting()
            }
        }
    }

    override fun onRoomEnter() {
        executeOnMain(coreAV.executor) {
            for (observer in observers) {
                observer.onRoomEnter()
            }
        }
    }

    override fun onRoomExit() {
        executeOnMain(coreAV.executor) {
            for (observer in observers) {
                observer.onRoomExit()
            }
        }
    }

    /**
     * Local publisher events pass the Publisher object, while the remote events pass only its
     * Stream.
     */
    override fun onLocalPublisherJoined(publisher: Publisher) {
        executeOnMain(coreAV.executor) {
            for (observer in observers) {
                observer.onLocalPublisherJoined(publisher)
            }
        }
    }

    override fun onRemotePublisherJoined(stream: Stream) {
        executeOnMain(coreAV.executor) {
            for (observer in observers) {
                observer.onRemotePublisherJoined(stream)
            }
        }
    }

    override fun onLocalPublisherUpdateStream(publisher: Publisher) {
        executeOnMain(coreAV.executor) {
            for (observer in observers) {
                observer.onLocalPublisherUpdateStream(publisher)
            }
        }
    }

    override fun onRemotePublisherUpdateStream(stream: Stream) {
        executeOnMain(coreAV.executor) {
            for (observer in observers) {
                observer.onRemotePublisherUpdateStream(stream)
            }
        }
    }

    override fun onRoomActorUpdateStream(roomActor: RoomActor) {
        executeOnMain(coreAV.executor) {
            for (observer in observers) {
                observer.onRoomActorUpdateStream(roomActor)
            }
        }
    }

    override fun onLocalPublisherRemoved(publisher: Publisher) {
        executeOnMain(coreAV.executor) {
            for (observer in observers) {
                observer.onLocalPublisherRemoved(publisher)
            }
        }
    }

    override fun onRemotePublisherLeft(stream: Stream) {
        executeOnMain(coreAV.executor) {
            for (observer in observers) {
                observer.onRemotePublisherLeft(stream)
            }
        }
    }

    /**
     * Subscriber events follow the same pattern, passing the local Subscriber object itself.
     */
    override fun onLocalSubscriberJoined(subscriber: Subscriber) {
        executeOnMain(coreAV.executor) {
            for (observer in observers) {
                observer.onLocalSubscriberJoined(subscriber)
            }
        }
    }

    override fun onLocalSubscriberRemoved(subscriber: Subscriber) {
        executeOnMain(coreAV.executor) {
            for (observer in observers) {
                observer.onLocalSubscriberRemoved(subscriber)
            }
        }
    }

    /**
     * Every RoomObserver member is overridden here, so any new interface method needs a matching
     * forwarder before this class compiles.
     */
    override fun onLocalSubscriberUpdateStream(subscriber: Subscriber) {
        executeOnMain(coreAV.executor) {
            for (observer in observers) {
                observer.onLocalSubscriberUpdateStream(subscriber)
            }
        }
    }
}

package com.privator.core_av.subscriber

import com.privator.core_av.OnStreamListener
import com.privator.core_av.Stream
import com.privator.core_av.networking.models.PubSubOptions
import com.privator.core_av.room.RoomActor
import com.privator.core_av.view.StreamView

/**
 *  A subscriber represents a local client subscribing to a stream.
 */
interface Subscriber : RoomActor {

    /**
     * The subscriber stream
     */
    override val stream: Stream

    /**
     * The subscriber state
     */
    val state: SubscriberState

    /**
     * Return a list of [SubscriberObserver]
     */
    val observers: MutableList<SubscriberObserver>

    /**
     * Return the [PubSubOptions] applied to the subscriber
     */
    val options: PubSubOptions

    /**
     * Releases the resources used by the [Subscriber].
     * It's strongly recommended to call this method when the [Subscriber] is no more used.
     */
    fun releaseView(): Unit

    /**
     * Add a [SubscriberObserver]
     *
     * @param observer the [SubscriberObserver]
     * @return the [Subscriber] instance
     */
    fun addSubscribeObserver(observer: SubscriberObserver): Subscriber

    /**
     * Remove a [SubscriberObserver]
     *
     * @param observer the [SubscriberObserver]
     * @return the [Subscriber] instance
     */
    fun removeSubscribeObserver(observer: SubscriberObserver): Subscriber

    /**
     * Set the stream [StreamView] and observe the view events
     *
     * @param view the [StreamView]
     * @param streamListener the [OnStreamListener]
     * @return the [Subscriber] instance
     */
    fun setView(view: StreamView, streamListener: OnStreamListener): Subscriber

    /**
     * Apply the [PubSubOptions] to the [Subscriber]
     *
     * @param pubSubOptions the [PubSubOptions]
     * @return the [Subscriber] instance
     */
    fun setOptions(pubSubOptions: PubSubOptions): Subscriber

    /**
     * Set the [VideoResolutionQuality] and [VideoFpsQuality] to the stream broadcasted on the local subscriber peer connection.
     *
     * @param videoResolutionQuality the [VideoResolutionQuality]
     * @param videoFpsQuality the [VideoFpsQuality]
     * @return the [Subscriber] instance
     */
    fun setQuality(videoResolutionQuality: VideoResolutionQuality, videoFpsQuality: VideoFpsQuality): Subscriber

}

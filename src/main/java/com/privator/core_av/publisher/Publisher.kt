package com.privator.core_av.publisher

import com.privator.core_av.BaseUser
import com.privator.core_av.OnStreamListener
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.networking.models.PubSubOptions
import com.privator.core_av.Stream
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.room.RoomActor
import com.privator.core_av.view.StreamView

/**
 * The local stream's handle. It combines room membership, recording and broadcasting. The
 * setter-style methods return the same Publisher so calls can be chained. The observers list is
 * read-only and changes only through addPublisherObserver and removePublisherObserver. setCapturer
 * accepts a capturer with nullable controllers, and the optional muteOption can mute video or
 * audio. releaseView is the counterpart of setView.
 */
interface Publisher : RoomActor, Recordable, Broadcastable {

    /**
     * Returns the publisher state
     */
    val state: PublisherState

    /**
     * Returns the published stream
     */
    override val stream: Stream

    /**
     * Returns the publisher user
     */
    val user: BaseUser

    /**
     * Returns the capturer used by this instance of publisher [Publisher].
     * The method [Publisher.setCapturer] can be used to set a new capturer in the publisher.
     */
    val capturer: Capturer<VideoController<*, *>, AudioController>?

    /**
     * Gets the options [PubSubOptions]
     *
     * @return The option of the publisher
     */
    val options: PubSubOptions

    /**
     * Unmodifiable list of publisher observers.
     * To add listeners see [Publisher.addPublisherObserver]
     */
    val observers: List<PublisherObserver>

    /**
     * Set a strategy to throttle the bandwidth used by the publisher
     *
     * @return a reference to this object so the API can be used fluidly
     */
    fun setBandwidthThrottlingStrategy(bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy): Publisher

    /**
     * Adds a publisher observer.
     *
     * @param observer the [PublisherObserver]
     * @return a reference to this object so the API can be used fluidly
     */
    fun addPublisherObserver(observer: PublisherObserver): Publisher

    /**
     * Removes a publisher observer.
     *
     * @param observer the [PublisherObserver]
     * @return a reference to this object so the API can be used fluidly
     */
    fun removePublisherObserver(observer: PublisherObserver): Publisher

    /**
     * Set the capturer as the source of the publisher.
     *
     * @param capturer the capturer
     * @param muteOption mute video or audio option
     */
    fun <V : VideoController<*, *>, A : AudioController> setCapturer(capturer: Capturer<V, A>, muteOption: MuteStreamOption? = null): Publisher

    /**
     * Set the Stream view, where the stream will be displayed
     *
     * @param view the Stream view
     * @param streamListener stream view callback
     */
    fun setView(view: StreamView, streamListener: OnStreamListener): Publisher

    /**
     * Release the stream view
     */
    fun releaseView()

}

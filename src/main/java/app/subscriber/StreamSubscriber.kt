/*
 * Runs the subscription of one remote stream through a signaling channel and a peer connection,
 * and reports each step to registered observers. subscribe registers the channel listener, creates
 * the peer connection and asks the channel to subscribe. When that succeeds, onSubscribed starts
 * the offer, and handshake messages then pass both ways between the channel listener and the peer
 * connection observer. Remote config changes and local disable calls both change the stream's mute
 * flags; applyMuteState sends local changes back through the channel. unsubscribe, fail and
 * dispose end in finish, which tears down once and leaves the subscriber FAILED or DISPOSED.
 */
package app.subscriber

import app.networking.callbacks.ObserverDispatcher
import app.networking.callbacks.RoomStreamController
import app.peer.handshake.LicodePeerConnection
import app.peer.handshake.PeerConnectionHandler
import app.peerconnection.handshake.LicodeHandshakeListener
import app.peerconnection.handshake.StreamListener
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.OnStreamListener
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.QualityConfig
import com.privator.core_av.networking.internal.models.QualityHandshakeMessage
import com.privator.core_av.networking.internal.models.QualityLayer
import com.privator.core_av.networking.internal.models.StreamConfig
import com.privator.core_av.networking.models.PubSubOptions
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomType
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.subscriber.SubscriberObservable
import com.privator.core_av.subscriber.SubscriberObserver
import com.privator.core_av.subscriber.SubscriberState
import com.privator.core_av.subscriber.VideoFpsQuality
import com.privator.core_av.subscriber.VideoResolutionQuality
import com.privator.core_av.view.StreamView
import java.lang.ref.WeakReference
import java.util.UUID

internal class StreamSubscriber(stream: Stream, @Transient private val roomInfo: RoomInfo?, @Transient private var licodeChannel: RoomStreamController?) : MuteAwareSubscriber {
    /**
     * The id is a random UUID made on first access, so two subscribers of the same stream never
     * share an id, and equals and hashCode depend only on it.
     */
    private val lazyId by lazy { UUID.randomUUID().toString() }
    override val id: String get() = lazyId
    /**
     * Replaced by the stream the peer connection reports in onStreamAdded.
     */
    override var stream = stream

    override var state: SubscriberState = SubscriberState.UN_SUBSCRIBED

    @Transient
    private val coreAV: PrivatorCoreAV = PrivatorCoreAV.getInstance()!! as PrivatorCoreAV

    @Transient
    var observable: SubscriberObservable = SubscriberObservable()
        private set

    override val observers: MutableList<SubscriberObserver>
        get() = observable.observers

    /**
     * Starts from what the stream offers; setOptions can only narrow these flags, never widen them
     * beyond the stream's own.
     */
    override var options: PubSubOptions = PubSubOptions(stream.hasAudio, stream.hasVideo)
        private set

    @Transient
    private var peerConnectionAgent: PeerConnectionHandler? = null

    /**
     * Receives channel events for every stream, so each handler first checks the stream id before
     * acting.
     */
    private val licodeListener = object : ObserverDispatcher() {
        override fun onStreamRemoved(streamId: String?) {
            super.onStreamRemoved(streamId)
            // The channel reports removal of this subscriber's stream as a failure, which tears
            // the subscriber down.
            if (streamId != stream.streamId) return
            coreAV.logger?.info(4, message = "Subscriber did not connect to room.")
            coreAV.logger?.debug(4, message = "Subscriber = ${this@StreamSubscriber} did not connect to room.")
            fail("Subscriber failed to connect to the room.")
        }

        override fun onStreamConfigChanged(streamId: String, streamConfig: StreamConfig) {
            if (stream.streamId != streamId) return
            // When the subscriber has its own mute options, the remote flag is OR-ed with the
            // local one so a local mute survives a remote unmute. For example,
            // muteStream.audio=true with remote audioMuted=false still calls disableAudio(true).
            // That path goes through applyMuteState and notifies no observer, while the else
            // branch mirrors the remote flag and notifies.
            if (stream.isAudioMuted != streamConfig.audioMuted) {
                val muteStream = options.muteStream
                if (muteStream != null) {
                    disableAudio(muteStream.audio || streamConfig.audioMuted)
                } else {
                    stream.setAudioEnabled(!streamConfig.audioMuted); observable.onLocalSubscriberAudioMuted(this@StreamSubscriber, stream.isAudioMuted)
                }
            }
            if (stream.isVideoMuted != streamConfig.videoMuted) {
                val muteStream = options.muteStream
                if (muteStream != null) {
                    disableVideo(muteStream.video || streamConfig.videoMuted)
                } else {
                    stream.setVideoEnabled(!streamConfig.videoMuted); observable.onLocalSubscriberVideoMuted(this@StreamSubscriber, stream.isVideoMuted)
                }
            }
            if (stream.isScreenshare != streamConfig.screen) {
                stream.isScreenshare = streamConfig.screen; observable.onLocalSubscriberStartedScreenSharing(this@StreamSubscriber, stream.isScreenshare)
            }
        }

        override fun onHandshakeMessage(licodeHandshakeMessage: LicodeHandshakeMessage) {
            super.onHandshakeMessage(licodeHandshakeMessage)
            // Incoming handshake messages are passed to the peer connection only while the
            // subscriber is live and the message matches its stream.
            deliverLicodeMessage(licodeHandshakeMessage)
        }
    }

    private val streamAddedListener = object : StreamListener {
        override fun onStreamAdded(stream: Stream) {
            // The peer connection's stream replaces the constructor's one, so later calls act on
            // the media actually received.
            this@StreamSubscriber.stream = stream
            observable.onLocalSubscriberAdded(this@StreamSubscriber)
            // Covers the case where setView was called before media arrived.
            displayView?.get()?.let { view -> streamListener?.onReadyToPlay(view, stream) }
        }

        override fun onStreamRemoved(stream: Stream) = Unit
    }

    private val peerConnectionObserver = object : LicodeHandshakeListener {
        // Outgoing handshake messages go to the channel; after finish clears the channel they are
        // dropped.
        override fun onHandshakeMessage(peerConnectionAgent: PeerConnectionHandler, licodeHandshakeMessage: LicodeHandshakeMessage) {
            licodeChannel?.sendSignalingMessage(licodeHandshakeMessage)
        }

        override fun onHandshakeStarted(peerConnectionAgent: PeerConnectionHandler) {
            // The handshake start is reported as not yet connected; only completion reports
            // connected=true.
            observable.onLocalSubscriberConnected(this@StreamSubscriber, false)
        }

        override fun onHandshakeCompleted(peerConnectionAgent: PeerConnectionHandler) {
            observable.onLocalSubscriberConnected(this@StreamSubscriber, true)
        }

        override fun onHandshakeError(peerConnectionAgent: PeerConnectionHandler, reason: String) {
            fail(reason)
        }
    }

    /**
     * Null once releaseView runs or once the view has been garbage-collected, since only a weak
     * reference is held.
     */
    override val view: StreamView? get() = displayView?.get()

    @Transient
    var displayView: WeakReference<StreamView>? = null
        private set
    private var streamListener: OnStreamListener? = null
    private var bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy? = null

    override fun addSubscribeObserver(observer: SubscriberObserver) = apply { observable.addObserver(observer) }

    fun onSubscribed() {
        // Without a channel the error is reported and the state stays SUBSCRIBING.
        if (licodeChannel == null) {
            observable.onLocalSubscriberError(this, "Failed to subscribe!")
            return
        }
        // The offer is created only after the channel confirms the subscription; the flag is true
        // only for routed rooms.
        peerConnectionAgent?.createOffer(roomInfo?.roomType == RoomType.ROUTED)
        state = SubscriberState.SUBSCRIBED
        observable.onLocalSubscriberStateChanged(this, state)
        coreAV.logger?.debug(4, message = "Subscriber $this subscribed")
    }

    /**
     * Last mute values sent by applyMuteState; null means none sent yet. subscribe seeds them from
     * the stream.
     */
    private var audioDisabled: Boolean? = null
    private var videoDisabled: Boolean? = null

    /**
     * A null argument leaves that track untouched, and the config is sent to the channel only when
     * at least one flag really changes. For example, with audioDisabled=false, disableAudio(true)
     * mutes audio, stores true and sends one update; a second disableAudio(true) returns early
     * with nothing sent.
     */
    private fun applyMuteState(audioMuted: Boolean?, videoMuted: Boolean?) {
        val audioChanged = audioMuted != null && audioDisabled != audioMuted
        val videoChanged = videoMuted != null && videoDisabled != videoMuted
        if (!audioChanged && !videoChanged) return

        if (audioChanged && audioMuted != null) {
            stream.setAudioEnabled(!audioMuted)
            audioDisabled = audioMuted
        }

        if (videoChanged && videoMuted != null) {
            stream.setVideoEnabled(!videoMuted)
            videoDisabled = videoMuted
        }
        licodeChannel?.updateStreamConfig(stream)
    }

    private fun deliverLicodeMessage(message: LicodeHandshakeMessage): Boolean {
        // Returns false when the message is ignored: after a terminal state or for another stream.
        if(state == SubscriberState.DISPOSED || state == SubscriberState.FAILED) return false
        if (message.streamId != this.stream.streamId) return false
        coreAV.logger?.debug(4, message = "Subscriber received a licode message ${message.msg}")
        // Relies on subscribe having created the peer connection before the channel can deliver
        // messages for this stream.
        peerConnectionAgent!!.handleHandshakeMessage(message)
        return true
    }

    override fun disableAudio(disable: Boolean) { applyMuteState(disable, null) }

    override fun disableVideo(disable: Boolean) { applyMuteState(null, disable) }

    override fun dispose() {
        coreAV.logger?.info(4, message = "dispose subscriber")
        coreAV.logger?.debug(4, message = "disposing $this")
        // Unsubscribing first uses the channel before finish sets it to null.
        unsubscribe()
        finish(SubscriberState.DISPOSED) {
            observable.removeAllObservers()
            coreAV.logger?.info(4, message = "subscriber disposed")
        }
    }

    /**
     * Runs at most once: a second call after FAILED or DISPOSED only logs, so its callback does
     * not run. The view is released, the peer connection exited, disconnection and the final state
     * are reported, and then the channel is dropped before the callback runs.
     */
    fun finish(finalState: SubscriberState, callback: () -> Unit) {
        if (state == SubscriberState.FAILED || state == SubscriberState.DISPOSED) {
            coreAV.logger?.warn(4, message = "subscriber already cleared")
            return
        }
        coreAV.logger?.info(4, message = "subscriber clearing...")
        releaseView()
        peerConnectionAgent?.exit()
        observable.onLocalSubscriberConnected(this, false)
        state = finalState
        observable.onLocalSubscriberStateChanged(this, state)
        licodeChannel = null
        callback()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        // The javaClass check above makes this cast succeed for any other reaching here.
        other as Subscriber

        if (id != other.id) return false

        return true
    }

    fun fail(reason: String) {
        // As in dispose, unsubscribing happens before finish drops the channel.
        unsubscribe()
        finish(SubscriberState.FAILED) {
            // Observers get the error before being removed, because the callback runs after the
            // state change is reported.
            observable.onLocalSubscriberError(this, reason)
            observable.removeAllObservers()
        }
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun releaseView() {
        displayView?.get()?.stop()
        streamListener = null
        displayView = null
    }

    override fun removeSubscribeObserver(observer: SubscriberObserver) = apply { observable.removeObserver(observer) }

    /**
     * Each with-flag is the AND of the stream's capability and the request; for example,
     * requesting video on a stream with hasVideo=false leaves withVideo=false. A null muteStream
     * keeps the stream's current mute flags.
     */
    override fun setOptions(pubSubOptions: PubSubOptions) = apply {
        this.options.withAudio = stream.hasAudio && pubSubOptions.withAudio
        this.options.withVideo = stream.hasVideo && pubSubOptions.withVideo
        this.options.muteStream = pubSubOptions.muteStream
        stream.hasAudio = this.options.withAudio
        stream.hasVideo = this.options.withVideo
        stream.setAudioMuted(this.options.muteStream?.audio ?: stream.isAudioMuted)
        stream.setVideoMuted(this.options.muteStream?.video ?: stream.isVideoMuted)
        coreAV.logger?.debug(4, message = "Changed subscriber stream options $stream")
    }

    override fun setQuality(videoResolutionQuality: VideoResolutionQuality, videoFpsQuality: VideoFpsQuality): Subscriber = apply {
        // The quality request is a handshake message keyed by stream id and goes through the
        // channel, not the peer connection; without a channel it is silently skipped.
        val message = LicodeHandshakeMessage().also {
            it.streamId = stream.streamId
            it.msg = QualityHandshakeMessage(QualityConfig(QualityLayer(videoFpsQuality, videoResolutionQuality)))
        }
        coreAV.logger?.debug(4, message = "Requested to change quality for subscriber ${message.msg}")
        licodeChannel?.sendSignalingMessage(message)
    }

    override fun setView(view: StreamView, streamListener: OnStreamListener) = apply {
        this.streamListener = streamListener
        displayView = WeakReference(view)
        // Playback is signalled at once only if media already exists; otherwise
        // streamAddedListener signals it later.
        stream.mediaStream?.let {
            this.streamListener?.onReadyToPlay(view, stream)
        }
    }

    override fun subscribe() = apply {
        // The listener is registered before subscribeStream so handshake messages for this stream
        // are already routed when the channel answers.
        state = SubscriberState.SUBSCRIBING
        observable.onLocalSubscriberStateChanged(this, state)
        coreAV.logger?.info(4, message = "subscribing...")
        licodeChannel?.registerObserver(licodeListener)
        // Re-applies the current options so the stream's has/muted flags are in line before the
        // mute baseline below is taken.
        setOptions(options)
        audioDisabled = stream.isAudioMuted
        videoDisabled = stream.isVideoMuted
        // The peer connection is created only once and reused if subscribe is called again.
        if (peerConnectionAgent == null) peerConnectionAgent = LicodePeerConnection(stream, roomInfo?.iceServers, options.withAudio, options.withVideo, bandwidthThrottlingStrategy, streamAddedListener, peerConnectionObserver)
        // The success callback leads to onSubscribed; the failure callback logs and fails the
        // subscriber.
        licodeChannel?.subscribeStream(stream, options.muteStream, { onSubscribed() }, { errorMessage ->
            coreAV.logger?.error(4, message = "Subscribing failed with reason = $errorMessage")
            fail("subscription failed")
        })
    }

    override fun toString(): String {
        return "Subscriber(id=$id, stream=$stream, state=$state, observers=$observable, options=$options, licodeChannel=$licodeChannel, roomInfo=$roomInfo, peerConnectionAgent=$peerConnectionAgent, displayView=$displayView, bandwidthThrottlingStrategy=$bandwidthThrottlingStrategy)"
    }

    override fun unsubscribe() {
        // Does nothing unless subscribing or subscribed, so repeated calls and calls from dispose
        // or fail after teardown are harmless. The intermediate state is reported and then
        // UN_SUBSCRIBED, both synchronously. The channel reference is kept; only finish clears it.
        if (state != SubscriberState.SUBSCRIBED && state != SubscriberState.SUBSCRIBING) return
        coreAV.logger?.info(4, message = "subscriber unsubscribing...")
        state = SubscriberState.UN_SUBSRIBING
        observable.onLocalSubscriberStateChanged(this, state)
        licodeChannel?.unsubscribeStream(stream)
        licodeChannel?.unregisterObserver(licodeListener)
        state = SubscriberState.UN_SUBSCRIBED
        observable.onLocalSubscriberStateChanged(this, state)
    }
}

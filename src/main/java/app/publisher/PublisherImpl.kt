/*
 * Publishes a local capturer's stream into a room through the room stream controller and reports
 * the publisher's lifecycle to registered observers. setCapturer must run first: it subscribes to
 * the capturer, adopts the capturer's stream and fills in the user's profile. publish then checks
 * the connection and the capturer, moves the state to PUBLISHING and asks the channel to publish.
 * completePublish, reached from the publish callback or from the channel's stream-added event,
 * creates or attaches a peer connection agent and marks the state PUBLISHED. unpublish,
 * failWithReason and dispose undo the registrations, and finishWithState clears shared state once
 * into FAILED or DISPOSED.
 */
package app.publisher

import app.av.connection.ConnectionState
import app.networking.callbacks.ObserverDispatcher
import app.networking.callbacks.RoomStreamController
import app.peer.handshake.LicodePeerConnection
import app.peer.handshake.PeerConnectionHandler
import app.peerconnection.handshake.LicodeHandshakeListener
import app.peerconnection.handshake.StreamListener
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.BaseUser
import com.privator.core_av.OnStreamListener
import com.privator.core_av.Stream
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.CapturerException
import com.privator.core_av.capturer.CapturerObserver
import com.privator.core_av.capturer.CapturerState
import com.privator.core_av.capturer.isApplication
import com.privator.core_av.capturer.isScreen
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.networking.models.PubSubOptions
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.publisher.BroadcastingException
import com.privator.core_av.publisher.BroadcastingListener
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherObservable
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.publisher.RecordingException
import com.privator.core_av.publisher.RecordingListener
import com.privator.core_av.publisher.exceptions.PublisherException
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomType
import com.privator.core_av.room.RoomUser
import com.privator.core_av.view.StreamView
import java.lang.ref.WeakReference
import java.util.UUID

internal class PublisherImpl(override val user: BaseUser,
							 @Transient private var licodeChannel: RoomStreamController?) : CapturerObserver<VideoController<*, *>, AudioController>, MediaStatePublisher {

	/**
	 * Not set until setCapturer runs, which takes the capturer's own stream object and changes it
	 * in place; any read before that, including toString, throws.
	 */
	override lateinit var stream: Stream
	@Transient
	override var capturer: Capturer<VideoController<*, *>, AudioController>? = null
	/**
	 * Set by the startRecorder success callback and cleared only after a successful stopRecording
	 * has reported it.
	 */
	override var recordingId: String? = null
	override var isRecording: Boolean = false
	/**
	 * True only after publish in a ROUTED room; startRecording refuses to start while this is
	 * false.
	 */
	override var canRecord = false
	/**
	 * Set by completePublish once the room is ready to stream, and reset by finishWithState.
	 */
	override var canStartRecorder: Boolean = false
	/**
	 * Held weakly, so a view dropped by its owner disappears here too and view returns null.
	 */
	@Transient
	private var displayView: WeakReference<StreamView>? = null
	/**
	 * Saved by publish before any check, so a publish that returns early can be retried by
	 * onCapturerStarted.
	 */
	private var roomInfo: RoomInfo? = null

	override var broadcastId: String? = null
	override var isBroadcasting: Boolean = false

	override var state: PublisherState = PublisherState.UN_PUBLISHED
	override var options: PubSubOptions = PubSubOptions()
	private var bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy? = null

	override val observers
		get() = observable.observers

	/**
	 * Last mute states pushed to observers; null means nothing is known yet, so the first report
	 * is always applied.
	 */
	private var audioMuted: Boolean? = null
	private var videoMuted: Boolean? = null

	private var streamListener: OnStreamListener? = null

	/**
	 * Set by unpublish after it unregisters the channel and capturer observers, so the next
	 * publish knows to register them again.
	 */
	private var observersDetached = false

	@Transient
	private val coreAV: PrivatorCoreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV

	@Transient
	private val observable = PublisherObservable()

	@Transient
	private val peerConnectionAgents = arrayListOf<PeerConnectionHandler>()

	/**
	 * A random UUID created once per instance on first use; equals and hashCode both depend only
	 * on it.
	 */
	private val uniqueId by lazy { UUID.randomUUID().toString() }

	override val id: String
		get() = uniqueId

	override val view: StreamView?
		get() = displayView?.get()

	override val isAudioDisabled: Boolean
		get() = super<MediaStatePublisher>.isAudioDisabled

	override val isVideoDisabled: Boolean
		get() = super<MediaStatePublisher>.isVideoDisabled

	override fun addPublisherObserver(observer: PublisherObserver): Publisher {
		observable.addObserver(observer)
		return this
	}

	/**
	 * Does nothing when the capturer has no audio controller.
	 */
	override fun disableAudio(disable: Boolean) {
		if (capturer?.audio != null) updateMuteState(audioMuted = disable)
	}

	override fun disableVideo(disable: Boolean) {
		if (capturer?.video != null) updateMuteState(videoMuted = disable)
	}

	override fun dispose() {
		// Unpublishing first closes the agents and the channel registration; only then is the
		// object cleared and its observers dropped.
		unpublish()
		finishWithState(PublisherState.DISPOSED) {
			observable.removeAllObservers()
			coreAV.logger?.info(tag = 2, text = "publisher disposed")
		}
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false

		other as Publisher

		if (id != other.id) return false

		return true
	}

	override fun hashCode(): Int {
		return id.hashCode()
	}

	/**
	 * A controller counts as muted when it is stopped or disabled. A missing controller gives
	 * null, which updateMuteState ignores.
	 */
	override fun onCapturerResumed(capturer: Capturer<VideoController<*, *>, AudioController>) {
		if (this.capturer?.id == capturer.id) {
			val audioMuted = capturer.audio?.run { this.state == AudioController.State.STOPPED || !this.audioEnabled }
			val videoMuted = capturer.video?.run { this.state == VideoController.State.STOPPED || !this.videoEnabled }

			updateMuteState(audioMuted, videoMuted)
		}
	}

	override fun onCapturerStarted(capturer: Capturer<VideoController<*, *>, AudioController>, stream: Stream) {
		// The view is reported ready here when setView came before the capturer started.
		if (this.capturer?.id == capturer.id) displayView?.get()?.let { streamListener?.onReadyToPlay(it, stream) }
		// Retries a publish that returned early, for example because the capturer had not started
		// yet.
		if (this.capturer?.id == capturer.id && state == PublisherState.UN_PUBLISHED && roomInfo != null) {
			publish(roomInfo!!)
		}
	}

	override fun onCapturerDestroyed(capturer: Capturer<VideoController<*, *>, AudioController>) {
		if (this.capturer?.id == capturer.id) {
			// Nothing to tear down while unpublished, so the publisher stays usable with a new
			// capturer.
			if (state == PublisherState.UN_PUBLISHED) return
			unpublish()
			dispose()
		}
	}

	override fun onCapturerError(capturer: Capturer<VideoController<*, *>, AudioController>, error: CapturerException) {
		// Errors before publishing are ignored; afterwards they end the publisher in FAILED.
		if (this.capturer?.id == capturer.id && state != PublisherState.UN_PUBLISHED)
			failWithReason(error.message ?: "Capturer error")
	}

	override fun onCapturerPaused(capturer: Capturer<VideoController<*, *>, AudioController>) {
		if (this.capturer?.id == capturer.id) {
			val audioMuted = capturer.audio?.run { this.state == AudioController.State.STOPPED || !this.audioEnabled }
			val videoMuted = capturer.video?.run { this.state == VideoController.State.STOPPED || !this.videoEnabled }

			updateMuteState(audioMuted, videoMuted)
		}
	}

	private fun failWithReason(reason: String) {
		unpublish()
		// The error goes to observers before they are removed, so they hear about it once.
		finishWithState(PublisherState.FAILED) {
			observable.onLocalPublisherError(this, reason)
			observable.removeAllObservers()
		}
	}

	private fun finishWithState(finalState: PublisherState, callback: () -> Unit) {
		// Guards against running twice, e.g. dispose after a failure only logs a warning.
		if (state == PublisherState.FAILED || state == PublisherState.DISPOSED) {
			coreAV.logger?.warn(tag = 2, text = "Publisher already cleared")
			return
		}

		coreAV.logger?.info(tag = 2, text = "clearing publisher...")

		releaseView()
		capturer = null
		peerConnectionAgents.clear()

		// The state is set before observers are notified, and the callback runs after that, so
		// anything it removes still receives the final state.
		state = finalState

		canStartRecorder = false
		isRecording = false
		isBroadcasting = false
		canRecord = false
		recordingId = null

		// Stops channel events from reaching a publisher that has been cleared.
		licodeChannel?.unregisterObserver(licodeListener)
		licodeChannel = null

		observable.onLocalPublisherStateChanged(this, state)

		callback.invoke()
	}

	override fun startBroadcast(listener: BroadcastingListener) {
		if (isBroadcasting) {
			coreAV.logger?.warn(tag = 2, text = "You are already broadcasting!")
			return
		}

		// Checked before the publish state, so a non-ROUTED room always reports the room-type
		// error.
		if (RoomType.ROUTED != roomInfo?.roomType) {
			coreAV.logger?.error(tag = 2, text = "You can broadcast only in ROUTED rooms.")
			listener.onError(broadcastId, isBroadcasting, BroadcastingException("Broadcast not supported in this type of Room."))
			return
		}

		if (state != PublisherState.PUBLISHED) {
			listener.onError(broadcastId, isBroadcasting, BroadcastingException("Publisher can't broadcast if is not publishing"))
			return
		}

		// The broadcast id and flag change only in the success callback; on error both keep their
		// old values.
		licodeChannel!!.startBroadcast(stream, {
			broadcastId = it
			isBroadcasting = true
			listener.onSuccess(broadcastId!!, isBroadcasting)
		}, {
			listener.onError(broadcastId, isBroadcasting, BroadcastingException(it))
		})
	}

	override fun startRecording(listener: RecordingListener) {
		if (isRecording) {
			coreAV.logger?.warn(tag = 2, text = "You are already recording!")
			return
		}
		if (!canRecord) {
			listener.onError(recordingId, isRecording, RecordingException("The recording can't be started, check that you have recording permissions and that the room is ROUTED!"))
			return
		}
		if (!canStartRecorder) {
			listener.onError(recordingId, isRecording, RecordingException("The recording can't be started, you are not yet fully connected!"))
			return
		}

		// The listener is held weakly, so if the caller keeps no reference to it the results are
		// silently dropped.
		val br = WeakReference(listener)
		// Set before the server answers, so a second call during the request only logs; the error
		// callback resets it.
		isRecording = true

		licodeChannel?.startRecorder(stream, { recordId ->
			recordingId = recordId

			br.get()?.onSuccess(recordingId!!, isRecording)
		}, { error ->
			isRecording = false
			br.get()?.onError(recordingId, isRecording, RecordingException(error))
		})
	}

	override fun stopBroadcast(listener: BroadcastingListener) {
		if (!isBroadcasting || broadcastId == null) {
			coreAV.logger?.warn(tag = 2, text = "You are not broadcasting!")
			return
		}

		// On success the flag is cleared but broadcastId is kept, and the listener receives it.
		licodeChannel!!.stopBroadcast(broadcastId!!, {
			isBroadcasting = false
			listener.onSuccess(broadcastId!!, isBroadcasting)
		}, {
			listener.onError(broadcastId, isBroadcasting, BroadcastingException(it))
		})
	}

	override fun stopRecording(listener: RecordingListener) {
		if (!isRecording) {
			listener.onError(recordingId, isRecording, RecordingException("You are not recording!"))
			return
		}

		if (recordingId == null) {
			listener.onError(recordingId, isRecording, RecordingException("Invalid recording identifier!"))
			return
		}

		val br = WeakReference(listener)
		licodeChannel?.stopRecorder(recordingId!!, {
			isRecording = false
			br.get()?.onSuccess(recordingId!!, isRecording)
			// Cleared after the success callback so the listener still receives the id; on error
			// both the id and isRecording stay as they were.
			recordingId = null
		}, { error ->
			br.get()?.onError(recordingId, isRecording, RecordingException(error))
		})
	}

	override fun toString(): String {
		return "Publisher(id=$id, user=$user, stream=$stream, state=$state, observers=$observable, options=$options, roomInfo=$roomInfo, licodeChannel=$licodeChannel, peerConnectionAgents=$peerConnectionAgents, capturer=$capturer, displayView=$displayView, bandwidthThrottlingStrategy=$bandwidthThrottlingStrategy)"
	}

	override fun unpublish() {
		// Runs only from PUBLISHED or PUBLISHING; any other state makes it a no-op.
		if (!(state == PublisherState.PUBLISHED || state == PublisherState.PUBLISHING)) return

		state = PublisherState.UN_PUBLISHING
		observable.onLocalPublisherStateChanged(this, state)

		coreAV.logger?.info(tag = 2, text = "publisher unpublishing...")
		licodeChannel?.unpublishStream(stream)
		licodeChannel?.unregisterObserver(connectListener)
		licodeChannel?.unregisterObserver(licodeListener)
		capturer?.removeCapturerObserver(this)
		observersDetached = true
		// exit is called on every agent, but the list is not emptied here; finishWithState or a
		// later publish handles the agents.
		peerConnectionAgents.forEach { it.exit() }
		observable.onLocalPublisherConnected(this, false)

		state = PublisherState.UN_PUBLISHED
		observable.onLocalPublisherStateChanged(this, state)
	}

	override fun publish(roomInfo: RoomInfo): Publisher {
		this.roomInfo = roomInfo
		// Throws before any state change, but roomInfo has already been saved.
		if (capturer == null) throw PublisherException("Please set a capturer for the publisher!!")

		if (licodeChannel?.state != ConnectionState.CONNECTED) {
			coreAV.logger?.warn(tag = 2, text = "Call room.publish(Publisher) when the room has been connected, otherwise nothing will be streamed.")
			return this
		}

		// Returns while PUBLISHING or PUBLISHED so a repeated call does not publish twice.
		if (state != PublisherState.UN_PUBLISHED) return this

		if (observersDetached) {
			observersDetached = false
			licodeChannel?.registerObserver(licodeListener)
			capturer?.addCapturerObserver(this)
		}

		if (capturer?.state == CapturerState.DESTROYED) {
			coreAV.logger?.warn(tag = 2, text = "You have requested to publish, while the capturer is not running.")
			return this
		}

		if (capturer?.stream == null) {
			observable.onLocalPublisherError(this, "The capturer has been not be started yet!!!.")
			return this
		}

		if (stream.roomUser == null) {
			observable.onLocalPublisherError(this, "Failed to publish!")
			return this
		}

		// Recording is offered only in ROUTED rooms.
		canRecord = RoomType.ROUTED == roomInfo.roomType

		state = PublisherState.PUBLISHING
		observable.onLocalPublisherStateChanged(this, state)

		coreAV.logger?.info(tag = 2, text = "publishing...")

		// connectListener is registered on every publish; it turns removal of this stream into a
		// failure.
		licodeChannel?.registerObserver(connectListener)

		// Resyncs the mute cache with the stream so that later capturer reports are compared with
		// what is being sent.
		audioMuted = stream.isAudioMuted
		videoMuted = stream.isVideoMuted

		// In a ROUTED room the publish callback finishes the publish at once; otherwise it only
		// records the stream id, and licodeListener.onStreamAdded finishes it later with the peer
		// socket.
		licodeChannel?.publishStream(stream.roomUser!!, stream, roomInfo, success = { streamId -> completePublish(roomInfo.roomType == RoomType.ROUTED, streamId!!) }, error = { reason -> failWithReason(reason.orEmpty()) })
		return this
	}

	private fun completePublish(roomReady: Boolean = false, streamId: String, peerSocketId: String? = null, handler: LicodePeerConnection? = null) {
		stream.streamId = streamId

		// The stream id is stored even when not ready, because onStreamAdded matches on it later.
		if (!roomReady) {
			coreAV.logger?.warn(tag = 2, text = "Publisher is not yet ready to stream")
			return
		}

		canStartRecorder = true
		coreAV.logger?.info(tag = 2, text = "published $stream")

		// A handler passed in is reused; otherwise a send-only agent is built with the room's ICE
		// servers and the current throttling strategy.
		val peerConnectionAgent = handler ?: LicodePeerConnection(stream = stream,
				iceServers = roomInfo?.iceServers,
				receiveAudio = false,
				receiveVideo = false,
				statusListener = agentListener,
				strategy = bandwidthThrottlingStrategy,
				streamListener = noOpStreamListener)

		peerConnectionAgent.attachStream(stream, peerSocketId)

		peerConnectionAgents.add(peerConnectionAgent)

		// onLocalPublisherAdded fires only on the PUBLISHING to PUBLISHED transition, not when a
		// later peer socket adds another agent.
		if (state == PublisherState.PUBLISHING) {
			observable.onLocalPublisherAdded(this)
		}

		state = PublisherState.PUBLISHED

		observable.onLocalPublisherStateChanged(this, state)
	}

	override fun releaseView() {
		displayView?.get()?.stop()
		streamListener = null
		displayView = null
	}

	override fun removePublisherObserver(observer: PublisherObserver): Publisher {
		observable.removeObserver(observer)
		return this
	}

	override fun setBandwidthThrottlingStrategy(bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy): Publisher {
		this.bandwidthThrottlingStrategy = bandwidthThrottlingStrategy
		return this
	}

	override fun <V : VideoController<*, *>, A : AudioController> setCapturer(capturer: Capturer<V, A>, option: MuteStreamOption?): Publisher {
		// The cast is unchecked; the publisher is registered before it stores the capturer.
		capturer.addCapturerObserver(this as CapturerObserver<V, A>)
		this.capturer = capturer as Capturer<VideoController<*, *>, AudioController>

		val audioActive = capturer.audio != null
		val videoActive = capturer.video != null

		// isScreenshare is true for screen or application video, and roomUser copies the five
		// profile fields from user.
		this.stream = capturer.stream.apply {
			isScreenshare = capturer.video.isScreen() || capturer.video.isApplication()
			roomUser = RoomUser().apply {
				userAlias = user.userAlias
				firstName = user.firstName
				lastName = user.lastName
				email = user.email
				image = user.image
			}
		}

		// Options follow the controllers that exist: an audio-only capturer with a null option
		// gives withAudio true, withVideo false, both unmuted.
		applyStreamOptions(PubSubOptions(withAudio = audioActive, withVideo = videoActive).apply {
			muteStream = option
		})

		return this
	}

	override fun setView(view: StreamView, streamListener: OnStreamListener): Publisher {
		displayView = WeakReference(view)
		this.streamListener = streamListener

		// If the capturer is already running, the ready callback fires now; otherwise
		// onCapturerStarted fires it later.
		if (capturer?.isRunning() == true) {
			this.streamListener?.onReadyToPlay(view, stream)
		}
		return this
	}

	private fun applyStreamOptions(options: PubSubOptions): Publisher {
		this.options = options
		stream.hasAudio = this.options.withAudio
		stream.hasVideo = this.options.withVideo

		// A null muteStream, or a null field inside it, leaves that track unmuted.
		this.options.muteStream.let {
			stream.setAudioMuted(it?.audio ?: false)
			stream.setVideoMuted(it?.video ?: false)
		}

		coreAV.logger?.debug(tag = 2, text = "Changed publisher stream options $stream")
		return this
	}

	/**
	 * listener implementation for client room
	 */
	private val connectListener: ObserverDispatcher = object : ObserverDispatcher() {

		override fun onStreamRemoved(streamId: String?) {
			super.onStreamRemoved(streamId)
			// Only the removal of this publisher's own stream is handled; other streams pass
			// through unchanged.
			if (streamId != stream.streamId) return

			coreAV.logger?.info(tag = 2, text = "Publisher did not connect to room.")
			coreAV.logger?.debug(tag = 2, text = "Publisher = ${this@PublisherImpl} did not connect to room.")
			failWithReason("Publisher failed to connect to the room.")
		}
	}

	/**
	 * listener implementation for licodeChannel
	 */
	@Transient
	private val licodeListener: ObserverDispatcher = object : ObserverDispatcher() {

		override fun onStreamAdded(streamId: String, peerSocket: String) {
			coreAV.logger?.debug(tag = 2, text = "onReadyToStream expected= ${stream.streamId} received=$streamId current state =$state")

			// Events for other streams are ignored; a match finishes the publish with the peer
			// socket the channel reported.
			if (stream.streamId != streamId) return

			completePublish(true, streamId, peerSocket)
		}

		override fun onPeerSocketChanged(streamId: String?, peerSocket: String) {
			if (state == PublisherState.PUBLISHING || state == PublisherState.PUBLISHED) {
				// filter builds a separate list, so removing from peerConnectionAgents inside
				// forEach does not change the list being iterated.
				peerConnectionAgents.filter { it.peerSocketId == peerSocket && it.stream.streamId == streamId }
						.forEach {
							it.exit(false)
							peerConnectionAgents.remove(it)
						}

				// The state drops to UN_PUBLISHED whether or not an agent matched.
				state = PublisherState.UN_PUBLISHED
				observable.onLocalPublisherStateChanged(this@PublisherImpl, state)
			}
		}

		override fun onHandshakeMessage(licodeHandshakeMessage: LicodeHandshakeMessage) {
			super.onHandshakeMessage(licodeHandshakeMessage)

			dispatchLicodeMessage(licodeHandshakeMessage)
		}
	}

	/**
	 * Must stay below licodeListener: properties initialize in declaration order, so registering
	 * earlier would pass a null listener.
	 */
	init {
		licodeChannel?.registerObserver(licodeListener)
	}

	/**
	 * listener implementation for webrtc peer connection
	 */
	@Transient
	private val agentListener = object : LicodeHandshakeListener {
		override fun onHandshakeStarted(peerConnectionAgent: PeerConnectionHandler) {
			// An agent that starts a handshake while the publisher is not publishing or published
			// is shut down and dropped.
			if (state != PublisherState.PUBLISHING && state != PublisherState.PUBLISHED && peerConnectionAgents.contains(peerConnectionAgent)) {
				peerConnectionAgent.exit()
				peerConnectionAgents.remove(peerConnectionAgent)
			}

			// Disconnected is reported only when no remaining agent is connected.
			if (peerConnectionAgents.any { it.connected }) return

			observable.onLocalPublisherConnected(this@PublisherImpl, false)
		}

		override fun onHandshakeCompleted(peerConnectionAgent: PeerConnectionHandler) {
			// With one connected agent the count is 1 and connected is reported; a second one
			// makes it 2 and nothing more is sent.
			if (peerConnectionAgents.count { it.connected } > 1) return

			observable.onLocalPublisherConnected(this@PublisherImpl, true)
		}

		override fun onHandshakeError(peerConnectionAgent: PeerConnectionHandler, reason: String) {
			// Handshake errors end the publisher only in ROUTED rooms; elsewhere they are ignored.
			if (roomInfo?.roomType == RoomType.ROUTED) failWithReason(reason)
		}

		override fun onHandshakeMessage(peerConnectionAgent: PeerConnectionHandler, licodeHandshakeMessage: LicodeHandshakeMessage) {
			licodeChannel?.sendSignalingMessage(licodeHandshakeMessage)
		}
	}

	@Transient
	private val noOpStreamListener = object : StreamListener {
		override fun onStreamAdded(stream: Stream) = Unit
		override fun onStreamRemoved(stream: Stream) = Unit
	}

	/**
	 * forwards a licode message addressed to this publisher's stream to the peer connection agent of its peer socket
	 * @return true if the licode message was addressed to this publisher's stream
	 */
	private fun dispatchLicodeMessage(licodeHandshakeMessage: LicodeHandshakeMessage): Boolean {
		// No messages are routed once the publisher has been cleared.
		if (state == PublisherState.DISPOSED || state == PublisherState.FAILED) return false

		if (licodeHandshakeMessage.streamId != stream.streamId) return false

		coreAV.logger?.debug(tag = 2, text = "Publisher received a licode message ${licodeHandshakeMessage.msg}")

		// A message whose peer socket matches no agent is dropped, yet true is still returned
		// because the stream matched.
		val peerConnectionAgent = peerConnectionAgents.firstOrNull { it.peerSocketId == licodeHandshakeMessage.peerSocket }

		peerConnectionAgent?.handleHandshakeMessage(licodeHandshakeMessage)

		return true
	}

	private fun updateMuteState(audioMuted: Boolean? = null, videoMuted: Boolean? = null) {
		// Only values that are present and different count: with the cache at false, a call with
		// audioMuted true and videoMuted null changes audio only.
		val audioMutedInBound = audioMuted != null && this.audioMuted != audioMuted
		val videoMutedInBound = videoMuted != null && this.videoMuted != videoMuted

		// When nothing changed, neither observers nor the channel are contacted.
		if (!(audioMutedInBound || videoMutedInBound)) return

		if (audioMutedInBound) {
			// Muted true means enabled false on the stream.
			stream.setAudioEnabled(!audioMuted!!)
			this.audioMuted = audioMuted
			observable.onLocalPublisherAudioMuted(this, audioMuted)
		}

		if (videoMutedInBound) {
			stream.setVideoEnabled(!videoMuted!!)
			this.videoMuted = videoMuted
			observable.onLocalPublisherVideoMuted(this, videoMuted)
		}

		// A single config update covers both tracks when both changed.
		licodeChannel?.updateStreamConfig(stream)
	}
}

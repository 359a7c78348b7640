package com.privator.android_sdk.call.featured

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.CountDownTimer
import android.view.TextureView
import android.view.View
import com.badoo.mobile.util.WeakHandler
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.R
import com.privator.android_sdk.call.featured.FeaturedStreamItem.FeaturedStreamViewHolder
import com.privator.android_sdk.call.model.ParticipantStream
import com.privator.android_sdk.call.model.isAudioOnlyUser
import com.privator.android_sdk.call.ui.FadableConstraintLayout
import com.privator.android_sdk.call.ui.MatrixAnimation
import com.privator.android_sdk.call.ui.bindImage
import com.privator.android_sdk.call.ui.hideAllPointers
import com.privator.android_sdk.call.ui.hidePointer
import com.privator.android_sdk.call.ui.pointerViews
import com.privator.android_sdk.call.ui.updatePointerPosition
import com.privator.android_sdk.utils.getTag
import com.privator.android_sdk.utils.provider.UserDetails
import com.privator.android_sdk.utils.provider.UserDetailsFormatter
import com.privator.android_sdk.utils.provider.UserDetailsFormatterImpl
import com.privator.android_sdk.utils.setTag
import com.privator.android_sdk.utils.renderer.setFrameSizeForced
import com.privator.android_sdk.utils.transform.TextureViewCache
import com.privator.android_sdk.utils.transform.TextureViewZoomController
import com.privator.android_sdk.utils.transform.TransformListener
import com.privator.communication_center.call.CallType
import com.privator.communication_center.call_client.CallClient
import com.privator.communication_center.live_pointer.model.PointerEvent
import com.privator.core_av.OnStreamListener
import com.privator.core_av.Stream
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.view.OnViewStatusObserver
import com.privator.core_av.view.ScaleType
import com.privator.core_av.view.StreamView
import com.privator.core_av.view.VideoStreamView
import com.privator.sdk_design.call.imageviews.PrivatorAvatarImageView
import com.privator.sdk_design.extensions.dp2px
import com.privator.sdk_design.extensions.setHasDoubleTapListener
import com.privator.sdk_design.widgets.getFadingView
import com.privator.sdk_design.widgets.setFadingView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem

/**
 * @suppress
 * Bind subscriber into the fast adapter item
 *
 * @property subscriber Subscriber? subscriber of the stream
 * @property userStream [ParticipantStream] user stream details
 * @constructor
 */
internal open class StreamSubscriberItem(
    var subscriber: Subscriber?,
    var userStream: ParticipantStream
) : AbstractItem<StreamSubscriberItem, StreamSubscriberItem.StreamViewHolder>() {

    /**
     * Every item with a null subscriber shares identifier 0.
     */
    override fun getIdentifier(): Long = subscriber?.id?.hashCode()?.toLong() ?: 0L

    override fun getType(): Int = R.id.stream_view

    override fun getViewHolder(v: View): StreamViewHolder = StreamViewHolder(v)

    override fun getLayoutRes(): Int = R.layout.privator_stream_item

    /**
     * Stream events used into the FastAdapter item bindView method
     *
     * @constructor
     */
    sealed class StreamEvent {
        // Unmutes video
        class Unmuted : StreamEvent()

        // Mutes video
        class Muted : StreamEvent()

        // Reset video
        class Reset : StreamEvent()

        // Fade out video all except avatar
        class FadeOut : StreamEvent()

        // Refresh item
        class Refresh : StreamEvent()

        // Stop the rendering
        class Stop : StreamEvent()

        // Show the remote pointer
        class RemotePointer(val pointerEvent: PointerEvent, val requesterDetails: UserDetails) : StreamEvent()

        // Stop showing the local pointer
        class LocalPointer(val pointerEvent: PointerEvent) : StreamEvent()

        // Show avatar
        class ShowAvatar : StreamEvent()
    }

    open class StreamViewHolder(view: View) : FastAdapter.ViewHolder<StreamSubscriberItem>(view) {

        // Stream view root component
        var rootView: View = view

        // Visibility state: is stream visible
        protected var streamVisible: Boolean = false

        // Flag indicate if the frame has been rendered at least once
        protected var frameRendered: Boolean = false

        // Flag keeping track of the delayed reveal of the stream
        protected var delayedReveal: Boolean = false

        // Internal [StreamSubscriberItem]
        protected var streamItem: StreamSubscriberItem? = null

        // Internal handler
        protected var handler: WeakHandler

        private var viewStatusObserver: OnViewStatusObserver? = null

        /**
         * This is evaluated on each access, and it falls back to UserDetailsFormatterImpl when the
         * SDK has no formatter set.
         */
        protected val userDetailsFormatter: UserDetailsFormatter
            get() = ((PrivatorSDK.instance as PrivatorSDK).userDetailsFormatter ?: UserDetailsFormatterImpl())

        // Video renderer
        protected var videoRenderer: TextureViewZoomController

        // Stream view
        var streamView: VideoStreamView

        // Video Texture View
        val videoTexture: TextureView by lazy { streamView.findViewById<TextureView>(R.id.video) }

        // Fadable top container
        var itemWrapper: FadableConstraintLayout

        // The user avatar
        var avatarView: PrivatorAvatarImageView

        // Countdown timer to ensure things are being updated
        private var hideTimer: CountDownTimer? = null

        // The stroke corner radius
        val cornerRadius: Float

        init {
            this.videoRenderer = TextureViewCache.getOrCreate(itemView.findViewById(R.id.video))
            this.streamView = view.findViewById<VideoStreamView>(R.id.stream_view)
            this.itemWrapper = view.findViewById<FadableConstraintLayout>(R.id.stream_item_wrapper)
            this.avatarView = view.findViewById<PrivatorAvatarImageView>(R.id.user_image)
            this.cornerRadius = itemWrapper.context.dp2px(16F).toFloat()
            this.handler = WeakHandler()
        }

        // Timer need to ensure an avatar is shown when not each first frame is notified, and no other events happen
        private fun restartHideTimer() {
            hideTimer?.cancel()
            hideTimer = object : CountDownTimer(750, 750) {
                override fun onFinish() {
                    // The timer is tagged with the stream id when it starts. It only acts if the
                    // holder still shows that stream and no frame has rendered yet. Setting
                    // delayedReveal makes onFirstFrameRendered fade out and back in later instead
                    // of revealing at once.
                    if (getTag() == streamItem?.userStream?.stream?.streamId && !frameRendered && !streamVisible) {
                        delayedReveal = true

                        streamView.visibility = View.VISIBLE
                        streamView.alpha = 0.01f
                        itemWrapper.fadeIn()
                    }
                }

                override fun onTick(millisUntilFinished: Long) {
                }
            }.also {
                it.setTag(streamItem?.userStream?.stream?.streamId)
                it.start()
            }
        }

        // Show the user avatar hiding the video
        protected fun showAvatar() {
            this.avatarView.visibility = View.VISIBLE
            itemWrapper.hideAllPointers()
        }

        // Clear the stream
        protected fun clearStream() {
            // This also drops the pending 1000 ms delayed reveal, so it cannot fire on a rebound
            // holder.
            handler.removeCallbacksAndMessages(null)
            this.frameRendered = false
            this.streamItem = null
            this.delayedReveal = false
            this.videoRenderer.setMatrixUpdateListener(null)
            this.hideTimer?.cancel()
            itemWrapper.pointerViews.values.forEach { itemWrapper.removeView(it) }
            itemWrapper.pointerViews.clear()

            viewStatusObserver?.let { streamView.removeViewStatusObserver(it) }
            // A streamView that has been moved out of itemWrapper is not stopped here.
            if (streamView.parent == itemWrapper) streamView.stop()
            itemWrapper.getFadingView()?.apply {
                clearAnimation()
                alpha = 0F
            }
        }

        // Listen to transformations matrix updates so we can update pointers
        private val matrixListener = object : TransformListener {
            override fun updateMatrix(matrix: Matrix) {
                itemWrapper.pointerViews.values.forEach {
                    MatrixAnimation(itemWrapper.matrix, matrix, false).apply {
                        duration = 0
                        fillAfter = true
                        it.animation = this
                        start()
                    }
                }
            }
        }

        // Reset the scale type to fill
        private fun resetScaleType() {
            streamView.setScaleType(ScaleType.FILL)
        }

        override fun bindView(streamSubscriberItem: StreamSubscriberItem, payloads: List<Any>) {
            itemWrapper.setFadingView(itemWrapper.findViewById(R.id.privator_id_fading_view))
            updateStream(streamSubscriberItem, payloads)
        }

        /**
         * Update stream
         *
         * @param streamSubscriberItem [StreamSubscriberItem] the stream subscriber item
         * @param payloads [List]<[Any]> the payloads
         */
        open fun updateStream(streamSubscriberItem: StreamSubscriberItem, payloads: List<Any>) {
            // Rebinding the same item with no payloads is a no-op. Binding with payloads keeps the
            // previous state, because clearStream is skipped.
            if (streamItem == streamSubscriberItem && payloads.isEmpty()) return

            // Clear stream only if there are no payloads,
            // since payloads imply previous data needs to be reused
            if (payloads.isEmpty())
                clearStream()

            this.streamItem = streamSubscriberItem

            // If payloads are presents handle them
            if (payloads.isNotEmpty()) {
                // Payload binds end here, so the padding, the avatar image, stream attachment and
                // subscriber attachment only run on a full bind. Payloads that are not a
                // StreamEvent are skipped, and Reset and Refresh do nothing.
                return payloads.distinct().forEach {
                    when (val event = (it as? StreamEvent) ?: return@forEach) {
                        is StreamEvent.Muted -> applyMuteState(true, streamSubscriberItem)
                        is StreamEvent.Unmuted -> applyMuteState(false, streamSubscriberItem)
                        is StreamEvent.Stop -> streamView.stop()
                        is StreamEvent.FadeOut -> itemWrapper.fadeOut()
                        is StreamEvent.RemotePointer -> showRemotePointer(event.pointerEvent, event.requesterDetails)
                        is StreamEvent.LocalPointer -> showLocalPointer(event.pointerEvent)
                        is StreamEvent.ShowAvatar -> showAvatar()
                        else -> {
                        }
                    }
                }
            }

            itemWrapper.clipToPadding = false
            val strokeSize = itemWrapper.context.resources.getDimensionPixelSize(R.dimen.privator_thumbnails_stream_stroke_size)
            // The stroke size is applied as padding on all sides. clipToPadding is false so
            // content can draw into that padding.
            itemWrapper.setPadding(strokeSize, strokeSize, strokeSize, strokeSize)

            itemWrapper.setCornerRadius(cornerRadius)
            streamView.setCornerRadius(cornerRadius)

            avatarView.bindImage(streamSubscriberItem.userStream.userDetails, false)

            // attachStream registers the view status observer before attachSubscriber hands
            // streamView to the subscriber.
            attachStream(streamSubscriberItem)

            resetScaleType()

            attachSubscriber(streamSubscriberItem)
        }

        /**
         * Show user remote pointer
         *
         * @param pointerEvent [PointerEvent] the pointer isPointing event
         * @param requesterDetails [UserDetails] the details of the participant that requested to show the pointer
         */
        protected fun showRemotePointer(pointerEvent: PointerEvent, requesterDetails: UserDetails) {
            // The pointer is only drawn while the stream is visible. The scale type changes only
            // from FILL to FIT, and other scale types are kept.
            if (!streamVisible) return
            this.avatarView.visibility = View.GONE
            itemWrapper.updatePointerPosition(requesterDetails, pointerEvent, videoTexture)
            if (streamView.currentScaleType == ScaleType.FILL) streamView.setScaleType(ScaleType.FIT)
        }

        /**
         * Stop showing local pointer
         *
         * @param pointerEvent [PointerEvent] the pointer isPointing event
         */
        protected fun showLocalPointer(pointerEvent: PointerEvent) {
            this.avatarView.visibility = View.VISIBLE
            itemWrapper.hidePointer(pointerEvent)
            // The featured holder keeps its current scale type. Other holders go back to FILL.
            if (this is FeaturedStreamViewHolder) return
            streamView.setScaleType(ScaleType.FILL)
        }

        /**
         * Apply mute state and update UI
         *
         * @param muted [Boolean] mute state
         * @param streamSubscriberItem [StreamSubscriberItem] the stream subscriber item
         */
        open fun applyMuteState(muted: Boolean, streamSubscriberItem: StreamSubscriberItem) {
            if (!muted) {
                if (streamVisible) return
                // The flag is set before the fade starts. A mute arriving during fadeOut clears
                // it, and the callback then shows the avatar instead of the stream.
                streamVisible = true
                itemWrapper.fadeOut({
                    if (!streamVisible) {
                        itemWrapper.fadeIn({
                            streamView.visibility = View.GONE
                            streamView.alpha = 0.01f
                        }, 0)
                    } else {
                        streamView.visibility = View.VISIBLE
                        streamView.alpha = 1F
                        itemWrapper.fadeIn()
                    }
                })
            } else {
                // The avatar is shown on every mute. The fade only runs when the stream was
                // visible.
                showAvatar()
                if (!streamVisible) return
                streamVisible = false
                itemWrapper.fadeIn({
                    streamView.visibility = View.GONE
                    streamView.alpha = 0.01f
                }, 0)
            }
        }

        /**
         * Listener inteded to notify when [StreamView] is ready to play
         *
         * @constructor
         */
        class StreamReadyListener : OnStreamListener {
            override fun onReadyToPlay(view: StreamView, stream: Stream) {
                view.apply {
                    // When the stream is ready, the view is paused before play(stream) is called.
                    pause()
                    play(stream)
                }
            }
        }

        /**
         * Called when stream is bound on view holder
         *
         * @param streamSubscriberItem [StreamSubscriberItem] the stream subscriber item
         */
        open fun onStreamBound(streamSubscriberItem: StreamSubscriberItem) = Unit

        /**
         * Called when stream is unbinded from view holder
         *
         * @param subscriberItem [StreamSubscriberItem] the stream subscriber item
         */
        open fun onStreamUnbound(subscriberItem: StreamSubscriberItem) = Unit

        /**
         * Called when the item is attached to the stream
         *
         * @param streamSubscriberItem [StreamSubscriberItem] the stream subscriber item
         */
        open fun attachStream(streamSubscriberItem: StreamSubscriberItem) {
            // The previous observer is removed first, so repeated attaches never stack observers
            // on streamView.
            viewStatusObserver?.let { streamView.removeViewStatusObserver(it) }
            streamView.setHasDoubleTapListener(true)
            viewStatusObserver = object : OnViewStatusObserver {
                override fun onRenderingStarted() {}

                override fun onRenderingPaused() {}

                override fun onRenderingStopped() {}

                override fun onFrameCaptured(bitmap: Bitmap?) {}

                override fun onViewSizeChanged(width: Int, height: Int, rotationDegree: Int) {
                    // Callbacks are ignored once streamView is no longer a child of this wrapper.
                    if (streamView.parent != itemWrapper) return
                    videoRenderer.setFrameSize(width, height)
                }

                override fun onFirstFrameRendered() {
                    if (streamView.parent != itemWrapper) return
                    // The first frame is handled only once per bind. clearStream resets the flag.
                    if (frameRendered) return
                    frameRendered = true
                    // Camera streams force the frame size. Screenshare sets the size and then
                    // resets the zoom transform.
                    if (!streamSubscriberItem.userStream.stream.isScreenshare)
                        videoRenderer.setFrameSizeForced(streamView.frameWidth, streamView.frameHeight)
                    else {
                        videoRenderer.setFrameSize(streamView.frameWidth, streamView.frameHeight)
                        videoRenderer.reset()
                    }

                    // If an unmute already made the stream visible, the reveal and onStreamBound
                    // are both skipped.
                    if (streamVisible) return

                    onStreamBound(streamSubscriberItem)

                    // With a delayed reveal the timer has already faded the wrapper in with the
                    // stream at 0.01 alpha. So the code waits 1000 ms, then fades out and back in
                    // with the stream at full alpha. clearStream removes this pending post.
                    if (!delayedReveal) {
                        streamView.visibility = View.VISIBLE
                        streamView.alpha = 1f
                        itemWrapper.fadeIn()
                    } else
                        handler.postDelayed({
                            itemWrapper.fadeOut({
                                streamView.visibility = View.VISIBLE
                                streamView.alpha = 1f
                                itemWrapper.fadeIn()
                            })
                        }, 1000)
                    // This is set right away even on a delayed reveal, so later unmute events
                    // return early during the 1000 ms wait.
                    streamVisible = true
                }
            }

            videoRenderer.setMatrixUpdateListener(matrixListener)

            // This was assigned just above, so it is never null here.
            streamView.addViewStatusObserver(viewStatusObserver!!)

            val isAudioOnly = streamSubscriberItem.userStream.isAudioOnlyUser()

            streamView.isFocusable = !isAudioOnly

            // Every attach starts hidden. Audio-only users get a GONE view with the wrapper faded
            // in immediately, and stream alpha 0.01 for AUDIO_UPGRADABLE calls. Video users get
            // alpha 0.01 and an instant wrapper fade-out, with the 750 ms timer as a fallback if
            // no first frame is reported.
            streamVisible = false
            var visibilityState = View.VISIBLE
            streamView.apply {
                if (isAudioOnly) {
                    visibilityState = View.GONE
                    itemWrapper.fadeIn(null, 0)
                    CallClient.getInstance().ongoingCall?.options?.callType?.let {
                        if (it == CallType.AUDIO_UPGRADABLE) streamView.alpha = 0.01f
                    }
                } else {
                    streamView.alpha = 0.01f
                    itemWrapper.fadeOut({}, 0)
                    restartHideTimer()
                }
                this.visibility = visibilityState
            }
        }

        /**
         * Attach subscriber into the view holder view
         *
         * @param streamSubscriberItem stream subscriber item
         */
        open fun attachSubscriber(streamSubscriberItem: StreamSubscriberItem) {
            // A view that is already rendering is not given to the subscriber again.
            if (streamView.isRendering) return
            streamView.apply {
                setMirror(false)
                streamSubscriberItem.subscriber?.setView(streamView, StreamReadyListener())
            }
        }

        override fun unbindView(subscriberItem: StreamSubscriberItem) {
            // The stream is cleared before subclasses are told it was unbound.
            clearStream()
            onStreamUnbound(subscriberItem)
        }
    }
}

package com.privator.android_sdk.call.streams

import android.animation.AnimatorSet
import android.graphics.Bitmap
import android.os.Build
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Space

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.LifecycleEvents
import com.privator.android_common.LifecyleBinder
import com.privator.android_common.proximity_listener.ProximitySensorListener
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.R
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.featured.FeaturedStreamItem
import com.privator.android_sdk.call.featured.StreamSubscriberItem
import com.privator.android_sdk.call.model.ParticipantStream
import com.privator.android_sdk.call.model.StreamsLayout
import com.privator.android_sdk.call.model.hasVideo
import com.privator.android_sdk.call.model.isLocal
import com.privator.android_sdk.call.ui.FadableConstraintLayout
import com.privator.android_sdk.call.ui.FeaturedStreamsView
import com.privator.android_sdk.call.ui.FullScreenUserStreamPreview
import com.privator.android_sdk.call.ui.HideableTopAnchor
import com.privator.android_sdk.call.ui.SmallLocalPreview
import com.privator.android_sdk.call.ui.SpacingItemDecoration
import com.privator.android_sdk.call.ui.ThumbnailsRecyclerView
import com.privator.android_sdk.call.ui.toggleFocusedActions
import com.privator.android_sdk.call.ui.toggleVisibility
import com.privator.android_sdk.call.streams2.StreamsViewModel
import com.privator.android_sdk.utils.animations.ViewAnimator
import com.privator.android_sdk.utils.getCapturerType
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallType
import com.privator.communication_center.call.participant.CallParticipant
import com.privator.communication_center.call.participant.OnCallParticipantObserver
import com.privator.communication_center.call_client.CallClient
import com.privator.communication_center.live_pointer.TorriVik
import com.privator.communication_center.live_pointer.PointerEventListener
import com.privator.communication_center.live_pointer.model.PointerEvent
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.room.Room
import com.privator.core_av.subscriber.SubscriberObserver
import com.privator.core_av.view.OnViewStatusObserver
import com.privator.core_av.view.VideoStreamView
import com.privator.sdk_design.bottom_sheet.view.PrivatorBottomSheetLayout
import com.privator.sdk_design.call.imageviews.PrivatorAvatarImageView
import com.privator.sdk_design.call.widgets.PrivatorCallUserInfoWidget
import com.privator.sdk_design.extensions.dp2px
import com.privator.sdk_design.extensions.getMinDecorViewDimension
import com.google.android.material.button.MaterialButton
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.listeners.EventHook

class StreamsViewController(
    private val rootView: View,
    private val room: Room,
    private var publisher: Publisher,
    private val viewModel: StreamsViewModel,
    private var callbacks: PreviewEventListener? = null,
    private var isSmallLocalPreviewMuted: Boolean = false,
) : PublisherObserver, SubscriberObserver, ProximitySensorListener {

    companion object {
        const val TAG = "StreamsViewController"
        const val FEATURED_HEIGHT_DIVISOR = 4f
        var animationDuration = 0L
        const val AUTO_HIDE_DELAY = 3000L
    }

    private var isLocalStreamAnimated = false
    private var isLocalStreamAnimating = false
    private var isLocalVideoEnabled = false
    private var isTopAnchorVisible = false
    private var hasReceivedStreams = false
    private var isAnimating = false
    private var isInPipMode = false
    private var isInFullScreen = false
    private var isAudioOnly = false
    private var isInitialized = false
    private var hasPendingUpdate = false
    private var hasPendingCall = false
    private var currentOrientation = 0

    private var animatorSet: AnimatorSet? = null
    private var featuredAdapter: FastItemAdapter<FeaturedStreamItem>? = null
    private var thumbnailsAdapter: FastItemAdapter<StreamSubscriberItem>? = null

    private val longAnimationTime by lazy { rootView.context.resources.getInteger(android.R.integer.config_longAnimTime).toLong() }

    // Brings the streams layout back once the local stream no longer needs the big view.
    private val onClose: () -> Unit = {
        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.alpha = 1f
        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.streamView?.alpha = if (!isLocalVideoEnabled) 0.01f else 1f
        if (rootView.findViewById<VideoStreamView>(R.id.big_local_stream) != null) {
            ViewCompat.setElevation(rootView.findViewById<VideoStreamView>(R.id.big_local_stream), 0f)
            resetBigLocalStream()
        }
        if (PrivatorCallActivity.getInstance()?.isPictureInPictureSupported() == false) rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).visibility =
            View.VISIBLE
        rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).post {
            // Posted so these run on a later main-loop turn, after the visibility changes above
            // have been applied.
            updateThumbnailsVisibility()
            refreshFeaturedLayout()
        }
        setThumbnailsVisible(true)
        setLocalStreamHighlighted(false)
        callbacks?.onStreamsRestored()

        if (PrivatorCallActivity.getInstance()?.isPictureInPictureSupported() == true) rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).visibility =
            View.GONE
        val smallLocalPreview = rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)
        if (!smallLocalPreview.findViewById<VideoStreamView>(R.id.small_local_stream).isRendering && isLocalVideoEnabled) restartLocalPreview()
        callbacks?.onLocalPreviewRestored()
    }

    private val viewStatusObserver = object : OnViewStatusObserver {
        override fun onFirstFrameRendered() {
            // The fade-in runs before the release check, so it happens even on a released
            // controller.
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.fadeIn()
            if (isReleased()) return
            // The shrink animation runs at most once: it is skipped while it is running or after
            // it has finished.
            if (!isLocalStreamAnimated && !isLocalStreamAnimating) {
                val activity = PrivatorCallActivity.getInstance()
                // A missing activity instance is treated like a foreground one.
                if (activity == null || activity.isInForeground()) {
                    // Where picture-in-picture is supported, the animation is skipped and the
                    // plain path at the end of this method is taken.
                    if (PrivatorCallActivity.getInstance()?.isPictureInPictureSupported() != true
                        && rootView.findViewById<VideoStreamView>(R.id.big_local_stream) != null
                        && rootView.findViewById<VideoStreamView>(R.id.big_local_stream)?.parent != null
                    ) {
                        val bigLocalStream = rootView.findViewById<VideoStreamView>(R.id.big_local_stream)
                        if (bigLocalStream == null || bigLocalStream.isRendering) {
                            if (!isLocalStreamMaximized()) hideLocalStreamOverlays()
                            // Shrinks the big local stream into the small local preview
                            val animation = ViewAnimator.animate(
                                rootView.findViewById<VideoStreamView>(R.id.big_local_stream)
                                    .findViewById<TextureView>(R.id.video)
                            )
                            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).alpha = 1f
                            rootView.findViewById<VideoStreamView>(R.id.big_local_stream)
                                ?.setCornerRadius(rootView.context.dp2px(16f))
                            val elevatedStream = rootView.findViewById<VideoStreamView>(R.id.big_local_stream)
                            // Elevation is applied only from API 21.
                            if (elevatedStream != null && Build.VERSION.SDK_INT >= 21) {
                                ViewCompat.setElevation(elevatedStream, rootView.context.dp2px(8f).toFloat())
                            }
                            // On API 19 and below, the view is forced to redraw and re-measure so
                            // the corner radius and elevation changes show.
                            if (Build.VERSION.SDK_INT <= 19) {
                                rootView.findViewById<VideoStreamView>(R.id.big_local_stream)?.invalidate()
                                rootView.findViewById<VideoStreamView>(R.id.big_local_stream)?.requestLayout()
                            }
                            callbacks?.onLocalPreviewRendered()
                            animation.start(animationDuration) {}
                            setLocalStreamHighlighted(true)
                            updateControls()
                            // Returning here skips the fallback below, which would restore the
                            // layout straight away.
                            return
                        }
                    }
                }
            }
            // Fallback when no animation runs: overlays come back and the streams layout is
            // restored at once.
            callbacks?.onLocalPreviewRendered()
            showLocalStreamOverlays()
            onClose()
        }

        override fun onRenderingStarted() {
            if (isReleased()) return
            // The preview is kept almost transparent until the first frame arrives, and
            // onFirstFrameRendered then fades it in.
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.alpha = 0.01f
            if (PrivatorCallActivity.getInstance()?.isPictureInPictureSupported() == false) {
                rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.visibility = View.VISIBLE
            }
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.streamView?.alpha = 0.01f
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.streamView?.visibility = View.VISIBLE
        }

        override fun onFrameCaptured(bitmap: Bitmap) = Unit

        override fun onRenderingPaused() = Unit

        override fun onRenderingStopped() = Unit

        override fun onViewSizeChanged(width: Int, height: Int, rotationDegree: Int) = Unit
    }

    private val fullScreenPreviewListener = object : FullScreenUserStreamPreview.FullScreenListener {
        override fun onDismissed() {
            setFullScreenPreviewShown(false)
            // Re-applies the current anchor flag now that the full-screen preview is gone.
            setTopAnchorVisible(isTopAnchorVisible)
            viewModel.restoreStreams()
            callbacks?.onFullScreenPreviewDismissed()
            rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).visibility = View.VISIBLE
            rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).visibility = View.VISIBLE
            if (!isLocalStreamMaximized()) showLocalStreamOverlays()
            publisher.stream
        }

        override fun onShown() {
            setFullScreenPreviewShown(true)
            // Streams are paused and the layout set to EMPTY while the preview covers the screen.
            // onDismissed restores them.
            pauseStreams()
            rootView.findViewById<PrivatorAvatarImageView>(R.id.image).visibility = View.GONE
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).visibility = View.GONE
            rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).setOnClickListener {
                callbacks?.onStreamClicked()
            }
            rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).visibility = View.GONE
            rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).visibility = View.GONE
            viewModel.setStreamsLayout(StreamsLayout.EMPTY)
            callbacks?.onFullScreenPreviewShown()
        }
    }

    private val featuredItemListener = object : FeaturedStreamItem.VisibilityListener {
        override fun onHidden() {
            setTopAnchorVisible(isTopAnchorVisible)
        }

        override fun onShown() {
            setTopAnchorVisible(isTopAnchorVisible)
        }
    }

    private val bindEventHook = object : EventHook<FeaturedStreamItem> {
        override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
            (viewHolder as FeaturedStreamItem.ViewHolder).setVisibilityListener(featuredItemListener)
            return viewHolder.itemView
        }

        override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View>? =
            listOf((viewHolder as FeaturedStreamItem.ViewHolder).container)
    }

    private val thumbnailClickEventHook = object : ClickEventHook<StreamSubscriberItem>() {
        override fun onBind(viewHolder: RecyclerView.ViewHolder): View? = viewHolder.itemView

        override fun onClick(
            v: View,
            position: Int,
            fastAdapter: FastAdapter<StreamSubscriberItem>,
            item: StreamSubscriberItem,
        ) = Unit
    }

    private val clickEventHook = object : ClickEventHook<FeaturedStreamItem>() {
        // Ensures the lifecycle is bound at most once per hook, using the first widget clicked.
        private var isLifecycleBound = false

        // Clears the running animations of the featured streams when the activity gets paused.
        private fun bindLifecycle(view: View) {
            if (!isLifecycleBound && view.context is AppCompatActivity) {
                isLifecycleBound = true
                val activity = view.context as? AppCompatActivity
                if (activity != null) {
                    LifecyleBinder.bind(activity, object : LifecycleEvents {
                        override fun pause() {
                            val featuredStreamsView = rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)
                            if (featuredStreamsView != null) resetFeaturedStreams(featuredStreamsView)
                            // Clears the animation of the widget captured at bind time only.
                            view.clearAnimation()
                        }

                        override fun create() = Unit

                        override fun destroy() = Unit

                        override fun resume() = Unit

                        override fun start() = Unit

                        override fun stop() = Unit
                    })
                }
            }
        }

        override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View> {
            return if (viewHolder is FeaturedStreamItem.ViewHolder) listOf(viewHolder.container, viewHolder.actionButton)
            else ArrayList()
        }

        override fun onClick(
            v: View,
            position: Int,
            fastAdapter: FastAdapter<FeaturedStreamItem>,
            item: FeaturedStreamItem,
        ) {
            var view: View = v
            // A tap on the action button opens the full-screen preview only when the button's
            // parent is fully opaque. The layout fades out first, and a snapshot of its texture is
            // passed along.
            if (v is MaterialButton) {
                val parent = v.parent as? View
                if (parent != null && parent.alpha == 1f) {
                    val layout = v.parent?.parent as? FadableConstraintLayout
                    val streamView = layout?.findViewById<VideoStreamView>(R.id.stream_view)
                    if (layout != null) {
                        val textureView = layout.findViewById<TextureView>(R.id.video)
                        if (textureView != null) {
                            layout.fadeOut({
                                showFullScreenPreview(item.stream, ViewAnimator.animate(textureView).snapshot(), streamView!!)
                            })
                        }
                    }
                    return
                }
                // A tap on the button while its controls are not fully shown is treated as a tap
                // on the item two levels up.
                view = v.parent?.parent as? View ?: return
            }

            // An item whose top is 0 sits at the top edge. The top anchor is then resized to match
            // its info widget.
            val isOnTop = view.top == 0
            val widget = (view as? ViewGroup)?.findViewById<PrivatorCallUserInfoWidget>(R.id.user_info) ?: return
            if (isOnTop) {
                val topAnchor = rootView.findViewById<HideableTopAnchor>(R.id.top_anchor)
                if (topAnchor.height != widget.height) setTopAnchorHeight(widget.height)
            }
            callbacks?.onStreamClicked()
            val streamView = (view as? ViewGroup)?.findViewById<VideoStreamView>(R.id.stream_view)
            // Taps on a video stream whose view is not visible yet are ignored.
            if (streamView != null && streamView.visibility != View.VISIBLE && item.stream.hasVideo()) return

            bindLifecycle(widget)
            widget.clearAnimation()
            rootView.findViewById<HideableTopAnchor>(R.id.top_anchor)?.clearAnimation()

            // On television, the actions are toggled with focus instead of fading, and the
            // fullscreen button takes focus.
            if (PrivatorCallActivity.getInstance()?.isTelevision() == true) {
                widget.toggleFocusedActions(item) { setTopAnchorVisible(isTopAnchorVisible) }
                widget.fullscreenActionButton?.isFocusable = true
                widget.fullscreenActionButton?.requestFocus()
                return
            }

            // Shows the widget whenever it is not fully opaque, and hides it otherwise.
            val show = widget.alpha != 1f
            widget.toggleVisibility(show) { visible ->
                if (widget.alpha == 0f && isOnTop) setTopAnchorVisible(false)
                if (visible) {
                    // With picture-in-picture supported, the widget is hidden again as soon as it
                    // has been shown.
                    if (PrivatorCallActivity.getInstance()?.isPictureInPictureSupported() == true) widget.toggleVisibility(false)
                }
            }
            // Checked right after the toggle starts. An alpha still at 0 means the widget was
            // hidden, so the top anchor is shown.
            if (widget.alpha == 0f && isOnTop) setTopAnchorVisible(true)
        }
    }

    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        private fun refresh() {
            // Posted so the refresh sees the adapter contents after the change has been applied.
            rootView.post {
                updateThumbnailsVisibility()
                refreshFeaturedLayout()
                setTopAnchorVisible(isTopAnchorVisible)
            }
        }

        override fun onChanged() = refresh()

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = refresh()

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = refresh()

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = refresh()

        // Changes to item contents do not alter the layout, so no refresh happens for them.
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = Unit
    }

    private val leftAdapter = createFeaturedAdapter()

    private var handler = WeakHandler(Looper.getMainLooper())

    private var localStream = ParticipantStream(publisher.stream, capturerType = getCapturerType(publisher.capturer))

    private val smallLocalTextureView by lazy {
        rootView.findViewById<VideoStreamView>(R.id.small_local_stream).findViewById<TextureView>(R.id.video)
    }

    private var participantObserver: OnCallParticipantObserver = object : OnCallParticipantObserver {
        override fun onCallParticipantStatusChanged(participant: CallParticipant) {
            setTopAnchorVisible(isTopAnchorVisible)
        }

        override fun onCallParticipantUpgradedCallType(participant: CallParticipant, callType: CallType) {
            // The subscriber is matched to the participant by the room user's alias. If none
            // matches, only the anchor is refreshed.
            val subscriber = room.subscribers.firstOrNull { it.stream.roomUser?.userAlias == participant.user.userAlias }
            if (subscriber != null) refreshSubscriber(subscriber, false)
            setTopAnchorVisible(isTopAnchorVisible)
        }
    }

    init {
        // The duration lives in the companion object, so every new controller overwrites the value
        // shared by all instances.
        animationDuration = rootView.context.resources.getInteger(android.R.integer.config_longAnimTime).toLong()
        setupLocalPreview()
        rootView.findViewById<HideableTopAnchor>(R.id.top_anchor).layoutParams.height = getTopAnchorHeight()
        rootView.findViewById<HideableTopAnchor>(R.id.top_anchor).requestLayout()

        val layoutManager = LinearLayoutManager(rootView.context)
        layoutManager.orientation = RecyclerView.HORIZONTAL
        // Reversed horizontal layout, so the first thumbnail sits at the right edge.
        layoutManager.reverseLayout = true
        val thumbnails = rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)
        thumbnails.addItemDecoration(SpacingItemDecoration(8f))
        thumbnails.layoutManager = layoutManager
        thumbnails.adapter = thumbnailsAdapter
        // Without an item animator, thumbnail inserts and removals appear at once instead of
        // animating.
        thumbnails.itemAnimator = null
        // Touches on the thumbnails are forwarded, in screen coordinates, to the featured streams view
        thumbnails.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                // On press, the coordinator layout is stopped from intercepting, so the bottom
                // sheet does not take over a horizontal drag on the thumbnails. The block is
                // lifted again on release.
                MotionEvent.ACTION_DOWN -> rootView.findViewById<PrivatorBottomSheetLayout>(R.id.coordinator_layout)
                    .requestDisallowInterceptTouchEvent(true)
                MotionEvent.ACTION_UP -> rootView.findViewById<PrivatorBottomSheetLayout>(R.id.coordinator_layout)
                    .requestDisallowInterceptTouchEvent(false)
            }
            // Shifts the event by the view's screen offset, so the featured streams view receives
            // raw screen coordinates. The same event object is then passed on to the thumbnails
            // list.
            event.offsetLocation(event.rawX - event.x, event.rawY - event.y)
            rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.dispatchTouchEvent(event)
            // Returning false leaves the event unconsumed, so the thumbnails list still handles
            // its own scrolling after the featured view has seen it.
            false
        }
        // Starts hidden. Visibility is decided later by updateThumbnailsVisibility once streams
        // arrive.
        thumbnails.visibility = View.GONE
        thumbnails.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Visibility is recomputed only once scrolling has settled, not during every
                // scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) updateThumbnailsVisibility()
            }
        })
        rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView.adapter = leftAdapter

        val layoutParams = thumbnails.layoutParams as CoordinatorLayout.LayoutParams
        layoutParams.anchorId = rootView.findViewById<Space>(R.id.bottom_anchor).id
        layoutParams.anchorGravity = Gravity.TOP
        layoutParams.gravity = Gravity.TOP
        // The strip is a quarter of the smaller window dimension. For example, with a smallest
        // side of 1080 px the thumbnails are 270 px tall.
        layoutParams.height = rootView.context.getMinDecorViewDimension() / FEATURED_HEIGHT_DIVISOR.toInt()
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        thumbnails.layoutParams = layoutParams

        CallClient.getInstance().ongoingCall?.participants?.addObserver(participantObserver)
        // In an audio-only call, the local video is disabled and its preview hidden from the
        // start.
        if (CallClient.getInstance().ongoingCall?.options?.callType == CallType.AUDIO_ONLY) {
            disableLocalVideo()
            hideSmallLocalPreview()
        }

        viewModel.featuredStreams.observe(rootView.context as LifecycleOwner, Observer { streams ->
            if (!hasReceivedStreams) hasReceivedStreams = streams.first.isNotEmpty() || streams.second.isNotEmpty()
            if (!hasReceivedStreams) return@Observer
            streams ?: return@Observer
            updateStreamsVisibility()
            // If the local stream drops out of the featured set without being maximized, it is
            // handed back to the view model so it stays on screen as a thumbnail.
            val wasLocalStreamFeatured = isLocalStreamFeatured()
            updateLocalStreamFeatured()
            if (!isLocalStreamFeatured() && wasLocalStreamFeatured && !isLocalStreamMaximized()) {
                viewModel.addLocalStream(localStream)
            }
            // The avatar is hidden only once more than one stream is featured. A single featured
            // stream leaves it as is.
            if (streams.first.size > 1) rootView.findViewById<PrivatorAvatarImageView>(R.id.image).visibility = View.GONE
            if (streams.first.size > 0) rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).visibility = View.VISIBLE
            // The local stream is looked up in the featured list first and then in the thumbnails.
            // Its capturer type is refreshed from the current publisher capturer.
            val local = streams.first.firstOrNull { it.isLocal() } ?: streams.second.firstOrNull { it.isLocal() }
            local?.capturerType = getCapturerType(publisher.capturer)
            updateFeaturedStreams(streams)
            (PrivatorSDK.getInstance() as PrivatorSDK).logger
                ?.debug(8192, message = "StreamsViewController | updated viewmodel featuredStreams")
        })

        viewModel.thumbnailsStreams.observe(rootView.context as LifecycleOwner, Observer { thumbnailStreams ->
            if (!hasReceivedStreams) hasReceivedStreams = thumbnailStreams.isNotEmpty()
            if (!hasReceivedStreams) return@Observer
            if (thumbnailStreams != null) {
                updateLocalStreamFeatured()
                updateStreamsVisibility()
                updateThumbnails(thumbnailStreams)
                (PrivatorSDK.getInstance() as PrivatorSDK).logger
                    ?.debug(8192, message = "StreamsViewController | updated viewmodel thumbnailsStreams")
            }
        })

        publisher.addPublisherObserver(this)
        // Applies the current configuration once, so the layout matches the orientation the
        // controller was created in.
        onConfigurationChanged(rootView.context.resources.configuration)

        // Requires an ongoing call. The non-null assertion throws if the controller is created
        // without one.
        TorriVik.startListeningToPointerEvents(CallClient.getInstance().ongoingCall!!, object : PointerEventListener {
            override fun onPointerEvent(call: Call, pointerEvent: PointerEvent) = showTorriVik(pointerEvent)

            override fun onPointerIdle(call: Call, lastPointerEvent: PointerEvent) = hideTorriVik(lastPointerEvent)
        })
    }
}

/*
 * Drives the call screen's stream views from a StreamsViewModel. The grid LiveData carries a pair
 * of featured lists: the first fills the left recycler of FeaturedStreamsView and the second a
 * right recycler. The thumbnail LiveData fills a horizontal thumbnails strip. When the call allows
 * it, the local publisher's stream first plays in a big view and is then animated into a floating
 * small preview, and the corner that preview snaps to sets the thumbnails' padding. Mute,
 * participant and pointer events reach matching adapter items as StreamEvent payloads, and a full
 * screen preview can cover everything while hasBigPreview is set. release() unregisters every
 * observer and listener and cancels pending work.
 */
package com.privator.android_sdk.call.streams

import android.animation.AnimatorSet
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Space
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.badoo.mobile.util.WeakHandler
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.button.MaterialButton
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter.commons.utils.FastAdapterDiffUtil
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.listeners.EventHook
import com.privator.android_common.LifecycleEvents
import com.privator.android_common.LifecyleBinder
import com.privator.android_common.proximity_listener.ProximitySensorListener
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.R
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.featured.FeaturedStreamItem
import com.privator.android_sdk.call.featured.FeaturedStreamItem.FeaturedStreamListener
import com.privator.android_sdk.call.featured.StreamSubscriberItem.StreamEvent
import com.privator.android_sdk.call.featured.StreamSubscriberItem
import com.privator.android_sdk.call.featured.StreamSubscriberItem.StreamEvent.Muted
import com.privator.android_sdk.call.featured.StreamSubscriberItem.StreamEvent.Stop
import com.privator.android_sdk.call.featured.StreamSubscriberItem.StreamEvent.Unmuted
import com.privator.android_sdk.call.model.ParticipantStream
import com.privator.android_sdk.call.model.ScreenSize
import com.privator.android_sdk.call.model.isMyStream
import com.privator.android_sdk.call.model.isMyUserStream
import com.privator.android_sdk.call.streams2.StreamsViewModel
import com.privator.android_sdk.call.ui.FadableConstraintLayout
import com.privator.android_sdk.call.ui.FeaturedStreamsView
import com.privator.android_sdk.call.ui.FullScreenUserStreamPreview
import com.privator.android_sdk.call.ui.HideableTopAnchor
import com.privator.android_sdk.call.ui.SmallLocalPreview
import com.privator.android_sdk.call.ui.SpaceItemDecoration
import com.privator.android_sdk.call.ui.ThumbnailsRecyclerView
import com.privator.android_sdk.call.ui.bindImage
import com.privator.android_sdk.call.ui.constraintToParent
import com.privator.android_sdk.call.ui.hidePointer
import com.privator.android_sdk.call.ui.mirror
import com.privator.android_sdk.call.ui.show
import com.privator.android_sdk.call.ui.toggleFocusedActions
import com.privator.android_sdk.call.ui.updatePointerPosition
import com.privator.android_sdk.client.PrivatorSDKClient
import com.privator.android_sdk.sound.playConnectCallSound
import com.privator.android_sdk.sound.playSingleVibration
import com.privator.android_sdk.sound.stopConnectCallSound
import com.privator.android_sdk.utils.animations.ViewAnimator
import com.privator.android_sdk.utils.getCapturerType
import com.privator.android_sdk.utils.isFrontCameraSelected
import com.privator.android_sdk.utils.provider.UserDetails
import com.privator.android_sdk.utils.runOnUiThread
import com.privator.android_sdk.utils.transform.TextureViewZoomController.ZoomState
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallType
import com.privator.communication_center.call.participant.CallParticipant
import com.privator.communication_center.call.participant.OnCallParticipantObserver
import com.privator.communication_center.call_client.CallClient
import com.privator.communication_center.live_pointer.PointerEventListener
import com.privator.communication_center.live_pointer.TorriVik
import com.privator.communication_center.live_pointer.model.PointerEvent
import com.privator.core_av.Stream
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomState
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.subscriber.SubscriberObserver
import com.privator.core_av.subscriber.SubscriberState
import com.privator.core_av.view.OnViewStatusObserver
import com.privator.core_av.view.ScaleType
import com.privator.core_av.view.VideoStreamView
import com.privator.sdk_design.bottom_sheet.view.PrivatorBottomSheetLayout
import com.privator.sdk_design.call.imageviews.PrivatorAvatarImageView
import com.privator.sdk_design.call.widgets.PrivatorCallInfoWidget
import com.privator.sdk_design.call.widgets.PrivatorCallUserInfoWidget
import com.privator.sdk_design.extensions.CORNER
import com.privator.sdk_design.extensions.OnDoubleClickListener
import com.privator.sdk_design.extensions.animateToCorner
import com.privator.sdk_design.extensions.currentCorner
import com.privator.sdk_design.extensions.dp2px
import com.privator.sdk_design.extensions.getCurrentCorner
import com.privator.sdk_design.extensions.getMinDecorViewDimension
import com.privator.sdk_design.extensions.getNavigationBarHeight
import com.privator.sdk_design.extensions.getScreenSize
import com.privator.sdk_design.extensions.getStatusBarHeight
import com.privator.sdk_design.extensions.isFloating
import com.privator.sdk_design.extensions.makeFloating
import com.privator.sdk_design.extensions.minDecorViewDimension
import com.privator.sdk_design.extensions.resizeAndMove
import com.privator.sdk_design.extensions.setHasDoubleTapListener
import com.privator.sdk_design.widgets.setFadingView

/**
 * rootView.context is cast to LifecycleOwner, Activity and AppCompatActivity in different methods,
 * so the view must belong to the call activity. init also dereferences CallClient's ongoing call
 * with !!, so a call has to be in progress when the controller is built. The initializers and init
 * start observing the view model and the publisher before the constructor returns.
 */
internal class StreamsViewController(
    internal val rootView: View,
    private val room: Room,
    internal var publisher: Publisher,
    internal val viewModel: StreamsViewModel,
    private var callbacks: PreviewEventListener? = null,
    private var isSmallLocalPreviewMuted: Boolean = false,
) : PublisherObserver, SubscriberObserver, ProximitySensorListener {

    companion object {
        const val TAG = "StreamsViewController"
        /**
         * Divides the smaller decor-view dimension to get the thumbnails' height in init. It is
         * turned into the Int 4 first, so a 1080 px minimum gives 270 px, the same value
         * getThumbnailSize returns.
         */
        const val FEATURED_HEIGHT_DIVISOR = 4f
        /**
         * Shared by every instance because it lives in the companion, and each init overwrites it
         * with config_longAnimTime. It times the top anchor slides, the big local stream shrink
         * and, through timeout, resizeAndMove.
         */
        var animationDuration = 0L
        /**
         * Delay in milliseconds of the block that setInFullScreen(true) posts on handler. The
         * block checks isInFullScreen again, since the mode can be left within those three
         * seconds.
         */
        const val AUTO_HIDE_DELAY = 3000L
    }

    /**
     * These two flags keep the shrink animation in onFirstFrameRendered to one run.
     * isLocalStreamAnimating is true while it runs, and setLocalStreamHighlighted(false) then
     * turns isLocalStreamAnimated on, so a later first frame goes straight to onClose.
     */
    private var isLocalStreamAnimated = false
    private var isLocalStreamAnimating = false
    /**
     * Read once from the capturer at construction. In this class it changes only through
     * disableLocalVideo, which sets it false for audio-only calls. onClose and
     * showLocalStreamOverlays use it to dim the small stream and to show the avatar instead.
     */
    private var isLocalVideoEnabled = publisher.capturer?.video != null
    private var isTopAnchorVisible = false
    /**
     * Latch for both LiveData observers. It turns true on the first emission carrying at least one
     * stream and stays true; until then emissions are dropped, so empty initial values do not
     * clear or hide anything.
     */
    private var hasReceivedStreams = false
    private var isAnimating = false
    private var isInPipMode = false
    private var isInFullScreen = false
    private var isAudioOnly = false
    private var isInitialized = false
    /**
     * Set while the connect sound plays because of a proximity change, so the branch that clears
     * it also stops the sound once.
     */
    private var hasPendingUpdate = false
    /**
     * Read by handleProximityChange, fadeSmallPreviewIfNeeded, updateStreams and setPublisher;
     * isActive exposes it.
     */
    private var hasPendingCall = false
    private var currentOrientation = 0
    /**
     * True while the full screen preview is shown (setFullScreenPreviewShown), or when set through
     * isFeaturedExpanded. It hides the thumbnails, keeps updateStreamsVisibility from changing the
     * featured view, and sends pointer events for the previewed stream to the big preview.
     */
    private var hasBigPreview = false
    /**
     * Set by setThumbnailsFrozen and by showReconnecting when that is called with false; cleared
     * by resumeStreams. While it is true, layoutLocalPreview does nothing, the big preview is not
     * allowed, thumbnail padding is left alone, and isShowingLeftCorner reports it.
     */
    private var hasActiveCall = false
    /**
     * Turns true once layoutLocalPreview has finished the small preview layout, or through
     * setPaused2. resumeStreams needs it, setupCallInfoWidget and resizeBigLocalStream stop early
     * on it, and isLocalAudioMuted returns it.
     */
    private var isFullScreenActive = false
    /**
     * Written by onPipModeChanged and by setLocalAudioMuted; the isPaused property returns it.
     */
    private var inPipMode = false
    private var currentIndex = 0
    /**
     * True from setupLocalPreview while the local stream plays in the big view, and false again in
     * resetBigLocalStream. setPaused writes it and isPaused() returns it. resizeBigLocalStream and
     * onPipModeChanged act only while it is true.
     */
    private var bigLocalEnabled = false

    private var animatorSet: AnimatorSet? = null
    /**
     * Adapter of the right recycler. It stays null until updateStreams first gets a non-empty
     * second list, and the uses below check for null or for rightRecyclerView first.
     */
    private var featuredAdapter: FastItemAdapter<FeaturedStreamItem>? = null
    /**
     * Created by updateThumbnails on the first thumbnails emission. Until then init hands the
     * recycler a null adapter, and the item-count reads fall back to 0.
     */
    private var thumbnailsAdapter: FastItemAdapter<StreamSubscriberItem>? = null

    private val longAnimationTime by lazy { rootView.context.resources.getInteger(android.R.integer.config_longAnimTime).toLong() }

    // Brings the streams layout back once the local stream no longer needs the big view.
    private val onClose: () -> Unit = {
        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.alpha = 1f
        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.streamView?.alpha = if (!isLocalVideoEnabled) 0.01f else 1f
        if (rootView.findViewById<VideoStreamView>(R.id.big_local_stream) != null) {
            // The elevation set for the shrink animation is removed before resetBigLocalStream
            // stops the big view and takes it out of the hierarchy.
            ViewCompat.setElevation(rootView.findViewById<VideoStreamView>(R.id.big_local_stream), 0f)
            resetBigLocalStream()
        }
        if (PrivatorCallActivity.getInstance()?.isPictureInPictureSupported() == false) rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).visibility =
            View.VISIBLE
        rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).post {
            // Posted, so visibility and featured offsets are recomputed on a later pass of the
            // main loop, after the visibility changes made in this lambda.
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

    /**
     * Attached to the big local stream by setupLocalPreview and to the small local stream by
     * fadeSmallPreviewIfNeeded; resetBigLocalStream and release detach it. Only the first-frame
     * and rendering-started callbacks do anything.
     */
    private val viewStatusObserver = object : OnViewStatusObserver {
        // Takes one of two paths. The shrink runs when it has not run yet, the activity is absent
        // or in the foreground, picture in picture is not supported, and the big local stream is
        // attached and rendering. The big view then gets rounded corners and elevation, animates,
        // and the method returns. In every other case the local preview is reported rendered and
        // onClose restores the normal layout.
        override fun onFirstFrameRendered() {
            // The fade-in happens before the released check, so it also runs after release.
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.fadeIn()
            if (isReleased()) return
            if (!isLocalStreamAnimated && !isLocalStreamAnimating) {
                val activity = PrivatorCallActivity.getInstance()
                // A missing activity instance counts as being in the foreground here.
                if (activity == null || activity.isInForeground()) {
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
                            // onRenderingStarted left the small preview at 0.01 alpha, so it is
                            // made opaque before the big view starts moving.
                            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).alpha = 1f
                            rootView.findViewById<VideoStreamView>(R.id.big_local_stream)
                                ?.setCornerRadius(rootView.context.dp2px(16f))
                            val elevatedStream = rootView.findViewById<VideoStreamView>(R.id.big_local_stream)
                            // Raised by 8 dp on API 21 and up; onClose puts the elevation back to
                            // 0.
                            if (elevatedStream != null && Build.VERSION.SDK_INT >= 21) {
                                ViewCompat.setElevation(elevatedStream, rootView.context.dp2px(8f).toFloat())
                            }
                            // On API 19 and lower, the big view is invalidated and laid out again
                            // by hand after the corner and elevation changes.
                            if (Build.VERSION.SDK_INT <= 19) {
                                rootView.findViewById<VideoStreamView>(R.id.big_local_stream)?.invalidate()
                                rootView.findViewById<VideoStreamView>(R.id.big_local_stream)?.requestLayout()
                            }
                            callbacks?.onLocalPreviewRendered()
                            animation.start(animationDuration) {}
                            // Marks the shrink as running. The next
                            // setLocalStreamHighlighted(false), from onClose, records it as done.
                            setLocalStreamHighlighted(true)
                            updateControls()
                            return
                        }
                    }
                }
            }
            callbacks?.onLocalPreviewRendered()
            showLocalStreamOverlays()
            onClose()
        }

        // Keeps the small preview and its stream view VISIBLE but at 0.01 alpha until the first
        // frame. onFirstFrameRendered or onClose then raises them to 1.
        override fun onRenderingStarted() {
            if (isReleased()) return
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.alpha = 0.01f
            if (PrivatorCallActivity.getInstance()?.isPictureInPictureSupported() == false) {
                rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.visibility = View.VISIBLE
            }
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.streamView?.alpha = 0.01f
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.streamView?.visibility = View.VISIBLE
        }

        override fun onFrameCaptured(bitmap: Bitmap?) = Unit

        override fun onRenderingPaused() = Unit

        override fun onRenderingStopped() = Unit

        override fun onViewSizeChanged(width: Int, height: Int, rotationDegree: Int) = Unit
    }

    /**
     * Handed to the full screen preview by showFullScreenStream. onShown stops everything under
     * the preview, and onHidden undoes it step by step.
     */
    private val fullScreenPreviewListener = object : FullScreenUserStreamPreview.DisplayListener {
        override fun onHidden() {
            // The flag is cleared first, since isLocalStreamMaximized and the later visibility
            // updates read hasBigPreview.
            setFullScreenPreviewShown(false)
            setTopAnchorVisible(isTopAnchorVisible)
            // onShown set layoutMode to EMPTY, so the view model computes it again before offsets
            // are recalculated.
            viewModel.determineLayoutMode()
            callbacks?.onFullScreenPreviewDismissed()
            rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).visibility = View.VISIBLE
            rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).visibility = View.VISIBLE
            if (!isLocalStreamMaximized()) showLocalStreamOverlays()
            publisher.stream
            // Both featured adapters rebind in full after the Stop payloads that pauseStreams
            // sent.
            leftAdapter.notifyDataSetChanged()
            featuredAdapter?.notifyDataSetChanged()
            // The thumbnails skip a plain rebind of the same item, so the adapter is set again: its
            // holders are recycled and bound in full.
            thumbnailsAdapter?.let { rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).adapter = it }
        }

        override fun onShown() {
            // hasBigPreview is set first. pauseStreams then sends Stop to every item of the three
            // adapters, so nothing under the preview keeps rendering.
            setFullScreenPreviewShown(true)
            pauseStreams()
            rootView.findViewById<PrivatorAvatarImageView>(R.id.image).visibility = View.GONE
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).visibility = View.GONE
            // Taps on the preview are reported the same way as taps on a featured stream.
            rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).setOnClickListener {
                callbacks?.onStreamClicked()
            }
            rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).visibility = View.GONE
            rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).visibility = View.GONE
            // With EMPTY, isFeaturedPosition returns false for every slot, so no item gets the
            // info widget offset while the preview is up.
            viewModel.layoutMode = ScreenSize.EMPTY
            callbacks?.onFullScreenPreviewShown()
        }
    }

    /**
     * Set on every featured holder by bindEventHook. When a holder's overlay shows or hides, the
     * top anchor is moved again to its current visibility.
     */
    private val featuredItemListener = object : FeaturedStreamItem.FeaturedStreamListener {
        override fun onHidden() {
            setTopAnchorVisible(isTopAnchorVisible)
        }

        override fun onShown() {
            setTopAnchorVisible(isTopAnchorVisible)
        }
    }

    /**
     * Casts each holder to FeaturedStreamViewHolder, so it fits only adapters of
     * FeaturedStreamItem. onBindMany exposes the item wrapper as the hooked view.
     */
    private val bindEventHook = object : EventHook<FeaturedStreamItem> {
        override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
            (viewHolder as FeaturedStreamItem.FeaturedStreamViewHolder).setListener(featuredItemListener)
            return viewHolder.itemView
        }

        override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View>? =
            listOf((viewHolder as FeaturedStreamItem.FeaturedStreamViewHolder).itemWrapper)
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

    /**
     * Shared by every featured adapter, since createFeaturedAdapter passes this same object. It
     * handles taps on the item wrapper and on the full screen button that onBindMany exposes.
     */
    private val clickEventHook = object : ClickEventHook<FeaturedStreamItem>() {
        // Because the hook is shared, the lifecycle binding below is made once for all featured
        // adapters together.
        private var isLifecycleBound = false

        // Clears the running animations of the featured streams when the activity gets paused.
        private fun bindLifecycle(view: View) {
            // Binds only when the clicked view's context is an AppCompatActivity. For any other
            // context the flag stays false, and the next click tries again.
            if (!isLifecycleBound && view.context is AppCompatActivity) {
                isLifecycleBound = true
                val activity = view.context as? AppCompatActivity
                if (activity != null) {
                    LifecyleBinder.bind(activity, object : LifecycleEvents {
                        // On pause, the left recycler's local-stream items get a Reset, and the
                        // widget that triggered the binding stops animating.
                        override fun pause() {
                            val featuredStreamsView = rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)
                            if (featuredStreamsView != null) resetFeaturedStreams(featuredStreamsView)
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

        // Holders of another type get no click targets.
        override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View> {
            return if (viewHolder is FeaturedStreamItem.FeaturedStreamViewHolder) listOf(viewHolder.itemWrapper, viewHolder.getFullscreenActionButton())
            else ArrayList()
        }

        override fun onClick(
            v: View,
            position: Int,
            fastAdapter: FastAdapter<FeaturedStreamItem>,
            item: FeaturedStreamItem,
        ) {
            // A tap on the full screen button and a tap on the item are told apart by the clicked
            // view's type.
            var view: View = v
            if (v is MaterialButton) {
                val parent = v.parent as? View
                // The button acts only while its parent is fully opaque. At any lower alpha, for
                // instance halfway through a fade, the tap is treated as a tap on the item two
                // parents up.
                if (parent != null && parent.alpha == 1f) {
                    val layout = v.parent?.parent as? FadableConstraintLayout
                    val streamView = layout?.findViewById<VideoStreamView>(R.id.stream_view)
                    if (layout != null) {
                        val textureView = layout.findViewById<TextureView>(R.id.video)
                        if (textureView != null) {
                            layout.fadeOut({
                                // The fade-out completion opens the full screen preview of this
                                // item's stream. The snapshot is taken here, but
                                // showFullScreenPreview passes neither it nor a zoom state on.
                                showFullScreenPreview(item.userStream, ViewAnimator.animate(textureView).snapshot(), streamView!!)
                            })
                        }
                    }
                    return
                }
                view = v.parent?.parent as? View ?: return
            }

            // An item whose top is 0 sits at the top edge of its recycler. For such an item, the
            // top anchor is first made as tall as the item's user info widget.
            val isOnTop = view.top == 0
            val widget = (view as? ViewGroup)?.findViewById<PrivatorCallUserInfoWidget>(R.id.user_info) ?: return
            if (isOnTop) {
                val topAnchor = rootView.findViewById<HideableTopAnchor>(R.id.top_anchor)
                if (topAnchor.height != widget.height) setTopAnchorHeight(widget.height)
            }
            callbacks?.onStreamClicked()
            val streamView = (view as? ViewGroup)?.findViewById<VideoStreamView>(R.id.stream_view)
            // An item whose stream has video but whose stream view is not visible gets no toggle;
            // onStreamClicked has already been reported.
            if (streamView != null && streamView.visibility != View.VISIBLE && item.userStream.stream.hasVideo) return

            bindLifecycle(widget)
            widget.clearAnimation()
            rootView.findViewById<HideableTopAnchor>(R.id.top_anchor)?.clearAnimation()

            // On television the actions are toggled by focus instead of fading, and the full
            // screen button takes focus.
            if (PrivatorCallActivity.getInstance()?.isTelevision() == true) {
                widget.toggleFocusedActions(item) { setTopAnchorVisible(isTopAnchorVisible) }
                widget.fullscreenActionButton?.isFocusable = true
                widget.fullscreenActionButton?.requestFocus()
                return
            }

            // show is true whenever the widget is not fully opaque, so alpha 0.4 in the middle of
            // a fade counts as hidden and the tap shows it.
            val show = widget.alpha != 1f
            widget.toggleVisibility(show) { visible ->
                if (widget.alpha == 0f && isOnTop) setTopAnchorVisible(false)
                if (visible) {
                    // When picture in picture is supported, a widget that has just become visible
                    // is hidden again.
                    if (PrivatorCallActivity.getInstance()?.isPictureInPictureSupported() == true) widget.toggleVisibility(false)
                }
            }
            // Read right after the toggle starts. A top widget still at alpha 0 is about to be
            // shown, so the anchor is shown with it.
            if (widget.alpha == 0f && isOnTop) setTopAnchorVisible(true)
        }
    }

    /**
     * Registered on every featured adapter. Inserts, moves, removals and full changes each post
     * one refresh of thumbnails visibility, featured offsets and top anchor.
     */
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        private fun refresh() {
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

        // Range changes are ignored. The refresh itself sends payload changes through
        // updateInfoWidgetOffsets, and handling them here would post refresh after refresh.
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = Unit
    }

    /**
     * Kotlin runs property initializers in declaration order, so the hooks and data observer
     * declared above already exist when this adapter registers them. Declared above them, it would
     * receive null references.
     */
    private val leftAdapter = createFeaturedAdapter()

    /**
     * Main-looper handler used for the delayed full screen refresh. setHandler can replace it, and
     * release removes every pending callback and message on the current one.
     */
    private var handler = WeakHandler(Looper.getMainLooper())

    /**
     * Wraps the publisher's stream with its capturer type. updateLocalParticipant points it at a
     * new publisher's stream, and the stream-action helpers find local items by comparing them
     * with this object.
     */
    private var localStream = ParticipantStream(publisher.stream, capturerType = getCapturerType(publisher.capturer))

    /**
     * Resolved on first use and then cached, so it keeps the texture view that existed at that
     * moment; handlePointerEvent draws local pointers on it.
     */
    private val smallLocalTextureView by lazy {
        rootView.findViewById<VideoStreamView>(R.id.small_local_stream).findViewById<TextureView>(R.id.video)
    }

    /**
     * Added to the ongoing call's participants in init and removed in release.
     */
    private var participantObserver: OnCallParticipantObserver = object : OnCallParticipantObserver {
        override fun onCallParticipantStatusChanged(participant: CallParticipant) {
            setTopAnchorVisible(isTopAnchorVisible)
        }

        override fun onCallParticipantUpgradedCallType(participant: CallParticipant, callType: CallType) {
            // The subscriber is matched by the participant's user alias, and its items get a
            // Refresh payload.
            val subscriber = room.subscribers.firstOrNull { it.stream.roomUser?.userAlias == participant.user.userAlias }
            if (subscriber != null) refreshSubscriber(subscriber, false)
            setTopAnchorVisible(isTopAnchorVisible)
        }
    }

    init {
        // Set first, since the local preview started next can report its first frame and start the
        // shrink with this duration.
        animationDuration = rootView.context.resources.getInteger(android.R.integer.config_longAnimTime).toLong()
        setupLocalPreview()
        // The anchor starts at computePreviewTopOffset: 16 dp plus the status bar, plus the call
        // info widget height while recording.
        rootView.findViewById<HideableTopAnchor>(R.id.top_anchor).layoutParams.height = getTopAnchorHeight()
        rootView.findViewById<HideableTopAnchor>(R.id.top_anchor).requestLayout()

        val layoutManager = LinearLayoutManager(rootView.context)
        layoutManager.orientation = RecyclerView.HORIZONTAL
        // Reverse layout puts position 0 at the end side, which is the right in a left-to-right
        // layout. The padding helpers pick the first or last visible item for each corner on that
        // basis.
        layoutManager.reverseLayout = true
        val thumbnails = rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)
        thumbnails.addItemDecoration(SpaceItemDecoration(8f))
        thumbnails.layoutManager = layoutManager
        thumbnails.adapter = thumbnailsAdapter
        // With no item animator, payload rebinds such as Muted or Refresh apply without change
        // animations.
        thumbnails.itemAnimator = null
        // Touches on the thumbnails are forwarded, in screen coordinates, to the featured streams view
        thumbnails.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                // While a finger is down, the coordinator layout is asked not to intercept, so the
                // bottom sheet does not take a drag on the thumbnails. ACTION_UP lifts the
                // request.
                MotionEvent.ACTION_DOWN -> rootView.findViewById<PrivatorBottomSheetLayout>(R.id.coordinator_layout)
                    .requestDisallowInterceptTouchEvent(true)
                MotionEvent.ACTION_UP -> rootView.findViewById<PrivatorBottomSheetLayout>(R.id.coordinator_layout)
                    .requestDisallowInterceptTouchEvent(false)
            }
            // The event is shifted in place from local to screen coordinates before the featured
            // view gets it, for example by (0, 1600) for a strip 1600 px from the top. Returning
            // false leaves the event to the thumbnails too.
            event.offsetLocation(event.rawX - event.x, event.rawY - event.y)
            rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.dispatchTouchEvent(event)
            false
        }
        // Hidden until thumbnails arrive; updateThumbnails and updateThumbnailsVisibility show it.
        thumbnails.visibility = View.GONE
        thumbnails.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Visibility is recomputed once scrolling settles.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) updateThumbnailsVisibility()
            }
        })
        rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView.adapter = leftAdapter

        val layoutParams = thumbnails.layoutParams as CoordinatorLayout.LayoutParams
        layoutParams.anchorId = rootView.findViewById<Space>(R.id.bottom_anchor).id
        layoutParams.anchorGravity = Gravity.TOP
        layoutParams.gravity = Gravity.TOP
        // For example 1080 / 4 = 270 px. getThumbnailSize returns the same value, and the corner
        // padding uses it.
        layoutParams.height = rootView.context.getMinDecorViewDimension() / FEATURED_HEIGHT_DIVISOR.toInt()
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        thumbnails.layoutParams = layoutParams

        CallClient.getInstance().ongoingCall?.participants?.addObserver(participantObserver)
        // In an audio-only call, the local video is marked off and the small preview is hidden
        // from the start.
        if (CallClient.getInstance().ongoingCall?.options?.callType == CallType.AUDIO_ONLY) {
            disableLocalVideo()
            hideSmallLocalPreview()
        }

        // The pair holds the left (first) and right (second) featured lists. Each accepted
        // emission updates visibility, the avatar, the local stream's capturer type and both
        // featured recyclers.
        viewModel.gridStreamsLiveData.observe(rootView.context as LifecycleOwner, Observer { streams ->
            if (!hasReceivedStreams) hasReceivedStreams = streams.first.isNotEmpty() || streams.second.isNotEmpty()
            if (!hasReceivedStreams) return@Observer
            streams ?: return@Observer
            updateStreamsVisibility()
            val wasLocalStreamFeatured = isLocalStreamFeatured()
            updateLocalStreamFeatured()
            if (!isLocalStreamFeatured() && wasLocalStreamFeatured && !isLocalStreamMaximized()) {
                viewModel.addMyUserStream(localStream)
            }
            // More than one left stream hides the avatar image, and any left stream shows the
            // featured view.
            if (streams.first.size > 1) rootView.findViewById<PrivatorAvatarImageView>(R.id.image).visibility = View.GONE
            if (streams.first.size > 0) rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).visibility = View.VISIBLE
            // The local stream is looked up in the left list and then in the right one, and gets
            // the current capturer type before binding.
            val local = streams.first.firstOrNull { it.isMyUserStream() } ?: streams.second.firstOrNull { it.isMyUserStream() }
            local?.capturerType = getCapturerType(publisher.capturer)
            updateFeaturedStreams(streams)
            (PrivatorSDK.getInstance() as PrivatorSDK).logger?.debug(TAG, "StreamsViewController | updated viewmodel featuredStreams")
        })

        // Thumbnail emissions also set the latch. When the local stream is featured, they hide the
        // small preview before the thumbnails are rebuilt.
        viewModel.thumbnailStreamsLiveData.observe(rootView.context as LifecycleOwner, Observer { thumbnailStreams ->
            if (!hasReceivedStreams) hasReceivedStreams = thumbnailStreams.isNotEmpty()
            if (!hasReceivedStreams) return@Observer
            if (thumbnailStreams != null) {
                updateLocalStreamFeatured()
                updateStreamsVisibility()
                updateThumbnails(thumbnailStreams)
                (PrivatorSDK.getInstance() as PrivatorSDK).logger?.debug(TAG, "StreamsViewController | updated viewmodel thumbnailsStreams")
            }
        })

        // Registered before the first orientation pass; release removes it.
        publisher.addPublisherObserver(this)
        onConfigurationChanged(rootView.context.resources.configuration)

        // Needs an ongoing call here. Pointer events are drawn by handlePointerEvent and, once the
        // pointer goes idle, cleared by routePointerEvent; release stops the listener.
        TorriVik.startListeningToPointerEvents(CallClient.getInstance().ongoingCall!!, object : PointerEventListener {
            override fun onPointerEvent(call: Call, pointerEvent: PointerEvent) = showTorriVik(pointerEvent)

            override fun onPointerIdle(call: Call, lastPointerEvent: PointerEvent) = hideTorriVik(lastPointerEvent)
        })
    }




























    /**
     * Binds the small preview avatar to the local participant's details, as set by
     * updateLocalParticipant.
     */
    private fun setupLocalUserImage() {
        val participant = getCurrentParticipant()
        rootView.findViewById<PrivatorAvatarImageView>(R.id.small_local_user_image)
            .bindImage(participant.userDetails)
    }

    /**
     * Makes the small preview float, once. It needs the small stream view and the coordinator
     * layout, and returns when the preview already floats. The small stream view's tag must be a
     * Pair of two views, which are passed to makeFloating, and the preview starts in the
     * bottom-right corner.
     */
    private fun setupFloatingPreview() {
        if (rootView.findViewById<VideoStreamView>(R.id.small_local_stream) == null || rootView.findViewById<PrivatorBottomSheetLayout>(R.id.coordinator_layout) == null) return

        if (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview) == null) return

        if (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).isFloating()) return

        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).setHasDoubleTapListener(
            true
        )

        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).makeFloating(
            rootView.findViewById(R.id.coordinator_layout),
            (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).findViewById<VideoStreamView>(
                R.id.small_local_stream
            ).tag as Pair<View, View>).first,
            (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).findViewById<VideoStreamView>(
                R.id.small_local_stream
            ).tag as Pair<View, View>).second,
            CORNER.BOTTOM_RIGHT,
            object :
                com.privator.sdk_design.extensions.FloatingViewCornerSnappedListener {
                // Ignored while the preview is not visible. Snapping to a bottom corner pads the
                // thumbnails away from it unless hasActiveCall is set, and a top corner clears the
                // padding. The thumbnails next to the corner are then rebound on a later pass.
                override fun onSnap(corner: CORNER) {
                    if (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).visibility != View.VISIBLE) return
                    setTopAnchorVisible(isPreviewShown())
                    when (corner) {
                        CORNER.BOTTOM_RIGHT -> if (!isShowingLeftCorner) alignPreviewBottomRight()
                        CORNER.BOTTOM_LEFT -> if (!isShowingLeftCorner) alignPreviewBottomLeft()
                        CORNER.TOP_LEFT -> resetCorner()
                        CORNER.TOP_RIGHT -> resetCorner()
                    }
                    rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)
                        .post { updateThumbnails();adjustSmallPreviewCorner() }
                }

                // Leaving a corner clears the padding before the thumbnails are rebound.
                override fun onUnHooked(fromCorner: CORNER) {
                    resetCorner()
                    rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)
                        .post { updateThumbnails() }
                }
            },
            View.OnClickListener { setSwitching() },
            object : OnDoubleClickListener {
                // A double tap opens the local stream in the full screen preview.
                override fun onDoubleClick() {
                    updateSmallPreviewStream()
                }
            }
        )
    }

    /**
     * Runs when the publisher connects. It vibrates once and shows the call info widget, whose
     * dismissal re-applies the top anchor and featured offsets. It then stops the connect sound
     * and, unless the layout has already finished, lays out the local preview while the big local
     * view is still in the hierarchy.
     */
    private fun setupCallInfoWidget() {
        if (isAudioOnly) return

        PrivatorCallActivity.getInstance()?.playSingleVibration()

        rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget).show(
            rootView.context as Activity,
            room
        ) {
            setTopAnchorVisible(rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget).isShowing)
            bindFeaturedAdapters()
        }

        PrivatorCallActivity.getInstance()?.let { activity ->
            activity.stopConnectCallSound(false) { activity.finish() }
        }

        if (isFullScreenActive) return

        if (rootView.findViewById<VideoStreamView>(R.id.big_local_stream) != null) layoutLocalPreview()
    }

    /**
     * Acts only after the first layout (isFullScreenActive) and while the room is not disposing.
     * hasActiveCall is cleared first, because layoutLocalPreview returns at once while it is set.
     */
    private fun resumeStreams() {
        if (isFullScreenActive && room.roomState !in listOf(
                RoomState.DISPOSING,
                RoomState.DISPOSED
            )
        ) {
            hasActiveCall = false
            layoutLocalPreview()
            updateThumbnails()
            adjustSmallPreviewCorner()
        }
    }

    /**
     * Removes the big view from its parent. After that, every rootView.findViewById for it returns
     * null, so the null checks around the big local stream fail from then on.
     */
    private fun detachBigLocalStream() {
        (rootView.findViewById<VideoStreamView>(R.id.big_local_stream)
            ?.parent as? ViewGroup)?.removeView(rootView.findViewById<VideoStreamView>(R.id.big_local_stream))
    }

    /**
     * Clears the subtitle before showing the widget again. The dismissal callback re-applies the
     * anchor from the widget's showing state.
     */
    private fun resetCallInfo() {
        rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget).subtitle = ""
        rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget).show(
            rootView.context as Activity,
            room
        ) {
            setTopAnchorVisible(rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget).isShowing)
        }
    }

    private fun clearThumbnailsPadding() {
        rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)
            ?.setPadding(0, 0, 0, 0)
    }

    /**
     * Checks in order and stops at the first answer. A missing activity counts as finishing and as
     * in picture in picture, so both give false. After the state checks, the call type decides:
     * AUDIO_VIDEO gives true, AUDIO_UPGRADABLE gives true once the local participant has upgraded,
     * and any other type, such as AUDIO_ONLY, gives false.
     */
    private fun isBigPreviewAllowed(): Boolean {
        if (PrivatorCallActivity.getInstance()?.isFinishing != false) return false

        if (PrivatorCallActivity.getInstance()?.isPipActive() != false) return false

        if (isAnimating) return false

        if (hasActiveCall) return false

        if (CallClient.instance.sessionUser?.canVideo != true) return false

        if (isSmallLocalPreviewMuted) return false

        if (CallClient.instance.ongoingCall?.options?.callType == CallType.AUDIO_VIDEO) return true

        if (CallClient.instance.ongoingCall?.options?.callType != CallType.AUDIO_UPGRADABLE) return false

        if (CallClient.instance.ongoingCall?.participants?.allParticipants?.find { it.user.userAlias == publisher.user.userAlias }?.hasUpgraded == true) return true

        return false
    }

    private fun shouldScrollFeatured(): Boolean {
        val scrollLeft =
            scrollToFirstVisibleStream(leftAdapter, rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView)
        if (scrollLeft) return true

        val scrollRight =
            scrollToFirstVisibleStream(
                featuredAdapter,
                if (featuredAdapter != null) rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).rightRecyclerView else null
            )

        if (scrollRight) return true

        return false
    }

    /**
     * Returns early while hasActiveCall or the full screen preview is set. Otherwise it makes the
     * preview float, binds its avatar and rounds the stream view, and while the big preview is
     * allowed it only fades the small preview in. Without the big preview, the big view is
     * detached and the preview container is shown outside picture in picture with its stream view
     * GONE. The thumbnails are then padded for the corner, and isFullScreenActive marks the layout
     * as done.
     */
    private fun layoutLocalPreview() {
        if (hasActiveCall) return

        if (hasBigPreview) return

        setupFloatingPreview()

        setupLocalUserImage()

        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.streamView?.setCornerRadius(
            rootView.context.dp2px(16f)
        )

        if (isBigPreviewAllowed()) {
            fadeSmallPreviewIfNeeded()
            // Returns before isFullScreenActive is set, so a later call can still take the
            // detached path.
            return
        }

        detachBigLocalStream()

        if (PrivatorCallActivity.getInstance()?.isPipActive() == false)
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.visibility =
                View.VISIBLE

        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)
            .findViewById<VideoStreamView>(R.id.small_local_stream)
            ?.visibility = View.GONE

        adjustSmallPreviewCorner()

        isFullScreenActive = true
    }

    /**
     * Recomputes offsets for the left recycler and, when the featured view has one, for the right.
     */
    private fun bindFeaturedAdapters() {
        updateInfoWidgetOffsets(rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView, leftAdapter)
        if (!rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).hasRightRecyclerView) return
        updateInfoWidgetOffsets(rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).rightRecyclerView!!, featuredAdapter)
    }

    /**
     * The local participant's details are looked up by the SDK client's alias, which must be set.
     */
    private fun updateLocalParticipant() {
        localStream.stream = publisher.stream
        localStream.userDetails = (
            viewModel.getUserDetails(
                PrivatorSDKClient.getInstance().myAlias!!
            )
        )
    }

    /**
     * Rebinds the items next to the small preview. A single item is rebound by itself. With more
     * items, a bottom corner rebinds the last two and a top corner the first two. For example,
     * with 5 items and a bottom corner, positions 3 and 4 are rebound, and if 3 or 4 is the last
     * visible position the list scrolls to 4. With a top corner, positions 0 and 1 are rebound,
     * and a first visible position of 0 or 1 scrolls to 0.
     */
    private fun updateThumbnails() {
        when (thumbnailsAdapter?.itemCount ?: 0) {
            0 -> Unit
            1 -> thumbnailsAdapter?.notifyItemChanged(0)
            else -> {
                when (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).getCurrentCorner()) {
                    CORNER.BOTTOM_RIGHT, CORNER.BOTTOM_LEFT -> {
                        thumbnailsAdapter?.notifyItemRangeChanged(
                            (thumbnailsAdapter?.itemCount ?: 2) - 2,
                            2
                        )
                        val layoutManager =
                            rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)?.layoutManager as? LinearLayoutManager
                        val lastVisibleItem = layoutManager?.findLastVisibleItemPosition()

                        val keepAtEnd =
                            lastVisibleItem == thumbnailsAdapter!!.itemCount - 2 ||
                                    lastVisibleItem == thumbnailsAdapter!!.itemCount - 1

                        if (keepAtEnd)
                            rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)
                                ?.scrollToPosition(thumbnailsAdapter?.itemCount!! - 1)
                    }
                    CORNER.TOP_RIGHT, CORNER.TOP_LEFT -> {
                        thumbnailsAdapter?.notifyItemRangeChanged(0, 2)
                        val layoutManager =
                            rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)?.layoutManager as? LinearLayoutManager
                        val firstVisibleItem = layoutManager?.findFirstVisibleItemPosition()

                        val keepAtStart =
                            firstVisibleItem == 1 ||
                                    firstVisibleItem == 0

                        if (keepAtStart)
                            rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)
                                ?.scrollToPosition(0)
                    }
                    else -> Unit
                }
            }
        }
    }







    // While the device is near the proximity sensor during a pending call, the activity is switched over.
    private fun handleProximityChange(proximityState: Boolean) {
        // Records the sensor state first, since routeRecognizedPreview and isBigPreviewAllowed
        // read it. Near during a pending call outside full screen starts the connect sound; the
        // next reading that skips that branch stops it once and clears the pending mark.
        isSmallLocalPreviewMuted = proximityState
        if (isSmallLocalPreviewMuted && hasPendingCall && !isInFullScreen) {
            hasPendingUpdate = true
            PrivatorCallActivity.getInstance()?.playConnectCallSound()
        } else if (hasPendingUpdate) {
            PrivatorCallActivity.getInstance()?.stopConnectCallSound(false)
            hasPendingUpdate = false
        }
    }



    // Moves the thumbnails away from the small local preview when it sits in a bottom corner.
    private fun adjustSmallPreviewCorner() {
        // A visible preview in a bottom corner pads the thumbnails; a top corner or a hidden
        // preview clears the padding.
        val corner = rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).currentCorner
        if (corner != CORNER.TOP_RIGHT && corner != CORNER.TOP_LEFT && rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.visibility == View.VISIBLE) when (corner) {
            CORNER.BOTTOM_LEFT -> alignThumbnailsLeft()
            CORNER.BOTTOM_RIGHT -> alignThumbnailsRight()
            else -> return
        } else clearThumbnailsPadding()
    }

    /**
     * Runs on the UI thread. The current grid value is submitted again, then all three adapters
     * rebind every item.
     */
    fun refreshAllAdapters() {
        runOnUiThread {
            viewModel.gridStreamsLiveData.value?.let { updateStreams(it) }
            thumbnailsAdapter?.notifyDataSetChanged()
            leftAdapter.notifyDataSetChanged()
            featuredAdapter?.notifyDataSetChanged()
        }
    }


    /**
     * Fades the small preview in unless the proximity sensor reports near.
     */
    fun updatePreviewIfVisible() {
        if (routeRecognizedPreview()) fadeSmallPreviewIfNeeded()
    }

    /**
     * Skips while a call is pending or active, in full screen, or under the full screen preview.
     * The small stream view is set to fill and mirrored for the front camera. The status observer
     * is removed before it is added, so it stays attached once.
     */
    fun fadeSmallPreviewIfNeeded() {
        if (hasActiveCall || isInFullScreen || hasPendingCall || hasBigPreview) return
        val previewView = rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview) ?: return
        previewView.findViewById<VideoStreamView>(R.id.small_local_stream)?.apply {
            setScaleType(ScaleType.FILL)
            setMirror(isLocalMirrored())
            removeViewStatusObserver(viewStatusObserver)
            addViewStatusObserver(viewStatusObserver)

            // Nothing to do when the local stream is already fully shown.
            if (isRendering && previewView.visibility == View.VISIBLE && visibility == View.VISIBLE && alpha == 1.0f) return
            // Otherwise the preview's fadeOut gets a ShowPreviewAction built from the preview and
            // this controller, with 0L.
            previewView.fadeOut(ShowPreviewAction(previewView, this@StreamsViewController), 0L)
        }
    }


    fun resetFeaturedSelection() {
        // Unpins the local stream and the matching view model entry, then rebinds the left items
        // showing it.
        localStream.isPinned = false
        // The current participant is localStream. Only the matching entry in streams is
        // deselected.
        viewModel.allUserStreams.firstOrNull { it == getCurrentParticipant() }?.isPinned = false
        // Each left item holding localStream gets a Refresh from notifyStreamAction. Its
        // userStream is then set to localStream, and it gets a second Refresh.
        notifyStreamAction(
            rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView,
            StreamSubscriberItem.StreamEvent.Refresh()
        ) { index ->
            leftAdapter.getAdapterItem(index).userStream = localStream
            leftAdapter.notifyAdapterItemChanged(index, StreamSubscriberItem.StreamEvent.Refresh())
        }
    }

    /**
     * Opens the local participant in the full screen preview, starting from the small preview's
     * stream view and with no zoom state.
     */
    fun updateSmallPreviewStream() = showFullScreenStream(getCurrentParticipant(), null, rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).streamView)


    /**
     * A connected publisher shows the call info widget. isAnimating follows the connection state,
     * and while it is true isBigPreviewAllowed returns false.
     */
    open override fun onLocalPublisherConnected(publisher: Publisher, isConnected: Boolean) {
        if (isConnected) setupCallInfoWidget()
        if (hasPendingCall) {
            callbacks?.onPublisherRemoved(isConnected, publisher)
        }
        isAnimating = isConnected
    }

    /**
     * Only featured adapters hold publisher items. In each, the first item for this publisher gets
     * a Muted or Unmuted payload.
     */
    open override fun onLocalPublisherVideoMuted(publisher: Publisher, isMuted: Boolean) {
        setMutedInPublisherAdapter(leftAdapter, publisher, isMuted)
        setMutedInPublisherAdapter(featuredAdapter, publisher, isMuted)
    }

    /**
     * Forwarded to both featured adapters and to the thumbnails.
     */
    open override fun onLocalSubscriberVideoMuted(subscriber: Subscriber, isMuted: Boolean) {
        setSubscriberMuted(subscriber, isMuted)
    }

    /**
     * The sensor state is recorded before the preview check reads it.
     */
    open override fun onProximitySensorChanged(near: Boolean) {
        handleProximityChange(near)
        if (routeRecognizedPreview()) {
            fadeSmallPreviewIfNeeded()
        }
    }

    /**
     * Every featured adapter shares the same click hook, bind hook and data observer objects.
     */
    private fun createFeaturedAdapter() = FastItemAdapter<FeaturedStreamItem>().apply {
        withEventHooks(listOf(clickEventHook, bindEventHook))
        registerAdapterDataObserver(adapterDataObserver)
    }

    /**
     * Builds the thumbnails adapter; updateThumbnails is its only caller. The touch hook is
     * created lazily on first use.
     */
    private fun createLeftAdapter() = FastItemAdapter<StreamSubscriberItem>().apply {
        withEventHook(previewTouchHook)
    }


    private fun getCurrentParticipant() = localStream

    /**
     * For example, at density 2 with a 48 px status bar this gives 32 + 48 = 80 px. When the call
     * records, the call info widget height (say 120) is added, giving 200. setTopAnchorVisible
     * compares the anchor height with this value.
     */
    private fun computePreviewTopOffset(): Int {
        var topPadding = rootView.context.dp2px(16f) + (rootView.context as Activity).getStatusBarHeight()
        val currentCall = CallClient.getInstance().ongoingCall
        val options = currentCall?.options
        val streamItems: Int = if (currentCall != null && options != null && options.record) {
            rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget).height
        } else 0
        return topPadding + streamItems
    }

    /**
     * Reports hasActiveCall. The snap listener leaves the thumbnail padding alone while it is
     * true.
     */
    val isShowingLeftCorner: Boolean
        get() = hasActiveCall

    /**
     * Reports hasPendingCall.
     */
    val isActive: Boolean
        get() = hasPendingCall

    /**
     * Mirrored only with a front camera; no capturer means not mirrored.
     */
    private fun isLocalMirrored() = publisher.capturer?.isFrontCameraSelected() ?: false

    // True unless the call activity window covers the whole screen.
    private fun isWindowNotFullScreen(): Boolean {
        val privatorCall = PrivatorCallActivity.getInstance() ?: return true
        // A missing activity, or a decor view whose height or width differs from the screen size,
        // gives true, for example a 1800 px decor height on a 2340 px screen. resizeBigLocalStream
        // then skips the animation and calls onClose.
        if (privatorCall.window?.decorView?.height != rootView.context.getScreenSize().y) return true
        val privatorCall2 = PrivatorCallActivity.getInstance() ?: return true
        return privatorCall2.window?.decorView?.width != rootView.context.getScreenSize().x
    }

    fun isInFullScreen() = isInFullScreen

    /**
     * Reads and writes hasBigPreview directly, without showing or dismissing the preview.
     */
    var isFeaturedExpanded: Boolean
        get() = hasBigPreview
        set(value) {
            hasBigPreview = value
        }

    /**
     * Does nothing when the value is unchanged. Entering shows the call info widget, whose
     * dismissal refreshes the local items and pads the preview's user info below it. Entering also
     * updates the layout and schedules a clean-up after AUTO_HIDE_DELAY. Leaving restores
     * system-aware hints, resets every left item, shows the call info again and refreshes the
     * local items.
     */
    fun setInFullScreen(value: Boolean) {
        if (isInFullScreen == value) return
        isInFullScreen = value
        if (value) {
            showCallInfoWidget {
                rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget)?.post {
                    refreshFeaturedStreams()
                    rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview)?.findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info)?.setConsiderSystemAwareHints(false)
                    // The preview's user info is pushed down by the call info widget's height, for
                    // example 120 px of top padding.
                    rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview)?.findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info)?.setPadding(0, rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget).height, 0, 0)
                }
            }
            updateStreamLayout()
            // Runs on handler, so release cancels it, and the check below skips it if full screen
            // was left within the delay. It refreshes the local items, sets the left recycler's
            // visibility, shows the reconnecting state, dismisses the full screen preview and
            // slides the anchor up.
            handler.postDelayed({
                if (!isInFullScreen()) return@postDelayed
                refreshFeaturedStreams()
                updateFeaturedRecyclers()
                updateGroupVisibility(rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView)
                showReconnecting(true)
                updateFeaturedRecyclers()
                resetBigPreview()
                animateTopAnchor()
            }, AUTO_HIDE_DELAY)
        } else {
            rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview)?.findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info)?.setConsiderSystemAwareHints(true)
            refreshRecycler(rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView)
            resetCallInfo()
            updateFeaturedRecyclers()
        }
    }

    /**
     * Stores the value in inPipMode, the field that onPipModeChanged writes and that the isPaused
     * property returns.
     */
    fun setLocalAudioMuted(value: Boolean) {
        inPipMode = value
    }

    /**
     * Stores the value in isFullScreenActive. isLocalAudioMuted returns this field, and it gates
     * resumeStreams, setupCallInfoWidget and resizeBigLocalStream.
     */
    fun setPaused2(value: Boolean) {
        isFullScreenActive = value
    }

    /**
     * Sets isReleased first, so the view status callbacks return early. Each adapter step is
     * wrapped so a throw in one does not stop the rest. Observers are unregistered and items get
     * Stop. Then the pointer listener, the participant observer, handler messages and the
     * publisher observer are removed, the adapters are cleared, and the callbacks and animator are
     * dropped.
     */
    fun release() {
        isReleased = true
        try {
            leftAdapter.unregisterAdapterDataObserver(adapterDataObserver)
        } catch (e: Throwable) {
        }
        try {
            featuredAdapter?.unregisterAdapterDataObserver(adapterDataObserver)
        } catch (e: Throwable) {
        }
        try {
            resetStreamItems(leftAdapter as? FastItemAdapter<StreamSubscriberItem>)
        } catch (e: Throwable) {
        }
        try {
            resetStreamItems(featuredAdapter as? FastItemAdapter<StreamSubscriberItem>)
        } catch (e: Throwable) {
        }
        try {
            resetStreamItems(thumbnailsAdapter)
        } catch (e: Throwable) {
        }

        CallClient.getInstance().ongoingCall?.let { TorriVik.stopListeningToPointerEvents(it) }
        CallClient.getInstance().ongoingCall?.participants?.removeObserver(participantObserver)
        handler.removeCallbacksAndMessages(null)
        publisher.removePublisherObserver(this)
        try {
            leftAdapter.clear()
        } catch (e: Throwable) {
        }
        try {
            featuredAdapter?.clear()
        } catch (e: Throwable) {
        }
        try {
            thumbnailsAdapter?.clear()
        } catch (e: Throwable) {
        }

        // The small stream view's status observer is detached here.
        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).apply {
            findViewById<VideoStreamView>(R.id.small_local_stream)?.removeViewStatusObserver(viewStatusObserver)
        }
        callbacks = null
        animatorSet?.cancel()
        animatorSet = null
    }

    /**
     * A Kotlin Boolean property named isPaused gets the JVM getter isPaused(), which would clash
     * with the isPaused() function below, so the annotation renames the getter to getPaused. It
     * returns inPipMode, while the function returns bigLocalEnabled.
     */
    @get:JvmName("getPaused")
    val isPaused: Boolean
        get() = inPipMode

    /**
     * Returns isFullScreenActive, which setPaused2 and layoutLocalPreview write.
     */
    val isLocalAudioMuted: Boolean
        get() = isFullScreenActive










    /**
     * Fades the small preview out, with itself as the fading view. Every item of the three
     * adapters then gets FadeOut, and runCatching drops any exception from one adapter.
     */
    fun cleanupAdapters() {
        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.let {
            it.setFadingView(it)
            it.fadeOut()
        }

        runCatching { refreshItems(leftAdapter as FastItemAdapter<StreamSubscriberItem>) }
        runCatching { refreshItems(featuredAdapter as? FastItemAdapter<StreamSubscriberItem>) }
        runCatching { refreshItems(thumbnailsAdapter) }
    }

    private fun  applyFadeState(hideAllStreams: Boolean) {
        if (!isFullScreenActive) return
        if (hideAllStreams && !isCallActive()) return

        if (hideAllStreams && isAnimating) {
            hasPendingUpdate = true
            PrivatorCallActivity.getInstance()?.let { it.playConnectCallSound() }
        }

        val leftRecyclerView =
            rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView
        leftRecyclerView.run {
            updateFeaturedRecyclers()
            resetStreams(leftRecyclerView)

            resetBigPreview()

            if (hasPendingCall == hideAllStreams) return

            hasPendingCall = hideAllStreams
            if (hideAllStreams) {
                viewModel.resetAll()
                hideSmallPreview()
                showReconnecting(true)
            } else {
                if (hasPendingUpdate) {
                    hasPendingUpdate = false
                    PrivatorCallActivity.getInstance()?.let { it.stopConnectCallSound() }
                }
                callbacks?.onPublisherRemoved(false, publisher)
            }
        }
    }

    private fun refreshFadeState() {
        val hideAllStreams = viewModel.featuredStreams.none { !it.isMyUserStream() }
                && viewModel.thumbnailStreams.none { !it.isMyUserStream() }

        applyFadeState(hideAllStreams)
    }

    /**
     * Puts the small preview back against its parent with fill scaling. It then sends ShowAvatar
     * to the items showing the local stream: the featured recyclers when the local user is
     * featured, otherwise the thumbnails when the local user is there.
     */
    private fun updateStreamLayout() {
        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).run {
            this.constraintToParent()
            streamView.setScaleType(ScaleType.FILL)
        }

        // update the local user stream wherever it is shown, featured streams first
        val isPinned = viewModel.featuredStreams.any {  it.userDetails.userAlias == localStream.userDetails.userAlias }
        if (isPinned) {
            rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).apply {
                notifyUserStreamAction(leftRecyclerView, StreamSubscriberItem.StreamEvent.ShowAvatar(), localStream)
                // This return leaves updateStreamLayout itself, since apply is inline. Without a
                // right adapter, the big preview step below is skipped as well.
                if (featuredAdapter == null) return
                notifyUserStreamAction(rightRecyclerView!!, StreamSubscriberItem.StreamEvent.ShowAvatar(), localStream)
            }
        } else if (viewModel.thumbnailStreams.any {  it.userDetails.userAlias == localStream.userDetails.userAlias }) {
            rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).run {
                notifyUserStreamAction(this, StreamSubscriberItem.StreamEvent.ShowAvatar(), localStream)
            }
        }

        // update also the big preview unless it is open on another user's stream
        if (hasBigPreview && rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).userStream?.userDetails?.userAlias != localStream.userDetails.userAlias) return

        // Reached when the full screen preview is closed or shows the local user.
        rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).run { this.constraintToParent() }
    }

    /**
     * Only items holding localStream get the Reset.
     */
    private fun resetStreams(recyclerView: RecyclerView) {
        notifyStreamAction(recyclerView, StreamSubscriberItem.StreamEvent.Reset()) { }
    }

    /**
     * Hides every visible user info in both featured recyclers, then slides the anchor up if it is
     * at rest. For example, a 200 px anchor with 16 dp = 32 px moves to -100 + 32 = -68.
     */
    fun animateTopAnchor() {
        rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.leftRecyclerView?.let { resetUserInfoAnimations(it) }

        if (featuredAdapter != null) {
            rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.rightRecyclerView?.let { resetUserInfoAnimations(it) }
        }

        val anchorHeight = rootView.findViewById<HideableTopAnchor>(R.id.top_anchor)?.height?.toFloat() ?: 0f
        rootView.findViewById<HideableTopAnchor>(R.id.top_anchor).takeIf { it.translationY == 0f }?.animate()?.translationY(
            -(anchorHeight).div(2) + dp2px(
                rootView.context,
                16f
            )
        )?.setDuration(animationDuration)?.start()
    }

    /**
     * Clears a pointer once it goes idle, at the first place that shows the stream. For the local
     * stream that is the small preview, which gets its avatar and fill scaling back. Next comes
     * the full screen preview, then the featured or thumbnail items with a LocalPointer payload.
     */
    private fun routePointerEvent(lastPointerEvent: PointerEvent) {

        val participantStream = findStreamById(lastPointerEvent.streamId) ?: return
        val isLocalStream = participantStream.isMyUserStream()
        if (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).isShown && isLocalStream) {
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).apply {
                avatarView.visibility = View.VISIBLE
                streamView.setScaleType(ScaleType.FILL)
                hidePointer(lastPointerEvent)
            }
            return
        }

        if (hasBigPreview && rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).userStream == participantStream) {
            rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).hidePointer(lastPointerEvent)
            return
        }

        when {
            viewModel.featuredStreamIds.contains(participantStream.stream.streamId) -> {
                rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).apply {
                    notifyUserStreamAction(leftRecyclerView, StreamSubscriberItem.StreamEvent.LocalPointer(lastPointerEvent), participantStream)
                    // return@apply skips only the right recycler.
                    if (featuredAdapter == null) return@apply
                    notifyUserStreamAction(rightRecyclerView!!, StreamSubscriberItem.StreamEvent.LocalPointer(lastPointerEvent), participantStream)
                }
            }
            viewModel.thumbnailStreamIds.contains(participantStream.stream.streamId) -> {
                rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).run {
                    notifyUserStreamAction(this, StreamSubscriberItem.StreamEvent.LocalPointer(lastPointerEvent), participantStream)
                }
            }
        }
    }

    // leaves room for the small preview at the bottom left when the thumbnails are scrolled to the end
    private fun adjustThumbnailsLeftPadding() {
        // With 6 thumbnails, a last visible position of 4 or 5 and the preview at bottom left, the
        // left padding becomes getThumbnailSize (for example 270 px) and the list scrolls to 5. If
        // that padding is already in place, the method ends early.
        if (hasActiveCall) return
        val currentVisible = (rootView.findViewById<ThumbnailsRecyclerView>(
            R.id.thumbnails_streams_recycler_view
        )?.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition()

        if (currentVisible != (thumbnailsAdapter?.itemCount
                ?: 0) - 2 && currentVisible != (thumbnailsAdapter?.itemCount ?: 0) - 1
        ) return

        if (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).currentCorner != CORNER.BOTTOM_LEFT) return

        val pad = getThumbnailSize()
        if (rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).paddingLeft == pad) return

        rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)
            ?.setPadding(pad, 0, 0, 0)
        rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)
            ?.scrollToPosition((thumbnailsAdapter?.itemCount ?: 0) - 1)
    }

    // leaves room for the small preview at the bottom right when the thumbnails are scrolled to the start
    private fun adjustThumbnailsRightPadding() {
        if (hasActiveCall) return
        val currentVisible =
            (rootView.findViewById<ThumbnailsRecyclerView>(
                R.id.thumbnails_streams_recycler_view
            )?.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()
        // A first visible position of 0, or -1 when nothing is laid out, allows the right padding;
        // any other scroll position leaves it unchanged.
        if (currentVisible != 0 && currentVisible != -1) return

        if (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner != CORNER.BOTTOM_RIGHT) return

        val pad = getThumbnailSize()
        if (rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)?.paddingRight == pad) return

        rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)
            ?.setPadding(0, 0, pad, 0)
        rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)
            ?.scrollToPosition(0)
    }

    /**
     * Looks for the local stream's view in the left recycler first, then in the right one when the
     * featured view has it. Both layout managers are cast to FlexboxLayoutManager.
     */
    fun findVideoStreamView(): VideoStreamView? {
        val leftCandidate =
            findVideoStreamViewIn(leftAdapter, rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView.layoutManager as FlexboxLayoutManager)

        if (leftCandidate != null) return leftCandidate

        if (!rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).hasRightRecyclerView) return null

        return findVideoStreamViewIn(featuredAdapter, rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).rightRecyclerView?.layoutManager as FlexboxLayoutManager)
    }

    /**
     * A quarter of the smaller decor dimension, matching the thumbnails height set in init.
     */
    fun getThumbnailSize() =
        rootView.context.minDecorViewDimension / 4


    fun resetBigPreview() {
        rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).dismiss()
    }


    fun hideSmallPreview() {
        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).run {
            visibility = View.GONE
        }
    }

    /**
     * Returns bigLocalEnabled, not the value of the isPaused property.
     */
    fun isPaused() = bigLocalEnabled


    fun setPaused(paused: Boolean) {
        bigLocalEnabled = paused
    }


    /**
     * Writes hasActiveCall, which blocks local preview layout, the big preview and thumbnail
     * padding.
     */
    fun setThumbnailsFrozen(thumbnailsFrozen: Boolean) {
        this.hasActiveCall = thumbnailsFrozen
    }

    /**
     * Weak handler
     */



    fun getHandler() = handler




    /**
     * Clears any running animation, then animates translationY. Shown gives 0, and an anchor
     * exactly computePreviewTopOffset tall also stays at 0. Otherwise the anchor slides up,
     * leaving 16 dp plus the status bar in view, or 16 dp plus the call info widget while
     * recording. For example, height 200, 16 dp = 32 px and a 48 px status bar give -(200 - 32 -
     * 48) = -120.
     */
    fun setTopAnchorVisible(show: Boolean) {
        rootView.findViewById<HideableTopAnchor>(R.id.top_anchor).clearAnimation()
        rootView.findViewById<HideableTopAnchor>(R.id.top_anchor)?.animate()?.translationY(
            when {
                show -> 0f
                rootView.findViewById<HideableTopAnchor>(R.id.top_anchor).height == computePreviewTopOffset() -> {
                    0f
                }

                CallClient.getInstance().ongoingCall?.options?.record == true -> {
                    -((rootView.findViewById<HideableTopAnchor>(R.id.top_anchor).height.toFloat() - rootView.findViewById<PrivatorCallInfoWidget>(
                        R.id.call_info_widget
                    ).height) - rootView.context.dp2px(16f))
                }

                else -> {
                    -((rootView.findViewById<HideableTopAnchor>(R.id.top_anchor).height.toFloat() - rootView.context.dp2px(
                        16f
                    )) - (rootView.findViewById<HideableTopAnchor>(R.id.top_anchor).context as AppCompatActivity).getStatusBarHeight())
                }
            }
        )?.setDuration(animationDuration)?.start()
    }

    private fun isCallActive(): Boolean {
        return !hasBigPreview && room.roomState.let { it != RoomState.DISPOSING && it != RoomState.DISPOSED && it != RoomState.FAILED } && CallClient.getInstance().ongoingCall?.status.let { it != Call.Status.HANGING_UP && it != Call.Status.HUNG_UP && it != Call.Status.ENDED && it != Call.Status.FAILED }
    }

    private fun updateBigPreview() {
        if (hasBigPreview && (rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).userStream != null && !rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).userStream!!.isMyUserStream() && !viewModel.hasUserStream(
                rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).userStream?.stream!!
            ))
        ) {
            resetBigPreview()
        }
    }

    /**
     * Cancels the running resize and clears the big view's animation. It then acts only while the
     * big local view is enabled and the layout has not finished. In a window smaller than the
     * screen, onClose restores the layout right away. Otherwise the big view is sized and animated
     * toward a thumbnail-sized target near the bottom right, and onClose runs when that ends.
     */
    fun resizeBigLocalStream(bigLocalHeight: Int? = null) {
        animatorSet?.cancel()
        rootView.findViewById<VideoStreamView>(R.id.big_local_stream)?.clearAnimation()
        if (!bigLocalEnabled || isFullScreenActive) return
        // resizing local stream
        if (isWindowNotFullScreen()) onClose()
        else {
            // The cast requires the big view to sit in a RelativeLayout.
            val layoutParams = rootView.findViewById<VideoStreamView>(R.id.big_local_stream).layoutParams as RelativeLayout.LayoutParams
            val currentHeight = layoutParams.height
            val maxSize = bigLocalHeight ?: currentHeight
            // A requested height above the current one is absorbed as top margin: current 1600 and
            // requested 1800 give overflow 200, height 1600 and topMargin 200. A smaller request,
            // say 1400, gives overflow 0, height 1400 and no margin. A null request keeps the
            // current height.
            val overflow = (maxSize - currentHeight).takeIf { it > 0 } ?: 0
            layoutParams.height = maxSize - overflow
            layoutParams.topMargin = overflow

            rootView.findViewById<VideoStreamView>(R.id.big_local_stream).invalidate()
            rootView.findViewById<VideoStreamView>(R.id.big_local_stream).requestLayout()
            val thumbSize = getThumbnailSize().toFloat()
            val hasNavigationBar = rootView.findViewById<VideoStreamView>(R.id.big_local_stream).bottom == rootView.context.getScreenSize().y
            // Target top: the big view's bottom minus the bottom anchor and one thumbnail, minus
            // the navigation bar and 24 dp more when the view reaches the screen bottom.
            val yAnchor = rootView.findViewById<VideoStreamView>(R.id.big_local_stream).bottom - rootView.findViewById<Space>(R.id.bottom_anchor).height - getThumbnailSize() - if (hasNavigationBar) ((rootView.context as AppCompatActivity).getNavigationBarHeight() + rootView.context.dp2px(24f)) else 0
            // Target left: screen width minus a thumbnail and 16 dp, for example 1080 - 270 - 32 =
            // 778 px.
            val xAnchor =
                rootView.context.getScreenSize().x - thumbSize - rootView.context.dp2px(16f)
            val yPadding = rootView.context.dp2px(16f).toFloat()
            animatorSet = rootView.findViewById<VideoStreamView>(R.id.big_local_stream)?.resizeAndMove(
                thumbSize,
                yAnchor,
                xAnchor,
                yPadding, timeout
            ) { onClose() }
        }
    }

    /**
     * Refresh goes only to items holding the local stream, in the left recycler and in the right
     * one when present.
     */
    private fun updateFeaturedRecyclers() {
        // update views
        notifyStreamAction(rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView, StreamEvent.Refresh())

        if (rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).hasRightRecyclerView)
            notifyStreamAction(rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).rightRecyclerView!!, StreamEvent.Refresh())
    }

    /**
     * Pins the local stream and the matching view model entry. Each left item showing it then gets
     * the local stream object and a second Refresh.
     */
    fun highlightSelected() {
        // highlight currently selected stream in featured stream
        localStream.isPinned = true
        viewModel.allUserStreams.firstOrNull { it == getCurrentParticipant() }?.isPinned = true
        notifyStreamAction(rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView, StreamEvent.Refresh()) { index ->
            leftAdapter.getAdapterItem(index).userStream = localStream
            leftAdapter.notifyAdapterItemChanged(index, StreamEvent.Refresh())
        }
    }

    /**
     * An empty list clears the adapter on a later pass. Otherwise the current and new subscriber
     * lists are compared. Equal lists leave the items untouched even if other stream details
     * changed, and different lists are diffed into the adapter.
     */
    private fun updateAdapter(newList: List<ParticipantStream>, adapter: FastItemAdapter<StreamSubscriberItem>) {
        // clear all
        if (newList.isEmpty()) rootView.post(ClearAdapterRunnableAlt(adapter))
        else {
            // update partially only if there are changes
            val oldList = adapter.adapterItems.map { it.subscriber }
            val newStreams = newList.map { it.stream.findSubscriber() }
            if (oldList == newStreams)
                return

            val newItems = newList.mapIndexed { _, it ->
                val subscriber = it.stream.findSubscriber()
                // These writes change the list's own ParticipantStream objects, since `it` refers
                // to them and not to copies.
                it.isMirror = false
                it.audioLevel = 0
                StreamSubscriberItem(subscriber, it)
            }

            FastAdapterDiffUtil.set(adapter, FastAdapterDiffUtil.calculateDiff(adapter, newItems))
        }
    }

    /**
     * Stores the value in currentIndex.
     */
    fun setScrollPosition(position: Int) {
        currentIndex = position
    }

    fun setHandler(handler: WeakHandler) {
        this.handler = handler
    }

    /**
     * The view model's streams are searched first; the local stream is the fallback when the id is
     * its own.
     */
    private fun findStreamById(streamId: String): ParticipantStream? {
        return viewModel.allUserStreams.firstOrNull { it.stream.streamId == streamId } ?: (if (streamId == localStream.stream.streamId) localStream else null)
    }

    /**
     * Draws a remote user's pointer. Local-stream pointers are dropped while local video is
     * disabled and mirrored for a front camera, and the requester's alias must be set. The pointer
     * goes to the small preview when it shows the local stream. When the stream is not in the full
     * screen preview, it goes to featured or thumbnail items with a RemotePointer payload, and
     * otherwise to the big preview's video.
     */
    private fun handlePointerEvent(pointerEvent: PointerEvent) {
        val userStream = findStreamById(pointerEvent.streamId) ?: return
        if (userStream.isMyUserStream() && publisher.capturer?.video?.videoEnabled == false)
            return

        val wrap = if (userStream.isMyUserStream() && isLocalMirrored()) pointerEvent.mirror() else pointerEvent
        val currentUserDetails = viewModel.getUserDetails(wrap.requester.user.userAlias!!)
        if (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).isShown && userStream.isMyUserStream()) {
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).avatarView.visibility = View.GONE
            // Switches to fit scaling while the pointer shows; routePointerEvent puts fill scaling
            // back.
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).streamView.setScaleType(ScaleType.FIT)
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)
                .updatePointerPosition(currentUserDetails, wrap, smallLocalTextureView)
            return
        }

        if (!hasBigPreview || rootView.findViewById<FullScreenUserStreamPreview>(
                R.id.big_preview
            ).userStream != userStream
        ) {
            when {
                viewModel.featuredStreamIds.contains(userStream.stream.streamId) -> {
                    notifyUserStreamAction(rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView, StreamEvent.RemotePointer(wrap, currentUserDetails), userStream)
                    if (featuredAdapter == null) return
                    notifyUserStreamAction(rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).rightRecyclerView!!, StreamEvent.RemotePointer(wrap, currentUserDetails), userStream)
                }

                viewModel.thumbnailStreamIds.contains(userStream.stream.streamId) -> {
                    notifyUserStreamAction(rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view), StreamEvent.RemotePointer(wrap, currentUserDetails), userStream)
                }
            }
            return
        }

        rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).updatePointerPosition(currentUserDetails, wrap, rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).video!!)
    }





    /**
     * Sets the height, assigns the params back, then asks for layout.
     */
    private fun setTopAnchorHeight(height: Int) {
        rootView.findViewById<HideableTopAnchor>(R.id.top_anchor).layoutParams.apply {
            this.height = height
            rootView.findViewById<HideableTopAnchor>(R.id.top_anchor).layoutParams = this
        }
        rootView.findViewById<HideableTopAnchor>(R.id.top_anchor).requestLayout()
    }

    private fun isItemFullyVisible(recyclerView: RecyclerView, position: Int): Boolean {
        return (recyclerView.layoutManager?.findViewByPosition(position)?.findViewById(R.id.user_info) as PrivatorCallUserInfoWidget?)?.alpha == 1F
    }

    /**
     * Every item gets a Reset payload; nothing happens with no adapter or no items. The cast
     * assumes a FastAdapter.
     */
    private fun refreshRecyclerItems(recyclerView: RecyclerView) {
        if (recyclerView.adapter == null || recyclerView.adapter?.itemCount == 0)
            return

        for (position in 0 until recyclerView.adapter?.itemCount!!)
            (recyclerView.adapter as FastAdapter<StreamSubscriberItem>).notifyAdapterItemChanged(position, StreamSubscriberItem.StreamEvent.Reset())
    }



    /**
     * Records the mode and resizes the small preview and the thumbnails. If the big local view is
     * still enabled, its resize ends at once. Listeners come off before cancel, so listeners on
     * the set do not hear the cancel, and onClose is then called here once.
     */
    fun onPipModeChanged(isInPipMode: Boolean) {

        inPipMode = isInPipMode

        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).updateSize()
        rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).updateHeight()

        if (!bigLocalEnabled) return

        animatorSet?.removeAllListeners()
        animatorSet?.cancel()
        onClose()
    }








    /**
     * Sends FadeOut to every item; a null or empty adapter is skipped.
     */
    private fun refreshItems(adapter: FastItemAdapter<StreamSubscriberItem>?) {
        if (adapter == null || adapter.itemCount == 0) return
        for (position in 0 until adapter.itemCount) {
            adapter.notifyAdapterItemChanged(position, StreamSubscriberItem.StreamEvent.FadeOut())
        }
    }

    /**
     * Nothing is shown in picture in picture. On dismissal the anchor follows the widget's showing
     * state, then onDismiss runs.
     */
    private fun showCallInfoWidget(onDismiss: (() -> Unit)? = null) {
        if (PrivatorCallActivity.getInstance()?.isPipActive == true) return
        rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget).show(rootView.context as Activity, room) {
            setTopAnchorVisible(rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget).isShowing)
            onDismiss?.invoke()
        }
    }

    /**
     * Ignores the same publisher. The observer moves from the old publisher to the new one, the
     * local participant is pointed at its stream, the small view stops, and the preview is laid
     * out again. During an active, pending or full screen call, the featured local stream is
     * replaced and the reconnecting state shown. Featured offsets are then recomputed.
     */
    fun setPublisher(publisher: Publisher) {
        if (publisher == this.publisher)
            return

        updateStreamLayout()

        // The old publisher is unsubscribed before the field changes, since afterwards it is no
        // longer reachable here.
        this.publisher.removePublisherObserver(this)
        this.publisher = publisher
        updateLocalParticipant()
        publisher.addPublisherObserver(this)
        (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).findCachedViewById(R.id.small_local_stream) as VideoStreamView?)?.stop()

        layoutLocalPreview()

        if (hasActiveCall || hasPendingCall || isInFullScreen) {
            viewModel.replaceFeaturedStream(getCurrentParticipant())
            showReconnecting(hasPendingCall || isInFullScreen)
        }

        bindFeaturedAdapters()
    }

    /**
     * Compares room-user aliases; both this stream and the publisher's stream must have a room
     * user.
     */
    private fun ParticipantStream.isPublisherUser(): Boolean {
        return stream.roomUser!!.userAlias == publisher.stream?.roomUser!!.userAlias
    }

    /**
     * Resumes the streams when none of them is the publisher's and nothing is pending, in full
     * screen or previewed. The left list goes to leftAdapter. The right adapter is created on the
     * first non-empty second list and kept afterwards, even when later lists are empty.
     */
    private fun updateStreams(streams: Pair<List<ParticipantStream>, List<ParticipantStream>>) {
        val isPublisher = streams.first.any { it.isPublisherUser() } or streams.second.any { it.isPublisherUser() }
        if (!isInFullScreen && !hasPendingCall && !isPublisher && !hasBigPreview)
            resumeStreams()

        submitFeaturedStreams(streams.first, leftAdapter)
        // Visibility follows the view model's primary streams, not the submitted list.
        rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView.visibility = if (viewModel.primaryStreams?.isNotEmpty() == true) View.VISIBLE else View.GONE

        // With no right adapter and nothing for it, the orientation pass is skipped too.
        if (streams.second.isEmpty() && featuredAdapter == null) return
        if (rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).rightRecyclerView?.adapter == null) {
            featuredAdapter = createFeaturedAdapter()
            rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).rightRecyclerView?.adapter = featuredAdapter
        }
        // Set from the submitted list here, then set again below from the view model's secondary
        // streams, which decides the final value.
        rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).rightRecyclerView?.visibility = if (streams.second.isEmpty()) View.GONE else View.VISIBLE
        submitFeaturedStreams(streams.second, featuredAdapter!!)
        rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).rightRecyclerView?.visibility = if (viewModel.secondaryStreams?.isNotEmpty() == true) View.VISIBLE else View.GONE

        applyOrientation(rootView.context.resources.configuration)
    }

    /**
     * Creates the adapter on first use. The list scrolls to position 0 after it grows, for example
     * from 3 to 4 items, and is INVISIBLE while empty or in picture in picture.
     */
    private fun updateThumbnails(thumbnailStreams: List<ParticipantStream>) {

        if (thumbnailsAdapter == null) {
            thumbnailsAdapter = createLeftAdapter()
            rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).adapter = thumbnailsAdapter
        }

        val shouldScrollFirst = thumbnailStreams.size > (thumbnailsAdapter?.itemCount
                ?: 0)

        rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).visibility = when {
            thumbnailStreams.isEmpty() -> View.INVISIBLE
            else -> if (PrivatorCallActivity.getInstance()?.isPipActive == true) View.INVISIBLE else View.VISIBLE
        }

        updateAdapter(thumbnailStreams, thumbnailsAdapter!!)

        if (shouldScrollFirst) rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).post {
            rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).scrollToPosition(0)
        }
    }

    // Featured items get an offset equal to the call info widget's bottom while it is showing.
    private fun updateInfoWidgetOffsets(recyclerView: RecyclerView?, adapter: FastAdapter<FeaturedStreamItem>?) {
        if (adapter == null || recyclerView == null) return
        (0 until adapter.itemCount).forEach { index ->
            adapter.getItem(index).userStream.apply {
                // A prominent slot gets isSpeaking true and, while the call info widget shows,
                // audioLevel equal to the widget's bottom in pixels. Other slots get false and 0.
                // The Reset payload rebinds each item with these values.
                if (isFeaturedPosition(rootView.context, viewModel.featuredStreams.size, index, viewModel.layoutMode)) {
                    isSpeaking = true
                    audioLevel = if (rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget)?.isShowing == true) rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget).bottom else 0
                } else {
                    isSpeaking = false
                    this.audioLevel = 0
                }
            }
            adapter.notifyAdapterItemChanged(index, StreamSubscriberItem.StreamEvent.Reset())
        }
    }

    /**
     * Decides whether a featured slot is prominent. EMPTY never is and FIXED_SINGLE always is.
     * In portrait, only position 0 qualifies. In PHONE landscape, positions 0 and 1 qualify only
     * when exactly two streams are featured. In TABLET landscape, with up to three streams every
     * position below 3 qualifies, and with four streams only position 0 does.
     */
    private fun isFeaturedPosition(context: Context, featuredStreamsCurrentSize: Int, featuredPosition: Int, configuration: ScreenSize): Boolean {
        val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        return when (configuration) {
            ScreenSize.EMPTY -> false

            ScreenSize.PHONE -> (isLandscape && featuredPosition < 2 && featuredStreamsCurrentSize == 2)
                    || (!isLandscape && (featuredPosition == 0))

            // For example, in TABLET landscape with 4 featured streams, position 0 qualifies
            // through the second clause, and position 2 does not, since the size is above 3.
            ScreenSize.TABLET -> (isLandscape && featuredPosition < 3 && featuredStreamsCurrentSize <= 3)
                    || (featuredStreamsCurrentSize == 4 && featuredPosition == 0)
                    || (!isLandscape && (featuredPosition == 0))

            ScreenSize.FIXED_SINGLE -> true
        }
    }

    /**
     * An empty list clears the adapter on a later pass. Otherwise the sources of the current items
     * are compared with the new ones: the publisher for the local item and the subscriber for the
     * others. A difference rebuilds every item and replaces the adapter content without a diff.
     */
    private fun submitFeaturedStreams(newList: List<ParticipantStream>, adapter: FastItemAdapter<FeaturedStreamItem>) {

        if (newList.isEmpty())
            rootView.post(ClearAdapterRunnable(adapter))
        else if (adapter.adapterItems.map { if (it.userStream.isMyUserStream()) it.getPublisher() else it.subscriber } != newList.map { if (it.stream.isMyStream()) publisher else it.stream.findSubscriber() })
            newList.mapIndexed { index, it ->
                val isPublisher = it.stream.roomUser!!.userAlias == publisher.user.userAlias
                FeaturedStreamItem(subscriber = if (!isPublisher) it.stream.findSubscriber() else null, publisher = if (isPublisher) publisher else null, userStream = it.apply {
                    isSpeaking = isFeaturedPosition(rootView.context, viewModel.featuredStreams.size, index, viewModel.layoutMode)
                    // audioLevel here is the call info widget's height, while
                    // updateInfoWidgetOffsets uses its bottom.
                    audioLevel = if (isSpeaking && rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget).isShowing) rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget)?.height
                            ?: 0 else 0
                })
            }.run {
                adapter.set(this)
            }
    }

    /**
     * Asks the room for the subscriber of this stream.
     */
    private fun Stream.findSubscriber(): Subscriber? {
        return room.getSubscriber(this)
    }


    // Returns the view showing the local user's stream, if it is laid out.
    private fun findVideoStreamView(adapter: FastAdapter<FeaturedStreamItem>?, layoutManager: FlexboxLayoutManager?): VideoStreamView? {
        if (adapter == null || layoutManager == null) return null

        // The first item with the local stream decides. If that item is not laid out, the result
        // is null even if a later item matches.
        adapter.itemCount.let { itemCount ->
            (0 until itemCount).forEach { index ->
                if (adapter.getItem(index)?.userStream?.stream?.isMyStream() == true)
                    return layoutManager.findViewByPosition(index)?.findViewById<VideoStreamView>(R.id.stream_view)
            }
        }
        return null
    }








    // listener passed to the full screen preview





    /**
     * Sets the top anchor height to the user info height of the first fully visible stream.
     * In landscape without the right adapter every position is checked, otherwise only the first one.
     * Returns whether such a stream was found.
     */
    private fun scrollToFirstVisibleStream(adapter: FastAdapter<FeaturedStreamItem>?, recycler: RecyclerView?): Boolean {
        return when {
            adapter == null || adapter.itemCount == 0 || recycler == null -> false
            rootView.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && featuredAdapter == null -> {
                var itemHeight: Int
                for (position in 0..adapter.itemCount) {
                    if (isItemFullyVisible(recycler, position)) {
                        itemHeight = getUserInfoHeight(recycler, position)
                        setTopAnchorHeight(itemHeight)
                        return true
                    }
                }
                false
            }
            else -> {
                val fullyVisible = isItemFullyVisible(recycler, 0)
                if (fullyVisible) {
                    val height = getUserInfoHeight(recycler, 0)
                    setTopAnchorHeight(height)
                }
                fullyVisible
            }
        }
    }

    private fun getUserInfoHeight(recycler: RecyclerView, position: Int): Int {
        val view = recycler.layoutManager?.findViewByPosition(position)
        val userInfo = view?.findViewById<PrivatorCallUserInfoWidget>(R.id.user_info)
        userInfo?.requestLayout()
        return userInfo?.height ?: 0
    }

    /**
     * Stops the animations of every visible user info and hides it.
     */
    private fun resetUserInfoAnimations(recycler: RecyclerView) {
        // The range runs to itemCount inclusive. findViewByPosition gives null for positions not
        // laid out, and those are skipped. With no adapter the range 0..-1 is empty.
        for (position in 0..(recycler.adapter?.itemCount ?: -1)) {
            val view = recycler.layoutManager?.findViewByPosition(position)
            val userInfo = view?.findViewById<PrivatorCallUserInfoWidget>(R.id.user_info)
            userInfo?.let {
                if (it.alpha == 0f) return@let
                it.clearAnimation()
                it.cancelTimer()
                it.alpha = 0f
            }
        }
    }

    /**
     * Immediately notify all the subscribers corresponding to this stream according to the event specified
     */
    private fun notifyUserStreamAction(
        recycler: RecyclerView,
        action: StreamEvent,
        userStream: ParticipantStream?,
        onItemFound: ((Int) -> Unit)? = null
    ) {
        if (recycler.adapter == null || (recycler.adapter?.itemCount == 0)) return
        var position = 0
        val itemCount = recycler.adapter!!.itemCount
        // Every matching position is notified, not just the first, and onItemFound gets each index
        // after its notification; items match by equality with userStream.
        while (position < itemCount) {
            val adapter = recycler.adapter as FastAdapter<StreamSubscriberItem>
            val adapterItem = adapter.getItem(position)
            if (adapterItem?.userStream == userStream) {
                adapter.notifyAdapterItemChanged(position, action)
                onItemFound?.invoke(position)
            }
            position++
        }
    }

    /**
     * notify action for the stream of the user, passing each notified index to [onItemFound]
     */
    private fun notifyStreamAction(recycler: RecyclerView, action: StreamEvent, onItemFound: ((Int) -> Unit)? = null) {
        notifyUserStreamAction(recycler, action, localStream, onItemFound)
    }

    /**
     * remove all callbacks from the view hierarchy
     */
    private fun clearChildCallbacks(parent: ViewGroup) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (child is ViewGroup)
                clearChildCallbacks(child)
            else {
                (child?.tag as? Pair<*, *>)?.also {
                    child.removeCallbacks(it.second as Runnable?)
                }
                child?.clearAnimation()
            }
        }
    }

    /**
     * Configure the view according to portrait/landscape orientation
     */
    fun applyOrientation(newConfig: Configuration?) {
        if (newConfig == null) return

        animateTopAnchor()

        // Flex direction: with up to 3 featured streams, ROW in landscape and COLUMN in portrait;
        // with exactly 4, COLUMN; with more, left as is.
        when {
            viewModel.featuredStreams.size <= 3 -> {
                val leftRecyclerView = rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.leftRecyclerView
                (leftRecyclerView?.layoutManager as? FlexboxLayoutManager)?.flexDirection =
                    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) FlexDirection.ROW else FlexDirection.COLUMN

                featuredAdapter?.also {
                    val rightRecyclerView = rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.rightRecyclerView
                    (rightRecyclerView?.layoutManager as? FlexboxLayoutManager)?.flexDirection =
                        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) FlexDirection.ROW else FlexDirection.COLUMN
                }
            }
            viewModel.featuredStreams.size == 4 -> {
                val leftRecyclerView = rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.leftRecyclerView
                (leftRecyclerView?.layoutManager as? FlexboxLayoutManager)?.flexDirection = FlexDirection.COLUMN

                featuredAdapter?.also {
                    val rightRecyclerView = rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.rightRecyclerView
                    (rightRecyclerView?.layoutManager as? FlexboxLayoutManager)?.flexDirection = FlexDirection.COLUMN
                }
            }
        }

        // Offsets are recomputed and every item gets a Reset. The anchor is then shown while
        // either featured adapter has items.
        bindFeaturedAdapters()

        rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.leftRecyclerView!!.also {
            refreshRecyclerItems(it)
        }
        featuredAdapter?.also {
            rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.rightRecyclerView!!.also {
                refreshRecyclerItems(it)
            }
        }

        setTopAnchorVisible(hasFeaturedAdapters())

        // Thumbnail padding and the items next to the small preview are updated last, after the
        // anchor.
        adjustSmallPreviewCorner()
        updateThumbnails()
    }

    /**
     * Hides the avatar, adds the local stream to the participants and hides the small local preview.
     */
    private fun showReconnecting(isReconnecting: Boolean = false) {
        // Only a call with false marks the call as active.
        if (!isReconnecting) hasActiveCall = true

        rootView.findViewById<PrivatorAvatarImageView>(R.id.image).visibility = View.GONE
        // The local stream joins the view model's user streams. The small preview goes back to the
        // bottom-right corner and is then hidden.
        viewModel.addMyUserStream(localStream)

        // reconfigure small preview
        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).animateToCorner(
            CORNER.BOTTOM_RIGHT,
            rootView.findViewById<PrivatorBottomSheetLayout>(R.id.coordinator_layout),
            rootView.findViewById<HideableTopAnchor>(R.id.top_anchor),
            rootView.findViewById<Space>(R.id.bottom_anchor),
            false
        )

        clearThumbnailsPadding()
        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).visibility = View.GONE
        setTopAnchorVisible(true)
    }

    /**
     * Show [userStreams] in the full screen preview.
     */
    fun showFullScreenStream(userStreams: ParticipantStream, zoomState: ZoomState? = null, streamView: VideoStreamView) {
        rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).show(
            userStreams,
            fullScreenPreviewListener,
            room.roomInfo!!.roomId!!,
            zoomState,
            streamView,
            CallClient.getInstance().ongoingCall?.options?.takeIf { it.record }?.let {
                rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget).height
            }
        )
    }

    /**
     * Stores the details in the view model, then refreshes the local participant from them.
     */
    fun updateUsers(usersDetailsList: Iterable<UserDetails>) {
        viewModel.setUserDetails(usersDetailsList)
        updateLocalParticipant()
    }

    /**
     * Subscribers are looked up in all three adapters, the right one only once it exists.
     */
    private fun setSubscriberMuted(subscriber: Subscriber, muted: Boolean) {
        setMutedInSubscriberAdapter(leftAdapter as FastItemAdapter<StreamSubscriberItem>, subscriber, muted)
        setMutedInSubscriberAdapter(thumbnailsAdapter, subscriber, muted)
        featuredAdapter?.also { setMutedInSubscriberAdapter(it as FastItemAdapter<StreamSubscriberItem>, subscriber, muted) }
    }

    /**
     * Stops at the first item showing the subscriber.
     */
    private fun setMutedInSubscriberAdapter(adapter: FastItemAdapter<StreamSubscriberItem>?, subscriber: Subscriber, muted: Boolean) {
        if (adapter == null || (adapter.itemCount == 0)) return
        for (position in 0 until adapter.itemCount) {
            val item = adapter.getAdapterItem(position)
            if (item.subscriber != subscriber) continue
            adapter.notifyAdapterItemChanged(position, if (muted) Muted() else Unmuted())
            break
        }
    }

    private fun setMutedInPublisherAdapter(adapter: FastItemAdapter<FeaturedStreamItem>?, publisher: Publisher, muted: Boolean) {
        if (adapter == null || (adapter.itemCount == 0)) return
        for (position in 0 until adapter.itemCount) {
            val item = adapter.getAdapterItem(position)
            if (item.getPublisher() != publisher) continue
            adapter.notifyAdapterItemChanged(position, if (muted) Muted() else Unmuted())
            break
        }
    }

    /**
     * Every item gets a Stop payload. release and the full screen preview both use this.
     */
    private fun resetStreamItems(adapter: FastItemAdapter<StreamSubscriberItem>?) {
        if (adapter == null || (adapter.itemCount == 0)) return
        for (position in 0 until adapter.itemCount) {
            adapter.notifyAdapterItemChanged(position, Stop())
        }
    }

    /**
     * The remaining observer callbacks do nothing here; only connection and video mute reach the
     * views.
     */
    override fun onLocalSubscriberError(subscriber: Subscriber, reason: String) {
    }

    override fun onLocalPublisherError(publisher: Publisher, reason: String) {
    }

    override fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState) {
    }

    override fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, started: Boolean) {
    }

    override fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState) {
    }

    override fun onLocalSubscriberConnected(subscriber: Subscriber, connected: Boolean) {
    }

    override fun onLocalPublisherAdded(publisher: Publisher) {
    }

    override fun onLocalPublisherAudioMuted(publisher: Publisher, muted: Boolean) {
    }

    override fun onLocalSubscriberAdded(subscriber: Subscriber) {
    }

    override fun onLocalSubscriberAudioMuted(subscriber: Subscriber, muted: Boolean) {
    }

    /**
     * Duration passed to resizeAndMove; it follows animationDuration.
     */
    private val timeout: Long
        get() = animationDuration

    private fun getTextureView(): TextureView {
        return smallLocalTextureView
    }



    // What the members above call on the controller

    private var isReleased = false

    /** Hands taps and double taps on the thumbnails to the preview gestures. */
    private val previewTouchHook by lazy { PreviewTouchHook(this) }

    /** Told of single taps on the streams. */
    internal val callStateListener: OnSingleTapListener?
        get() = callbacks

    private fun isReleased() = isReleased

    /** The local stream plays in the big view first, when the call shows it, then in the small preview. */
    private fun setupLocalPreview() {
        // Runs during init. When the big preview is allowed, the local stream plays there with the
        // status observer attached, and layoutLocalPreview then fades in the small preview.
        // Otherwise the small preview layout is finished at once.
        if (isBigPreviewAllowed()) {
            bigLocalEnabled = true
            rootView.findViewById<VideoStreamView>(R.id.big_local_stream)?.apply {
                addViewStatusObserver(viewStatusObserver)
                play(publisher.stream)
            }
        }
        layoutLocalPreview()
    }

    private fun getTopAnchorHeight() = computePreviewTopOffset()

    /**
     * Turns the flag off first, so resizeBigLocalStream and onPipModeChanged stop acting on it.
     * The observer is removed before stopping, so no more frames are reported, and the view is
     * then detached.
     */
    private fun resetBigLocalStream() {
        bigLocalEnabled = false
        rootView.findViewById<VideoStreamView>(R.id.big_local_stream)?.apply {
            removeViewStatusObserver(viewStatusObserver)
            stop()
        }
        detachBigLocalStream()
    }

    /** The thumbnails show while there are any, out of picture in picture and full screen preview. */
    private fun updateThumbnailsVisibility() {
        // INVISIBLE rather than GONE keeps the strip's space in the layout. An empty adapter or an
        // open preview, for example, hides it.
        val visible = (thumbnailsAdapter?.itemCount ?: 0) > 0 && !hasBigPreview && PrivatorCallActivity.getInstance()?.isPipActive != true
        rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    private fun refreshFeaturedLayout() = bindFeaturedAdapters()

    private fun setThumbnailsVisible(visible: Boolean) {
        if (visible) updateThumbnailsVisibility()
        else rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).visibility = View.INVISIBLE
    }

    /** True while the local stream shrinks into the small preview; false once it is there. */
    private fun setLocalStreamHighlighted(highlighted: Boolean) {
        // false after a running shrink records it as done. For example, true then false sets
        // isLocalStreamAnimated, while false alone changes nothing.
        if (!highlighted && isLocalStreamAnimating) isLocalStreamAnimated = true
        isLocalStreamAnimating = highlighted
    }

    /**
     * Stops and plays the publisher's stream again. onClose calls it when the small view is not
     * rendering while local video is on.
     */
    private fun restartLocalPreview() {
        val streamView = rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).streamView
        streamView.stop()
        streamView.play(publisher.stream)
    }

    /**
     * True only while the full screen preview shows the local user.
     */
    private fun isLocalStreamMaximized() = hasBigPreview &&
            rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).userStream?.isMyUserStream() == true

    private fun hideLocalStreamOverlays() = rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).showAvatar(false)

    /**
     * The avatar shows when local video is off.
     */
    private fun showLocalStreamOverlays() = rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).showAvatar(!isLocalVideoEnabled)

    private fun disableLocalVideo() {
        isLocalVideoEnabled = false
    }

    private fun hideSmallLocalPreview() = hideSmallPreview()

    private fun updateControls() = showCallInfoWidget()

    private fun setFullScreenPreviewShown(shown: Boolean) {
        hasBigPreview = shown
    }

    /** The streams under the full screen preview stop rendering until it is dismissed. */
    private fun pauseStreams() {
        // Featured adapters are cast to the subscriber item type here as well, and each item gets
        // Stop.
        @Suppress("UNCHECKED_CAST")
        listOf(leftAdapter, featuredAdapter, thumbnailsAdapter).forEach { resetStreamItems(it as? FastItemAdapter<StreamSubscriberItem>) }
    }

    /**
     * The snapshot is not used; the preview opens without a zoom state.
     */
    private fun showFullScreenPreview(userStream: ParticipantStream, snapshot: Bitmap?, streamView: VideoStreamView) =
            showFullScreenStream(userStream, null, streamView)

    /** Binds again the items that show [subscriber]. */
    private fun refreshSubscriber(subscriber: Subscriber, muted: Boolean) {
        // All matching items in all three adapters are notified: muted gives Muted, otherwise
        // Refresh.
        @Suppress("UNCHECKED_CAST")
        listOf(leftAdapter, featuredAdapter, thumbnailsAdapter).forEach { adapter ->
            (adapter as? FastItemAdapter<StreamSubscriberItem>)?.let {
                for (position in 0 until it.itemCount) if (it.getAdapterItem(position).subscriber == subscriber)
                    it.notifyAdapterItemChanged(position, if (muted) StreamEvent.Muted() else StreamEvent.Refresh())
            }
        }
    }

    /** The featured streams show while there are any and no full screen preview covers them. */
    private fun updateStreamsVisibility() {
        // Left alone while the full screen preview is open; otherwise featured visibility follows
        // the view model's featured list.
        if (hasBigPreview) return
        rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).visibility =
                if (viewModel.featuredStreams.isEmpty()) View.GONE else View.VISIBLE
        updateThumbnailsVisibility()
    }

    private fun isLocalStreamFeatured() = viewModel.featuredStreamIds.contains(localStream.stream.streamId)

    /** A featured local stream needs no small preview. */
    private fun updateLocalStreamFeatured() {
        // A featured local stream hides the small preview; nothing in this method shows it again.
        if (isLocalStreamFeatured()) hideSmallPreview()
    }

    private fun updateFeaturedStreams(streams: Pair<List<ParticipantStream>, List<ParticipantStream>>) = updateStreams(streams)

    /**
     * Applies the current configuration's orientation; init calls it once.
     */
    private fun onConfigurationChanged(configuration: Configuration) = applyOrientation(configuration)

    private fun showTorriVik(pointerEvent: PointerEvent) = handlePointerEvent(pointerEvent)

    private fun hideTorriVik(lastPointerEvent: PointerEvent) = routePointerEvent(lastPointerEvent)

    private fun resetFeaturedStreams(featuredStreamsView: FeaturedStreamsView) = resetStreams(featuredStreamsView.leftRecyclerView)

    private fun alignPreviewBottomLeft() = adjustThumbnailsLeftPadding()

    private fun alignPreviewBottomRight() = adjustThumbnailsRightPadding()

    private fun alignThumbnailsLeft() = adjustThumbnailsLeftPadding()

    private fun alignThumbnailsRight() = adjustThumbnailsRightPadding()

    private fun resetCorner() = clearThumbnailsPadding()

    private fun isPreviewShown() = rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).visibility == View.VISIBLE

    /** A tap on the small preview asks to swap it with the featured stream. */
    private fun setSwitching() {
        callbacks?.onSwapRequested()
    }

    /** The small preview follows the proximity sensor only while nothing covers the sensor. */
    private fun routeRecognizedPreview() = !isSmallLocalPreviewMuted

    private fun refreshFeaturedStreams() = updateFeaturedRecyclers()

    /**
     * GONE when the recycler has no adapter or no items.
     */
    private fun updateGroupVisibility(recyclerView: RecyclerView) {
        recyclerView.visibility = if ((recyclerView.adapter?.itemCount ?: 0) > 0) View.VISIBLE else View.GONE
    }

    private fun refreshRecycler(recyclerView: RecyclerView) = refreshRecyclerItems(recyclerView)

    private fun findVideoStreamViewIn(adapter: FastAdapter<FeaturedStreamItem>?, layoutManager: FlexboxLayoutManager?) =
            findVideoStreamView(adapter, layoutManager)

    /**
     * True when either featured adapter holds items.
     */
    private fun hasFeaturedAdapters() = leftAdapter.itemCount > 0 || (featuredAdapter?.itemCount ?: 0) > 0

    /** Shows the local stream and its overlays again. */
    internal fun refreshOverlay() = showLocalStreamOverlays()

    /**
     * Exposes updateThumbnails to the package.
     */
    internal fun refreshThumbnails() = updateThumbnails()
}

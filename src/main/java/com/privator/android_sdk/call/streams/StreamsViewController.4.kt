package com.privator.android_sdk.call.streams

import android.animation.AnimatorSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.proximity_listener.ProximitySensorListener
import com.privator.android_sdk.R
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.featured.FeaturedStreamItem
import com.privator.android_sdk.call.adapter.StreamSubscriberItem
import com.privator.android_sdk.call.model.ParticipantStream
import com.privator.android_sdk.call.model.isMyUserStream
import com.privator.android_sdk.call.streams2.StreamsViewModel
import com.privator.android_sdk.call.ui.FeaturedStreamsView
import com.privator.android_sdk.call.ui.FullScreenUserStreamPreview
import com.privator.android_sdk.call.ui.HideableTopAnchor
import com.privator.android_sdk.call.ui.SmallLocalPreview
import com.privator.android_sdk.call.ui.ThumbnailsRecyclerView
import com.privator.android_sdk.call.ui.constraintToParent
import com.privator.android_sdk.call.ui.hidePointer
import com.privator.android_sdk.sound.playConnectCallSound
import com.privator.android_sdk.sound.stopConnectCallSound
import com.privator.communication_center.live_pointer.model.PointerEvent
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.subscriber.SubscriberObserver
import com.privator.core_av.view.ScaleType
import com.privator.core_av.view.VideoStreamView
import com.privator.sdk_design.extensions.CORNER
import com.privator.sdk_design.extensions.currentCorner
import com.privator.sdk_design.extensions.dp2px
import com.privator.sdk_design.extensions.minDecorViewDimension
import com.privator.sdk_design.widgets.setFadingView
import com.google.android.flexbox.FlexboxLayoutManager
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter

class StreamsViewController(
    private val rootView: View,
    private val callParticipants: StreamsViewModel
) : PublisherObserver, SubscriberObserver, ProximitySensorListener {

    /**
     * leftAdapter always exists, but featuredAdapter may be null. Its nullness decides whether the
     * right featured recycler is updated.
     */
    private val leftAdapter = FastItemAdapter<FeaturedStreamItem>()
    private var featuredAdapter: FastItemAdapter<FeaturedStreamItem>? = null
    private var thumbnailsAdapter: FastItemAdapter<StreamSubscriberItem>? = null

    private var isFullScreenActive = false

    private var hasPendingCall = false

    private var hasBigPreview = false
    private var hasPendingUpdate = false
    private var hasActiveCall = true
    private var isAudioOnly = false
    private var bigLocalEnabled = false

    private var isAnimating = false
    private var inPipMode = false
    private var isInitialized: Boolean = false

    private lateinit var localStream: ParticipantStream
    private var publisher: Publisher? = null
    private var callbacks: StreamsViewCallbacks? = null

    fun cleanupAdapters() {
        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.let {
            it.setFadingView(it)
            it.fadeOut()
        }

        // Each refresh has its own runCatching, so an exception from one adapter does not skip the
        // others.
        runCatching { refreshItems(leftAdapter as FastItemAdapter<StreamSubscriberItem>) }
        runCatching { refreshItems(featuredAdapter as? FastItemAdapter<StreamSubscriberItem>) }
        runCatching { refreshItems(thumbnailsAdapter) }
    }

    private fun  applyFadeState(hideAllStreams: Boolean) {
        // Fading applies only in full screen. Hiding is also skipped while no call is active.
        if (!isFullScreenActive) return
        if (hideAllStreams && !isCallActive()) return

        // Hiding during an animation marks a pending update and starts the connect sound. The next
        // show clears the flag and stops the sound.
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

            // The recycler updates and resets above run on every call. Only the hide/show switch
            // below is skipped when the state has not changed.
            if (hasPendingCall == hideAllStreams) return

            hasPendingCall = hideAllStreams
            if (hideAllStreams) {
                // Hiding clears all participants, removes the small preview and shows the
                // reconnecting state.
                callParticipants.resetAll()
                hideSmallPreview()
                showReconnecting(true)
            } else {
                if (hasPendingUpdate) {
                    hasPendingUpdate = false
                    PrivatorCallActivity.getInstance()?.let { it.stopConnectCallSound() }
                }
                // Showing again reports the publisher as removed to the callbacks. The publisher
                // may be null.
                callbacks?.onPublisherRemoved(false, publisher)
            }
        }
    }

    private fun refreshFadeState() {
        // True when neither list holds a stream other than the local user's, including when both
        // lists are empty.
        val hideAllStreams = callParticipants.featuredStreams.none { !it.isMyUserStream() }
                && callParticipants.thumbnailStreams.none { !it.isMyUserStream() }

        applyFadeState(hideAllStreams)
    }

    private fun updateStreamLayout() {
        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).run {
            constraintToParent(this)
            streamView.scaleType = ScaleType.FILL
        }

        // update the local user stream wherever it is shown, featured streams first
        val isPinned = callParticipants.featuredStreams.any {  it.userDetails.userAlias == localStream.userDetails.userAlias }
        if (isPinned) {
            rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).apply {
                notifyUserStreamAction(leftRecyclerView, StreamSubscriberItem.StreamEvent.ShowAvatar(), localStream)
                // This return leaves updateStreamLayout itself, not just the apply block, so with
                // no featuredAdapter the big preview step at the end is skipped too.
                if (featuredAdapter == null) return
                notifyUserStreamAction(rightRecyclerView!!, StreamSubscriberItem.StreamEvent.ShowAvatar(), localStream)
            }
        } else if (callParticipants.thumbnailStreams.any {  it.userDetails.userAlias == localStream.userDetails.userAlias }) {
            rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).run {
                notifyUserStreamAction(this, StreamSubscriberItem.StreamEvent.ShowAvatar(), localStream)
            }
        }

        // update also the big preview unless it is open on another user's stream
        if (hasBigPreview && rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).userStream?.userDetails?.userAlias != localStream.userDetails.userAlias) return

        rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).run { constraintToParent(this) }
    }

    private fun resetStreams(recyclerView: RecyclerView) {
        notifyStreamAction(recyclerView, StreamSubscriberItem.StreamEvent.Reset()) { }
    }

    fun animateTopAnchor() {
        rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.leftRecyclerView?.let { resetUserInfoAnimations(it) }

        if (featuredAdapter != null) {
            rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.rightRecyclerView?.let { resetUserInfoAnimations(it) }
        }

        val anchorHeight = rootView.findViewById<HideableTopAnchor>(R.id.top_anchor)?.height?.toFloat() ?: 0f
        // Animates only while the anchor is at rest, so repeated calls do not stack. For example,
        // with a height of 200px and 16dp = 32px, the target is -100 + 32 = -68px.
        rootView.findViewById<HideableTopAnchor>(R.id.top_anchor).takeIf { it.translationY == 0f }?.animate()?.translationY(
            -(anchorHeight).div(2) + dp2px(
                rootView.context,
                16f
            )
        )?.setDuration(animationDuration)?.start()
    }

    private fun routePointerEvent(lastPointerEvent: PointerEvent) {

        val participantStream = findStreamById(lastPointerEvent.streamId) ?: return
        val isLocalStream = participantStream.isMyUserStream()
        // A local stream shown in the small preview is handled there, and no recycler is notified.
        if (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).isShown && isLocalStream) {
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).apply {
                avatarView.visibility = View.VISIBLE
                streamView.scaleType = ScaleType.FILL
                hidePointer(lastPointerEvent)
            }
            return
        }

        // Matched by equality with the stream open in the big preview. When it matches, the
        // pointer is hidden there instead of in the lists.
        if (hasBigPreview && rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).userStream == participantStream) {
            rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).hidePointer(lastPointerEvent)
            return
        }

        when {
            // Featured ids are checked first, so a stream listed in both goes only to the featured
            // recyclers.
            callParticipants.featuredStreamIds.contains(participantStream.stream.streamId) -> {
                rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).apply {
                    notifyUserStreamAction(leftRecyclerView, StreamSubscriberItem.StreamEvent.LocalPointer(lastPointerEvent), participantStream)
                    // Unlike the featured branch of updateStreamLayout, return@apply only leaves
                    // this block; with no featuredAdapter only the right recycler is skipped.
                    if (featuredAdapter == null) return@apply
                    notifyUserStreamAction(rightRecyclerView!!, StreamSubscriberItem.StreamEvent.LocalPointer(lastPointerEvent), participantStream)
                }
            }
            callParticipants.thumbnailStreamIds.contains(participantStream.stream.streamId) -> {
                rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).run {
                    notifyUserStreamAction(this, StreamSubscriberItem.StreamEvent.LocalPointer(lastPointerEvent), participantStream)
                }
            }
        }
    }

    // leaves room for the small preview at the bottom left when the thumbnails are scrolled to the end
    private fun adjustThumbnailsLeftPadding() {
        // hasActiveCall is the value set by setThumbnailsFrozen. While it is true, the padding is
        // left untouched.
        if (hasActiveCall) return
        val currentVisible = (rootView.findViewById<ThumbnailsRecyclerView>(
            R.id.thumbnails_streams_recycler_view
        )?.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition()

        // Acts only when the last visible item is one of the last two. For example, with 5 items
        // it acts at position 3 or 4. With no items, -1 (no visible item) also passes.
        if (currentVisible != (thumbnailsAdapter?.itemCount
                ?: 0) - 2 && currentVisible != (thumbnailsAdapter?.itemCount ?: 0) - 1
        ) return

        if (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).currentCorner != CORNER.BOTTOM_LEFT) return

        // A quarter of the smaller decor dimension. For example, 1080px gives 270px.
        val pad = getThumbnailSize()
        // Skips when the padding is already applied, which avoids scrolling again.
        if (rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).paddingLeft == pad) return

        rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)
            ?.setPadding(pad, 0, 0, 0)
        rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)
            ?.scrollToPosition(thumbnailsAdapter?.itemCount ?: 0)
    }

    // leaves room for the small preview at the bottom right when the thumbnails are scrolled to the start
    private fun adjustThumbnailsRightPadding() {
        if (hasActiveCall) return
        val currentVisible =
            (rootView.findViewById<ThumbnailsRecyclerView>(
                R.id.thumbnails_streams_recycler_view
            )?.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()
        // -1 means no item is visible, so an empty list also gets the padding.
        if (currentVisible != 0 && currentVisible != -1) return

        if (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner != CORNER.BOTTOM_RIGHT) return

        val pad = getThumbnailSize()
        if (rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)?.paddingRight == pad) return

        rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)
            ?.setPadding(0, 0, pad, 0)
        rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)
            ?.scrollToPosition(0)
    }

    fun findVideoStreamView(): VideoStreamView? {
        val leftCandidate =
            findVideoStreamViewIn(leftAdapter, rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView.layoutManager as FlexboxLayoutManager)

        // The left featured list is searched first. The right one is searched only when the view
        // has it.
        if (leftCandidate != null) return leftCandidate

        if (!rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).hasRightRecyclerView) return null

        return findVideoStreamViewIn(featuredAdapter, rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).rightRecyclerView?.layoutManager as FlexboxLayoutManager)
    }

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

    fun isPaused() = bigLocalEnabled


    fun setPaused(paused: Boolean) {
        bigLocalEnabled = paused
    }


    fun setThumbnailsFrozen(thumbnailsFrozen: Boolean) {
        this.hasActiveCall = thumbnailsFrozen
    }

    /**
     * Weak handler
     */
    private var handler = WeakHandler()

    /**
     * animationDuration is a mutable companion value, so changing it affects the top-anchor
     * animation of every controller. The default is 350 ms.
     */
    companion object {
        /**
         * Animation duration when changing layout
         */
        var animationDuration = 350L
    }

    private var animatorSet: AnimatorSet? = null

    fun getHandler() = handler
}

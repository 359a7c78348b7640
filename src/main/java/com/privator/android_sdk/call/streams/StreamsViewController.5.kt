package com.privator.android_sdk.call.streams

import android.animation.AnimatorSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.Space
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.proximity_listener.ProximitySensorListener
import com.privator.android_sdk.R
import com.privator.android_sdk.call.featured.FeaturedStreamItem
import com.privator.android_sdk.call.featured.StreamEvent
import com.privator.android_sdk.call.featured.StreamSubscriberItem
import com.privator.android_sdk.call.model.ParticipantStream
import com.privator.android_sdk.call.model.isMyUserStream
import com.privator.android_sdk.call.streams2.StreamsViewModel
import com.privator.android_sdk.call.ui.FeaturedStreamsView
import com.privator.android_sdk.call.ui.FullScreenUserStreamPreview
import com.privator.android_sdk.call.ui.HideableTopAnchor
import com.privator.android_sdk.call.ui.SmallLocalPreview
import com.privator.android_sdk.call.ui.ThumbnailsRecyclerView
import com.privator.android_sdk.call.ui.mirror
import com.privator.android_sdk.call.ui.updatePointerPosition
import com.privator.communication_center.call.Call
import com.privator.communication_center.call_client.CallClient
import com.privator.communication_center.live_pointer.model.PointerEvent
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomState
import com.privator.core_av.subscriber.SubscriberObserver
import com.privator.core_av.view.ScaleType
import com.privator.core_av.view.VideoStreamView
import com.privator.sdk_design.call.widgets.PrivatorCallInfoWidget
import com.privator.sdk_design.extensions.dp2px
import com.privator.sdk_design.extensions.getNavigationBarHeight
import com.privator.sdk_design.extensions.getScreenSize
import com.privator.sdk_design.extensions.getStatusBarHeight
import com.privator.sdk_design.extensions.resizeAndMove
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter.commons.utils.FastAdapterDiffUtil
import kotlin.j_2

internal class StreamsViewController(
    private val rootView: View,
    private val room: Room,
    private val callParticipants: StreamsViewModel,
    private val coroutineScope: j_2,
    private val onClose: () -> Unit,
    private val viewStatusObserver: ViewStatusObserver,
    private val fullScreenPreviewListener: RecyclerListener,
    private val bindEventHook: ItemClickHook,
    private val callStateListener: PreviewTouchHook,
    private val leftAdapter: FastItemAdapter<FeaturedStreamItem>
) : PublisherObserver, SubscriberObserver, ProximitySensorListener {
    private var animatorSet: AnimatorSet? = null

    /**
     * Clearing the pending animation first stops an older slide from fighting the new target
     * translation.
     */
    fun setTopAnchorVisible(show: Boolean) {
        rootView.findViewById<HideableTopAnchor>(R.id.top_anchor).clearAnimation()
        rootView.findViewById<HideableTopAnchor>(R.id.top_anchor)?.animate()?.translationY(
            when {
                show -> 0f
                // When the anchor is no larger than the preview top offset there is nothing to
                // hide, so it stays in place.
                rootView.findViewById<HideableTopAnchor>(R.id.top_anchor).height == computePreviewTopOffset() -> {
                    0f
                }

                // While recording, the anchor slides up only far enough to leave the call info
                // widget and 16dp showing. Otherwise it keeps 16dp plus the status bar height.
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
        // A null call status passes every check, so with no ongoing call only the big preview and
        // the room state decide. Any big preview makes this false.
        return !hasBigPreview && room.roomState.let { it != RoomState.DISPOSING && it != RoomState.DISPOSED && it != RoomState.FAILED } && CallClient.getInstance().ongoingCall?.status.let { it != Call.Status.HANGING_UP && it != Call.Status.HUNG_UP && it != Call.Status.ENDED && it != Call.Status.FAILED }
    }

    private fun updateBigPreview() {
        // Only a remote stream that has left the participants resets the big preview. The user's
        // own stream is kept.
        if (hasBigPreview && (rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).userStream != null && !rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).userStream!!.isMyUserStream && !callParticipants.hasUserStream(
                rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).userStream?.stream!!
            ))
        ) {
            resetBigPreview()
        }
    }

    private var bigLocalEnabled: Boolean = false
    fun resizeBigLocalStream(bigLocalHeight: Int? = null) {
        // Cancelling the previous animator prevents two resize animations from running at once.
        animatorSet?.cancel()
        rootView.findViewById<VideoStreamView>(R.id.big_local_stream)?.clearAnimation()
        if (!bigLocalEnabled || isFullScreenActive) return
        // resizing local stream
        if (isWindowNotFullScreen()) onClose()
        else {
            val layoutParams = rootView.findViewById<VideoStreamView>(R.id.big_local_stream).layoutParams as RelativeLayout.LayoutParams
            val currentHeight = layoutParams.height
            val maxSize = bigLocalHeight ?: currentHeight
            // The height never grows. Any requested extra becomes a top margin instead. For
            // example, current 1000 and requested 1200 give height 1000 and margin 200. Requested
            // 800 gives height 800 and margin 0.
            val overflow = (maxSize - currentHeight).takeIf { it > 0 } ?: 0
            layoutParams.height = maxSize - overflow
            layoutParams.topMargin = overflow

            rootView.findViewById<VideoStreamView>(R.id.big_local_stream).invalidate()
            rootView.findViewById<VideoStreamView>(R.id.big_local_stream).requestLayout()
            val thumbSize = getThumbnailSize().toFloat()
            // A bottom edge that reaches the screen height means the view sits under the
            // navigation bar. The anchor is then lifted by the bar height plus 24dp.
            val hasNavigationBar = rootView.findViewById<VideoStreamView>(R.id.big_local_stream).bottom == rootView.context.getScreenSize().y
            val yAnchor = rootView.findViewById<VideoStreamView>(R.id.big_local_stream).bottom - rootView.findViewById<Space>(R.id.bottom_anchor).height - getThumbnailSize() - if (hasNavigationBar) ((rootView.context as AppCompatActivity).getNavigationBarHeight() + rootView.context.dp2px(24f)) else 0
            // This right-aligns the thumbnail with a 16dp margin.
            val xAnchor =
                rootView.context.getScreenSize().x - thumbSize - rootView.context.dp2px(16f)
            val yPadding = rootView.context.dp2px(16f).toFloat()
            // onClose is handed to resizeAndMove as its callback.
            animatorSet = rootView.findViewById<VideoStreamView>(R.id.big_local_stream)?.resizeAndMove(
                thumbSize,
                yAnchor,
                xAnchor,
                yPadding, getTimeout()
            ) { onClose() }
        }
    }

    private fun updateFeaturedRecyclers() {
        // update views
        notifyStreamAction(rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView, StreamEvent.Refresh())

        // The right recycler exists only when hasRightRecyclerView is true, which the `!!` relies
        // on.
        if (rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).hasRightRecyclerView)
            notifyStreamAction(rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).rightRecyclerView!!, StreamEvent.Refresh())
    }

    fun highlightSelected() {
        // highlight currently selected stream in featured stream
        localStream.setIsPinned(true)
        callParticipants.getUserStreams().firstOrNull { it == currentParticipant }?.setIsPinned(true)
        notifyStreamAction(rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView, StreamEvent.Refresh()) { index ->
            leftAdapter.getAdapterItem(index).setCurrentStream(currentParticipant)
            leftAdapter.notifyAdapterItemChanged(index, StreamEvent.Refresh())
        }
    }

    private fun updateAdapter(newList: MutableList<ParticipantStream>, adapter: FastItemAdapter<StreamSubscriberItem>) {
        // clear all
        if (newList.isEmpty()) rootView.post(ClearAdapterRunnableAlt(adapter))
        else {
            // update partially only if there are changes
            val oldList = adapter.adapterItems.map { it.subscriber }
            val newStreams = newList.map { findSubscriber(it.stream) }
            // Rebuilding is skipped when the subscribers are unchanged in the same order. Mirror
            // and audio level are then left as they are.
            if (oldList == newStreams)
                return

            val newItems = newList.mapIndexed { _, it ->
                val subscriber = findSubscriber(it.stream)
                // Thumbnails always show streams unmirrored and start with a zero audio level.
                it.setMirror(false)
                it.setAudioLevel(0)
                StreamSubscriberItem(subscriber, it)
            }

            // Diffing keeps the views of unchanged items instead of resetting the whole list.
            FastAdapterDiffUtil.set(adapter, FastAdapterDiffUtil.calculateDiff(adapter, newItems))
        }
    }

    private var currentIndex = 0
    fun setScrollPosition(position: Int) {
        currentIndex = position
    }

    private lateinit var handler: WeakHandler
    fun setHandler(handler: WeakHandler) {
        this.handler = handler
    }

    private fun findStreamById(streamId: String): ParticipantStream? {
        // Remote streams are searched before the local stream. An unknown id gives null.
        return callParticipants.getAllUserStreams().firstOrNull { it.stream.streamId == streamId } ?: (if (streamId == localStream.stream.streamId) localStream else null)
    }

    private fun handlePointerEvent(pointerEvent: PointerEvent) {
        val userStream = findStreamById(pointerEvent.streamId) ?: return
        // Pointers on the user's own stream are dropped while the local camera video is off.
        if (userStream.isMyUserStream && publisher.capturer?.video?.videoEnabled == false)
            return

        // Coordinates are mirrored to match a mirrored local preview.
        val wrap = if (userStream.isMyUserStream && isLocalMirrored()) pointerEvent.mirror() else pointerEvent
        // This throws if the requester has no user alias.
        val currentUserDetails = callParticipants.getUserDetails(wrap.requester.user.userAlias!!)
        if (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).isShown && userStream.isMyUserStream) {
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).avatarView.visibility = View.GONE
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).streamView.scaleType = ScaleType.FIT
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)
                .updatePointerPosition(currentUserDetails, wrap, textureView)
            return
        }

        // A stream that is not in the big preview is routed to whichever list holds it. A stream
        // in neither list gets no pointer.
        if (!hasBigPreview || rootView.findViewById<FullScreenUserStreamPreview>(
                R.id.big_preview
            ).userStream != userStream
        ) {
            when {
                callParticipants.getFeaturedStreamIds().contains(userStream.stream.streamId) -> {
                    notifyUserStreamAction(rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView, StreamEvent.RemotePointer(wrap, currentUserDetails), userStream)
                    // Without featuredAdapter only the left recycler is notified.
                    if (featuredAdapter == null) return
                    notifyUserStreamAction(rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).rightRecyclerView!!, StreamEvent.RemotePointer(wrap, currentUserDetails), userStream)
                }

                callParticipants.getThumbnailStreamIds().contains(userStream.stream.streamId) -> {
                    notifyUserStreamAction(rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view), StreamEvent.RemotePointer(wrap, currentUserDetails), userStream)
                }
            }
            return
        }

        rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).updatePointerPosition(currentUserDetails, wrap, rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).video!!)
    }

    companion object Statics {
        /**
         * This is shared by every instance. Zero makes the anchor slide instant.
         */
        var animationDuration = 0L
    }
}

package com.privator.android_sdk.call.streams

import android.animation.AnimatorSet
import android.content.res.Configuration
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Space
import androidx.recyclerview.widget.RecyclerView
import com.privator.android_common.proximity_listener.ProximitySensorListener
import com.privator.android_sdk.R
import com.privator.android_sdk.call.featured.FeaturedStreamItem
import com.privator.android_sdk.call.featured.FeaturedStreamItem.FeaturedStreamListener
import com.privator.android_sdk.call.featured.StreamSubscriberItem
import com.privator.android_sdk.call.featured.StreamSubscriberItem.StreamEvent
import com.privator.android_sdk.call.featured.StreamSubscriberItem.StreamEvent.Muted
import com.privator.android_sdk.call.featured.StreamSubscriberItem.StreamEvent.Stop
import com.privator.android_sdk.call.featured.StreamSubscriberItem.StreamEvent.Unmuted
import com.privator.android_sdk.call.model.ParticipantStream
import com.privator.android_sdk.call.streams2.StreamsViewModel
import com.privator.android_sdk.call.ui.FeaturedStreamsView
import com.privator.android_sdk.call.ui.FullScreenUserStreamPreview
import com.privator.android_sdk.call.ui.HideableTopAnchor
import com.privator.android_sdk.call.ui.SmallLocalPreview
import com.privator.android_sdk.utils.provider.UserDetails
import com.privator.android_sdk.utils.transform.TextureViewZoomController.ZoomState
import com.privator.communication_center.call_client.CallClient
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.room.Room
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.subscriber.SubscriberObserver
import com.privator.core_av.subscriber.SubscriberState
import com.privator.core_av.view.VideoStreamView
import com.privator.sdk_design.bottom_sheet.view.PrivatorBottomSheetLayout
import com.privator.sdk_design.call.imageviews.PrivatorAvatarImageView
import com.privator.sdk_design.call.widgets.PrivatorCallInfoWidget
import com.privator.sdk_design.call.widgets.PrivatorCallUserInfoWidget
import com.privator.sdk_design.extensions.CORNER
import com.privator.sdk_design.extensions.animateToCorner
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import kotlin.r

internal class StreamsViewController : PublisherObserver, SubscriberObserver, ProximitySensorListener {

    private lateinit var rootView: View
    private lateinit var room: Room
    private lateinit var callParticipants: StreamsViewModel
    private lateinit var coroutineScope: Lazy<Long>
    private lateinit var onClose: () -> Unit

    // listener passed to the full screen preview
    private lateinit var fullScreenPreviewListener: RecyclerListener
    private lateinit var itemFactory: FeaturedStreamListener
    private lateinit var bindEventHook: PreviewTouchHook

    private lateinit var leftAdapter: FastItemAdapter<FeaturedStreamItem>
    private var featuredAdapter: FastItemAdapter<FeaturedStreamItem>? = null
    private var localStream: ParticipantStream? = null

    private var thumbnailsAdapter: FastItemAdapter<StreamSubscriberItem>? = null
    private var animatorSet: AnimatorSet? = null

    private lateinit var textureView: Lazy<TextureView>
    internal var inPipMode = false
    var hasActiveCall: Boolean = false


    /**
     * Sets the top anchor height to the user info height of the first fully visible stream.
     * In landscape without the right adapter every position is checked, otherwise only the first one.
     * Returns whether such a stream was found.
     */
    private fun scrollToFirstVisibleStream(adapter: FastAdapter<FeaturedStreamItem>?, recycler: RecyclerView?): Boolean {
        return when {
            // A missing adapter or recycler, or an empty adapter, returns false without touching
            // the anchor.
            adapter == null || adapter.itemCount == 0 || recycler == null -> false
            // In landscape with no right adapter, positions are scanned in order and the anchor
            // takes the user info height of the first fully visible one; the scan stops at that
            // first hit.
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
                // Otherwise only position 0 is checked, and the anchor height is left unchanged
                // when that item is not fully visible.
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
        // requestLayout only schedules a new layout pass, so the height read here is the one from
        // the last pass; it is 0 when no view is bound at that position.
        userInfo?.requestLayout()
        return userInfo?.height ?: 0
    }

    /**
     * Stops the animations of every visible user info and hides it.
     */
    private fun resetUserInfoAnimations(recycler: RecyclerView) {
        // With no adapter the range is 0..-1, so nothing is visited.
        for (position in 0..(recycler.adapter?.itemCount ?: -1)) {
            val view = recycler.layoutManager?.findViewByPosition(position)
            val userInfo = view?.findViewById<PrivatorCallUserInfoWidget>(R.id.user_info)
            userInfo?.let {
                // User info already hidden is skipped, so its animation and timer are not touched.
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
        // The count is read once, so items added while notifying are not visited.
        val itemCount = recycler.adapter!!.itemCount
        while (position < itemCount) {
            // The recycler's adapter must be a FastAdapter, otherwise this cast throws.
            val adapter = recycler.adapter as FastAdapter<StreamSubscriberItem>
            val adapterItem = adapter.getItem(position)
            // Every matching position is notified, not only the first; a null userStream matches
            // items whose stream is also null.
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
            // ViewGroups are only recursed into, so their own callbacks and animations stay as
            // they are.
            if (child is ViewGroup)
                clearChildCallbacks(child)
            else {
                (child?.tag as? r<*>)?.also {
                    child.removeCallbacks(it.d() as Runnable?)
                }
                child?.clearAnimation()
            }
        }
    }

    /**
     * Configure the view according to portrait/landscape orientation
     */
    fun applyOrientation(newConfig: Configuration?) {
        // A null configuration changes nothing, not even the top anchor.
        if (newConfig == null) return

        animateTopAnchor()

        when {
            // Up to 3 featured streams follow the orientation: row in landscape, column in
            // portrait.
            callParticipants.featuredStreams.size <= 3 -> {
                val leftRecyclerView = rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.getLeftRecyclerView()
                (leftRecyclerView?.layoutManager as? FlexboxLayoutManager)?.flexDirection =
                    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) FlexDirection.ROW else FlexDirection.COLUMN

                featuredAdapter?.also {
                    val rightRecyclerView = rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.getRightRecyclerView()
                    (rightRecyclerView?.layoutManager as? FlexboxLayoutManager)?.flexDirection =
                        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) FlexDirection.ROW else FlexDirection.COLUMN
                }
            }
            // With exactly 4 featured streams both lists are always column; above 4 the flex
            // directions are left as they are.
            callParticipants.featuredStreams.size == 4 -> {
                val leftRecyclerView = rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.getLeftRecyclerView()
                (leftRecyclerView?.layoutManager as? FlexboxLayoutManager)?.flexDirection = FlexDirection.COLUMN

                featuredAdapter?.also {
                    val rightRecyclerView = rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.getRightRecyclerView()
                    (rightRecyclerView?.layoutManager as? FlexboxLayoutManager)?.flexDirection = FlexDirection.COLUMN
                }
            }
        }

        // Flex directions are set before the adapters are rebound and the items refreshed.
        bindFeaturedAdapters()

        // Throws if the featured streams view or its left recycler is missing.
        rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.getLeftRecyclerView()!!.also {
            refreshRecyclerItems(it)
        }
        featuredAdapter?.also {
            rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.getRightRecyclerView()!!.also {
                refreshRecyclerItems(it)
            }
        }

        setTopAnchorVisible(hasFeaturedAdapters())

        adjustSmallPreviewCorner()
        updateThumbnails()
    }

    /**
     * Hides the avatar, adds the local stream to the participants and hides the small local preview.
     */
    private fun showReconnecting(isReconnecting: Boolean = false) {
        // A reconnect does not set hasActiveCall; every other step runs in both cases.
        if (!isReconnecting) hasActiveCall = true

        rootView.findViewById<PrivatorAvatarImageView>(R.id.image).visibility = View.GONE
        // localStream may still be null here and is passed on as is.
        callParticipants.addMyUserStream(localStream)

        // reconfigure small preview
        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).animateToCorner(
            CORNER.BOTTOM_RIGHT,
            rootView.findViewById<PrivatorBottomSheetLayout>(R.id.coordinator_layout),
            rootView.findViewById<HideableTopAnchor>(R.id.top_anchor),
            rootView.findViewById<Space>(R.id.bottom_anchor),
            false
        )

        clearThumbnailsPadding()
        // The preview is moved to the bottom right corner first and then hidden.
        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).visibility = View.GONE
        setTopAnchorVisible(true)
    }

    /**
     * Show [userStreams] in the full screen preview.
     */
    fun showFullScreenStream(userStreams: ParticipantStream, zoomState: ZoomState? = null, streamView: VideoStreamView) {
        rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview).showStream(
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

    fun updateUsers(usersDetailsList: Iterable<UserDetails>) {
        callParticipants.userDetails = usersDetailsList
        updateLocalParticipant()
    }

    private fun setSubscriberMuted(subscriber: Subscriber, muted: Boolean) {
        // leftAdapter is cast to the subscriber item type; the thumbnails adapter may be null,
        // which the helper treats as empty.
        setMutedInSubscriberAdapter(leftAdapter as FastItemAdapter<StreamSubscriberItem>, subscriber, muted)
        setMutedInSubscriberAdapter(thumbnailsAdapter, subscriber, muted)
        featuredAdapter?.also { setMutedInSubscriberAdapter(it as FastItemAdapter<StreamSubscriberItem>, subscriber, muted) }
    }

    private fun setMutedInSubscriberAdapter(adapter: FastItemAdapter<StreamSubscriberItem>?, subscriber: Subscriber, muted: Boolean) {
        if (adapter == null || (adapter.itemCount == 0)) return
        for (position in 0 until adapter.itemCount) {
            val item = adapter.getAdapterItem(position)
            // Only the first item holding this subscriber is notified.
            if (item.subscriber != subscriber) continue
            // A new event instance is created for every notification.
            adapter.notifyAdapterItemChanged(position, if (muted) Muted() else Unmuted())
            break
        }
    }

    private fun setMutedInPublisherAdapter(adapter: FastItemAdapter<FeaturedStreamItem>?, publisher: Publisher, muted: Boolean) {
        if (adapter == null || (adapter.itemCount == 0)) return
        for (position in 0 until adapter.itemCount) {
            val item = adapter.getAdapterItem(position)
            // Only the first item holding this publisher is notified.
            if (item.publisher != publisher) continue
            adapter.notifyAdapterItemChanged(position, if (muted) Muted() else Unmuted())
            break
        }
    }

    private fun resetStreamItems(adapter: FastItemAdapter<StreamSubscriberItem>?) {
        if (adapter == null || (adapter.itemCount == 0)) return
        for (position in 0 until adapter.itemCount) {
            // Every item gets a Stop event, whatever its stream.
            adapter.notifyAdapterItemChanged(position, Stop())
        }
    }

    /**
     * The observer callbacks below take no action in this controller.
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

    private val timeout: Long
        get() = coroutineScope.value.toLong()

    private fun getTextureView(): TextureView {
        return textureView.value
    }

    companion object {
        /**
         * Shared by every instance, since it lives in the companion object and can be reassigned.
         */
        var animationDuration = 150L
    }
}

package com.privator.android_sdk.call.streams

import android.animation.AnimatorSet
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.privator.android_common.proximity_listener.ProximitySensorListener
import com.privator.android_sdk.R
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.featured.FeaturedStreamItem
import com.privator.android_sdk.call.featured.StreamSubscriberItem
import com.privator.android_sdk.call.model.ParticipantStream
import com.privator.android_sdk.call.model.ScreenSize
import com.privator.android_sdk.call.model.isMyStream
import com.privator.android_sdk.call.model.isMyUserStream
import com.privator.android_sdk.call.streams2.StreamsViewModel
import com.privator.android_sdk.call.ui.FeaturedStreamsView
import com.privator.android_sdk.call.ui.HideableTopAnchor
import com.privator.android_sdk.call.ui.SmallLocalPreview
import com.privator.android_sdk.call.ui.ThumbnailsRecyclerView
import com.privator.android_sdk.call.ui.show
import com.privator.core_av.Stream
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.room.Room
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.subscriber.SubscriberObserver
import com.privator.core_av.view.VideoStreamView
import com.privator.sdk_design.call.widgets.PrivatorCallInfoWidget
import com.privator.sdk_design.call.widgets.PrivatorCallUserInfoWidget
import com.google.android.flexbox.FlexboxLayoutManager
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter

class StreamsViewController(
        view: View,
        private val room: Room,
        private var publisher: Publisher,
        private val callParticipants: StreamsViewModel,
        previewListener: PreviewEventListener? = null,
        private var isInFullScreen: Boolean = false
) : PublisherObserver, SubscriberObserver, ProximitySensorListener {

    /**
     * The layout params are mutated and reassigned, then requestLayout applies the new height.
     */
    private fun setTopAnchorHeight(height: Int) {
        rootView.findViewById<HideableTopAnchor>(R.id.top_anchor).layoutParams.apply {
            this.height = height
            rootView.findViewById<HideableTopAnchor>(R.id.top_anchor).layoutParams = this
        }
        rootView.findViewById<HideableTopAnchor>(R.id.top_anchor).requestLayout()
    }

    private fun isItemFullyVisible(recyclerView: RecyclerView, position: Int): Boolean {
        // Returns true only when the item is laid out and its user info is fully opaque. Positions
        // that are not laid out return false.
        return (recyclerView.layoutManager?.findViewByPosition(position)?.findViewById(R.id.user_info) as PrivatorCallUserInfoWidget?)?.alpha == 1F
    }

    private fun refreshRecyclerItems(recyclerView: RecyclerView) {
        if (recyclerView.adapter == null || recyclerView.adapter?.itemCount == 0)
            return

        for (position in 0 until recyclerView.adapter?.itemCount!!)
            (recyclerView.adapter as FastAdapter<StreamSubscriberItem>).notifyAdapterItemChanged(position, StreamSubscriberItem.StreamEvent.Reset())
    }

    private var hasPendingCall = false

    private var bigLocalEnabled = false

    private var animatorSet: AnimatorSet? = null
    fun onPipModeChanged(isInPipMode: Boolean) {

        inPipMode = true

        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).updateSize()
        rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).updateHeight()

        // Only the big local preview needs closing. The size updates above run in every case.
        if (!bigLocalEnabled) return

        // Listeners are removed before cancel so the animator's cancel and end callbacks do not
        // run before onClose.
        animatorSet?.removeAllListeners()
        animatorSet?.cancel()
        onClose()
    }

    private var inPipMode = false

    private var featuredAdapter: FastItemAdapter<FeaturedStreamItem>? = null

    private var thumbnailsAdapter: FastItemAdapter<StreamSubscriberItem>? = null

    private var currentIndex = 0


    private var hasBigPreview = false

    private var hasActiveCall = false

    private fun refreshItems(adapter: FastItemAdapter<StreamSubscriberItem>?) {
        if (adapter == null || adapter.itemCount == 0) return
        for (position in 0 until adapter.itemCount) {
            adapter.notifyAdapterItemChanged(position, StreamSubscriberItem.StreamEvent.FadeOut())
        }
    }

    private fun showCallInfoWidget(onDismiss: (() -> Unit)? = null) {
        // The widget is never shown while picture-in-picture is active.
        if (PrivatorCallActivity.getInstance()?.isPipActive == true) return
        rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget).show(rootView.context as Activity, room) {
            // The top anchor follows whether the widget is still showing when the callback runs.
            setTopAnchorVisible(rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget).isShowing)
            onDismiss?.invoke()
        }
    }

    fun setPublisher(publisher: Publisher) {
        // The same instance returns early, so its observer is not removed and re-added.
        if (publisher == this.publisher)
            return

        updateStreamLayout()

        // The old publisher is detached before the field changes, and the new one is attached only
        // after the local participant is updated.
        this.publisher.removePublisherObserver(this)
        this.publisher = publisher
        updateLocalParticipant()
        publisher.addPublisherObserver(this)
        (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).findCachedViewById(R.id.small_local_stream) as VideoStreamView?)?.stop()

        layoutLocalPreview()

        // The featured stream is replaced for an active, pending or full-screen call. The
        // reconnecting state shows only for pending or full screen.
        if (hasActiveCall || hasPendingCall || isInFullScreen) {
            callParticipants.replaceFeaturedStream(currentParticipant)
            showReconnecting(hasPendingCall || isInFullScreen)
        }

        bindFeaturedAdapters()
    }

    private fun ParticipantStream.isPublisherUser(): Boolean {
        // Both roomUser values are force-unwrapped, so a stream without a room user, or a
        // publisher without a stream, throws.
        return stream.roomUser!!.userAlias == publisher.stream?.roomUser!!.userAlias
    }

    private fun updateStreams(streams: Pair<List<ParticipantStream>, List<ParticipantStream>>) {
        // Streams resume only when neither list holds the local user's stream and no full screen,
        // pending call or big preview is active.
        val isPublisher = streams.first.any { it.isPublisherUser() } or streams.second.any { it.isPublisherUser() }
        if (!isInFullScreen && !hasPendingCall && !isPublisher && !hasBigPreview)
            resumeStreams()

        submitFeaturedStreams(streams.first, leftAdapter)
        rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView.visibility = if (callParticipants.primaryStreams?.isNotEmpty() == true) View.VISIBLE else View.GONE

        // The secondary adapter is created on the first non-empty secondary list. Until then an
        // empty list stops here, skipping the orientation pass.
        if (streams.second.isEmpty() && featuredAdapter == null) return
        if (rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).rightRecyclerView?.adapter == null) {
            featuredAdapter = createFeaturedAdapter()
            rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).rightRecyclerView?.adapter = featuredAdapter
        }
        rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).rightRecyclerView?.visibility = if (streams.second.isEmpty()) View.GONE else View.VISIBLE
        submitFeaturedStreams(streams.second, featuredAdapter!!)
        rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).rightRecyclerView?.visibility = if (callParticipants.secondaryStreams?.isNotEmpty() == true) View.VISIBLE else View.GONE

        applyOrientation(rootView.context.resources.configuration)
    }

    private fun updateThumbnails(thumbnailStreams: List<ParticipantStream>) {

        if (thumbnailsAdapter == null) {
            thumbnailsAdapter = createLeftAdapter()
            rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).adapter = thumbnailsAdapter
        }

        // This is measured before updateAdapter changes itemCount. A longer list scrolls back to
        // the first thumbnail.
        val shouldScrollFirst = thumbnailStreams.size > (thumbnailsAdapter?.itemCount
                ?: 0)

        // INVISIBLE rather than GONE keeps the thumbnails' space when empty or in
        // picture-in-picture.
        rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).visibility = when {
            thumbnailStreams.isEmpty() -> View.INVISIBLE
            else -> if (PrivatorCallActivity.getInstance()?.isPipActive == true) View.INVISIBLE else View.VISIBLE
        }

        updateAdapter(thumbnailStreams, thumbnailsAdapter!!)

        // Posted so the scroll runs after the recycler has laid out the new items.
        if (shouldScrollFirst) rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).post {
            rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view).scrollToPosition(0)
        }
    }

    // Featured items get an offset equal to the call info widget's bottom while it is showing.
    private fun updateInfoWidgetOffsets(recyclerView: RecyclerView?, adapter: FastAdapter<FeaturedStreamItem>?) {
        if (adapter == null || recyclerView == null) return
        (0 until adapter.itemCount).forEach { index ->
            adapter.getItem(index).participantStream.apply {
                // Prominence is recomputed against the current featured size and layout mode, and
                // slots that are not prominent get offset 0.
                if (isFeaturedPosition(rootView.context, callParticipants.featuredStreams.size, index, callParticipants.layoutMode)) {
                    isSpeaking = true
                    audioLevel = if (rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget)?.isShowing == true) rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget).bottom else 0
                } else {
                    isSpeaking = false
                    this.audioLevel = 0
                }
            }
            // The payload lets the item update in place instead of a full rebind.
            adapter.notifyAdapterItemChanged(index, StreamSubscriberItem.StreamEvent.Reset())
        }
    }

    /**
     * Decides whether a featured slot is prominent. MINIMIZED never is and FULL_SCREEN always is.
     * In portrait, only position 0 qualifies. In MEDIUM landscape, positions 0 and 1 qualify only
     * when exactly two streams are featured. In LARGE landscape, with up to three streams every
     * position below 3 qualifies, and with four streams only position 0 does.
     */
    private fun isFeaturedPosition(context: Context, featuredStreamsCurrentSize: Int, featuredPosition: Int, configuration: ScreenSize): Boolean {
        val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        return when (configuration) {
            ScreenSize.MINIMIZED -> false

            ScreenSize.MEDIUM -> (isLandscape && featuredPosition < 2 && featuredStreamsCurrentSize == 2)
                    || (!isLandscape && (featuredPosition == 0))

            ScreenSize.LARGE -> (isLandscape && featuredPosition < 3 && featuredStreamsCurrentSize <= 3)
                    || (featuredStreamsCurrentSize == 4 && featuredPosition == 0)
                    || (!isLandscape && (featuredPosition == 0))

            ScreenSize.FULL_SCREEN -> true
        }
    }

    private fun submitFeaturedStreams(newList: List<ParticipantStream>, adapter: FastItemAdapter<FeaturedStreamItem>) {

        // An empty list clears the adapter on a later frame through rootView.post rather than
        // immediately.
        if (newList.isEmpty())
            rootView.post(ClearAdapterRunnable(adapter))
        else if (adapter.adapterItems.map { if (it.participantStream.isMyUserStream()) it.publisher else it.subscriber } != newList.map { if (it.stream.isMyStream()) publisher else it.stream.findSubscriber() })
            newList.mapIndexed { index, it ->
                val isPublisher = it.stream.roomUser!!.userAlias == publisher.user.userAlias
                FeaturedStreamItem(subscriber = if (!isPublisher) it.stream.findSubscriber() else null, publisher = if (isPublisher) publisher else null, participantStream = it.apply {
                    // isSpeaking carries the prominent-slot flag here, and audioLevel carries a
                    // top offset equal to the call info widget's height while it shows, or 0
                    // otherwise.
                    isSpeaking = isFeaturedPosition(rootView.context, callParticipants.featuredStreams.size, index, callParticipants.layoutMode)
                    audioLevel = if (isSpeaking && rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget).isShowing) rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget)?.height
                            ?: 0 else 0
                })
            }.run {
                adapter.set(this)
            }
    }

    private fun Stream.findSubscriber(): Subscriber? {
        return room.getSubscriber(this)
    }


    // Returns the view showing the local user's stream, if it is laid out.
    private fun findVideoStreamView(adapter: FastAdapter<FeaturedStreamItem>?, layoutManager: FlexboxLayoutManager?): VideoStreamView? {
        // Returns the first local match, or null when the adapter or layout manager is missing or
        // that item is not laid out.
        if (adapter == null || layoutManager == null) return null

        adapter.itemCount.let { itemCount ->
            (0 until itemCount).forEach { index ->
                if (adapter.getItem(index)?.participantStream?.stream?.isMyStream() == true)
                    return layoutManager.findViewByPosition(index)?.findViewById<VideoStreamView>(R.id.stream_view)
            }
        }
        return null
    }



}

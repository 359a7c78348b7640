package com.privator.android_sdk.call.streams

import android.animation.AnimatorSet
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.privator.android_common.proximity_listener.ProximitySensorListener
import com.privator.android_sdk.R
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.featured.FeaturedStreamItem
import com.privator.android_sdk.call.featured.StreamSubscriberItem
import com.privator.android_sdk.call.model.ParticipantStream
import com.privator.android_sdk.call.streams2.StreamsViewModel
import com.privator.android_sdk.call.ui.FeaturedStreamsView
import com.privator.android_sdk.call.ui.SmallLocalPreview
import com.privator.android_sdk.call.ui.ThumbnailsRecyclerView
import com.privator.android_sdk.call.ui.bindImage
import com.privator.android_sdk.call.ui.show
import com.privator.android_sdk.client.PrivatorSDKClient
import com.privator.android_sdk.sound.playSingleVibration
import com.privator.android_sdk.sound.stopConnectCallSound
import com.privator.communication_center.call.CallType
import com.privator.communication_center.call.participant.OnCallParticipantObserver
import com.privator.communication_center.call_client.CallClient
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomState
import com.privator.core_av.subscriber.SubscriberObserver
import com.privator.core_av.view.VideoStreamView
import com.privator.sdk_design.bottom_sheet.view.PrivatorBottomSheetLayout
import com.privator.sdk_design.call.imageviews.PrivatorAvatarImageView
import com.privator.sdk_design.call.widgets.PrivatorCallInfoWidget
import com.privator.sdk_design.extensions.CORNER
import com.privator.sdk_design.extensions.OnDoubleClickListener
import com.privator.sdk_design.extensions.dp2px
import com.privator.sdk_design.extensions.getCurrentCorner
import com.privator.sdk_design.extensions.isFloating
import com.privator.sdk_design.extensions.makeFloating
import com.privator.sdk_design.extensions.setHasDoubleTapListener
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter

class StreamsViewController : PublisherObserver, SubscriberObserver, ProximitySensorListener {

    companion object {

        const val TAG = "StreamsViewController"

        const val AUTO_HIDE_DELAY = 3 * 1000L

        private var animationDuration = 0L
    }

    private val leftAdapter: FastItemAdapter<FeaturedStreamItem> = FastItemAdapter()

    private var featuredAdapter: FastItemAdapter<FeaturedStreamItem>? = null

    private var hasBigPreview = false

    private var hasActiveCall = false

    private var isFullScreenActive = false

    private var isInitialized = false

    private var hasPendingCall = false

    private var inPipMode = false

    private lateinit var callParticipants: StreamsViewModel

    private lateinit var rootView: View

    private lateinit var jobScope: Lazy<Any?>

    private var isSmallLocalPreviewMuted = false

    private var thumbnailsAdapter: FastItemAdapter<StreamSubscriberItem>? = null

    private lateinit var localStream: ParticipantStream

    private var animatorSet: AnimatorSet? = null

    private var isAnimating: Boolean = false

    private var isAudioOnly = false

    private var currentIndex: Int = 0

    private var hasPendingUpdate: Boolean = false

    private lateinit var callStateListener: PreviewTouchHook

    private lateinit var participantObserver: OnCallParticipantObserver

    private lateinit var room: Room

    private lateinit var publisher: Publisher

    private lateinit var coroutineScope: Lazy<Any?>

    private fun setupLocalUserImage() {
        val participant = getCurrentParticipant()
        rootView.findViewById<PrivatorAvatarImageView>(R.id.small_local_user_image)
            .bindImage(participant.userDetails)
    }

    private fun setupFloatingPreview() {
        // Bails out unless the local stream view, the coordinator layout and the preview are all
        // present, so the casts and anchors below always resolve.
        if (rootView.findViewById<VideoStreamView>(R.id.small_local_stream) == null || rootView.findViewById<PrivatorBottomSheetLayout>(R.id.coordinator_layout) == null) return

        if (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview) == null) return

        // Skips an already floating preview so it is never made floating twice with duplicate
        // listeners.
        if (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).isFloating()) return

        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).setHasDoubleTapListener(
            true
        )

        // The stream view's tag must hold a Pair of views, whose first and second are passed as
        // anchors; any other tag makes the cast throw.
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
                override fun onSnap(corner: CORNER) {
                    // Snaps are ignored while the preview is hidden, so an invisible preview never
                    // moves the thumbnails.
                    if (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).visibility != View.VISIBLE) return
                    setTopAnchorVisible(isPreviewShown())
                    when (corner) {
                        // A bottom snap realigns the preview only when the left corner is not
                        // shown; a top snap always resets it.
                        CORNER.BOTTOM_RIGHT -> if (!isShowingLeftCorner()) alignPreviewBottomRight()
                        CORNER.BOTTOM_LEFT -> if (!isShowingLeftCorner()) alignPreviewBottomLeft()
                        CORNER.TOP_LEFT -> resetCorner()
                        CORNER.TOP_RIGHT -> resetCorner()
                    }
                    // Posted to the thumbnails list so the refresh runs after the snap has been
                    // laid out.
                    rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)
                        .post { updateThumbnails();adjustSmallPreviewCorner() }
                }

                override fun onUnHooked(fromCorner: CORNER) {
                    resetCorner()
                    rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)
                        .post { updateThumbnails() }
                }
            },
            View.OnClickListener { setSwitching() },
            object : OnDoubleClickListener {
                override fun onDoubleClick() {
                    updateSmallPreviewStream()
                }
            }
        )
    }

    private fun setupCallInfoWidget() {
        // Audio-only calls get no vibration, info widget or sound stop from here.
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

        // The local preview is laid out here only before full screen is active and when the big
        // stream view exists.
        if (isFullScreenActive) return

        if (rootView.findViewById<VideoStreamView>(R.id.big_local_stream) != null) layoutLocalPreview()
    }

    private fun resumeStreams() {
        // Runs only in full screen and while the room is not being disposed. Clearing
        // hasActiveCall first keeps layoutLocalPreview from returning early.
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

    private fun detachBigLocalStream() {
        (rootView.findViewById<VideoStreamView>(R.id.big_local_stream)
            ?.parent as? ViewGroup)?.removeView(rootView.findViewById<VideoStreamView>(R.id.big_local_stream))
    }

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

    private fun isBigPreviewAllowed(): Boolean {
        // A missing activity counts the same as a finishing one, and below the same holds for
        // picture-in-picture.
        if (PrivatorCallActivity.getInstance()?.isFinishing != false) return false

        if (PrivatorCallActivity.getInstance()?.isPipActive() != false) return false

        if (isAnimating) return false

        if (hasActiveCall) return false

        // The session user must exist and have canVideo set to exactly true.
        if (CallClient.instance.sessionUser?.canVideo != true) return false

        if (isSmallLocalPreviewMuted) return false

        // AUDIO_VIDEO always allows it. AUDIO_UPGRADABLE allows it only once the participant
        // matching the publisher's alias has upgraded. Any other type never does.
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
     * Nothing is laid out while a call is active or a big preview is already set.
     */
    private fun layoutLocalPreview() {
        if (hasActiveCall) return

        if (hasBigPreview) return

        setupFloatingPreview()

        setupLocalUserImage()

        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.streamView?.setCornerRadius(
            rootView.context.dp2px(16f)
        )

        // With a big preview allowed, only the small preview is faded, and isFullScreenActive
        // stays false.
        if (isBigPreviewAllowed()) {
            fadeSmallPreviewIfNeeded()
            return
        }

        detachBigLocalStream()

        // The preview container is shown only when an activity exists and picture-in-picture is
        // off. The stream view inside it is hidden either way.
        if (PrivatorCallActivity.getInstance()?.isPipActive() == false)
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.visibility =
                View.VISIBLE

        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)
            .findViewById<VideoStreamView>(R.id.small_local_stream)
            ?.visibility = View.GONE

        adjustSmallPreviewCorner()

        // Set last, so resumeStreams reruns this only after a full layout.
        isFullScreenActive = true
    }

    private fun bindFeaturedAdapters() {
        updateInfoWidgetOffsets(rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView, leftAdapter)
        if (!rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).hasRightRecyclerView) return
        // The non-null assertion relies on hasRightRecyclerView being checked just above.
        updateInfoWidgetOffsets(rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).rightRecyclerView!!, featuredAdapter)
    }

    private fun updateLocalParticipant() {
        localStream.setStream(publisher.stream)
        localStream.setUserDetails(
            callParticipants.getUserDetails(
                PrivatorSDKClient.instance.myAlias!!
            )
        )
    }

    private fun updateThumbnails() {
        // With no items nothing is refreshed, and with one only position 0 is refreshed. With
        // more, the refreshed end depends on the preview's corner.
        when (thumbnailsAdapter?.itemCount ?: 0) {
            0 -> Unit
            1 -> thumbnailsAdapter?.notifyItemChanged(0)
            else -> {
                when (rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).getCurrentCorner()) {
                    CORNER.BOTTOM_RIGHT, CORNER.BOTTOM_LEFT -> {
                        thumbnailsAdapter?.notifyItemRangeChanged(
                            (thumbnailsAdapter?.itemCount ?: 1) - 1,
                            2
                        )
                        val layoutManager =
                            rootView.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)?.layoutManager as? LinearLayoutManager
                        val lastVisibleItem = layoutManager?.findLastVisibleItemPosition()

                        // The list follows the end only if the user was already at one of the last
                        // two positions. With 5 items and position 3 or 4 last visible, it scrolls
                        // to 4.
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

                        // Likewise for the start: with position 0 or 1 first visible, the list
                        // returns to 0.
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


}

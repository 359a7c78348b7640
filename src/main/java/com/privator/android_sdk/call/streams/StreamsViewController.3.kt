package com.privator.android_sdk.call.streams

import android.animation.AnimatorSet
import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.proximity_listener.ProximitySensorListener
import com.privator.android_sdk.R
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.featured.FeaturedStreamItem
import com.privator.android_sdk.call.featured.StreamSubscriberItem
import com.privator.android_sdk.call.model.ParticipantStream
import com.privator.android_sdk.call.streams2.StreamsViewModel
import com.privator.android_sdk.call.ui.FeaturedStreamsView
import com.privator.android_sdk.call.ui.FullScreenUserStreamPreview
import com.privator.android_sdk.call.ui.SmallLocalPreview
import com.privator.android_sdk.sound.playConnectCallSound
import com.privator.android_sdk.sound.stopConnectCallSound
import com.privator.android_sdk.utils.isFrontCameraSelected
import com.privator.android_sdk.utils.runOnUiThread
import com.privator.communication_center.call.participant.OnCallParticipantObserver
import com.privator.communication_center.call_client.CallClient
import com.privator.communication_center.live_pointer.TorriVik
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.room.Room
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.subscriber.SubscriberObserver
import com.privator.core_av.view.ScaleType
import com.privator.core_av.view.VideoStreamView
import com.privator.sdk_design.call.widgets.PrivatorCallInfoWidget
import com.privator.sdk_design.call.widgets.PrivatorCallUserInfoWidget
import com.privator.sdk_design.extensions.CORNER
import com.privator.sdk_design.extensions.currentCorner
import com.privator.sdk_design.extensions.dp2px
import com.privator.sdk_design.extensions.getScreenSize
import com.privator.sdk_design.extensions.getStatusBarHeight
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook

/**
 * Reacts to the local publisher, subscribers and the proximity sensor, and keeps the featured,
 * left and thumbnail stream lists and the local previews in step.
 */
internal class StreamsViewController : PublisherObserver, SubscriberObserver,
    ProximitySensorListener {
    private lateinit var room: Room
    private lateinit var callParticipants: StreamsViewModel

    private lateinit var rootView: View
    private lateinit var publisher: Publisher
    private var isAudioOnly: Boolean = false
    private var currentIndex: Int = -1
    private var hasPendingUpdate: Boolean = false
    private var hasBigPreview: Boolean = false
    private var isInFullScreen: Boolean = false
    private var hasActiveCall: Boolean = false
    private var hasPendingCall: Boolean = false
    private var thumbnailsAdapter: FastItemAdapter<StreamSubscriberItem>? = null

    // While the device is near the proximity sensor during a pending call, the activity is switched over.
    private fun handleProximityChange(proximityState: Boolean) {
        isSmallLocalPreviewMuted = proximityState
        // hasPendingUpdate records that the connect sound was started. The stop branch then runs
        // only once, and only after a matching start.
        if (isSmallLocalPreviewMuted && hasPendingCall && !isInFullScreen) {
            hasPendingUpdate = true
            PrivatorCallActivity.getInstance()?.playConnectCallSound()
        } else if (hasPendingUpdate) {
            PrivatorCallActivity.getInstance()?.stopConnectCallSound(false)
            hasPendingUpdate = false
        }
    }

    companion object {
        const val FEATURED_HEIGHT_DIVISOR: Float = 4.0f
        const val AUTO_HIDE_DELAY: Long = 3000L
        private var animationDuration: Long = 0
    }

    private var isInitialized: Boolean = false
    private var isFullScreenActive: Boolean = false
    private var isLocalStreamFullScreen: Boolean = false
    private var isAnimating: Boolean = false
    private var animatorSet: AnimatorSet? = null
    private var isSmallLocalPreviewMuted : Boolean = false
    private lateinit var coroutineScope: Lazy<*>
    private var callbacks: PreviewEventListener? = null
    private var inPipMode: Boolean = false
    private var featuredAdapter: FastItemAdapter<FeaturedStreamItem>? = null
    private lateinit var leftAdapter: FastItemAdapter<FeaturedStreamItem>
    private lateinit var handler: WeakHandler
    private lateinit var jobScope: Lazy<*>

    // Moves the thumbnails away from the small local preview when it sits in a bottom corner.
    private fun adjustSmallPreviewCorner() {
        val corner = rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).currentCorner
        // Thumbnails are shifted only when the visible small preview sits in a bottom corner. A
        // top corner or a hidden preview clears the padding.
        if (corner != CORNER.TOP_RIGHT && corner != CORNER.TOP_LEFT && rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.visibility == View.VISIBLE) when (corner) {
            CORNER.BOTTOM_LEFT -> alignThumbnailsLeft()
            CORNER.BOTTOM_RIGHT -> alignThumbnailsRight()
            else -> return
        } else clearThumbnailsPadding()
    }

    /**
     * updateStreams runs before the notifications, and the whole block is posted to the UI thread
     * where adapters must be notified.
     */
    fun refreshAllAdapters() {
        runOnUiThread {
            updateStreams()
            thumbnailsAdapter?.notifyDataSetChanged()
            leftAdapter.notifyDataSetChanged()
            featuredAdapter?.notifyDataSetChanged()
        }
    }

    private lateinit var onClose: () -> Unit

    fun updatePreviewIfVisible() {
        if (routeRecognizedPreview()) fadeSmallPreviewIfNeeded()
    }

    fun fadeSmallPreviewIfNeeded() {
        // The small preview is only faded when no call is active or pending, full screen is off
        // and the big preview is not shown.
        if (hasActiveCall || isInFullScreen || hasPendingCall || hasBigPreview) return
        val previewView = rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview) ?: return
        previewView.findViewById<VideoStreamView>(R.id.small_local_stream)?.apply {
            setScaleType(ScaleType.FILL)
            setMirror(isLocalMirrored())
            // Removed before it is added, so repeated calls leave exactly one registration of
            // viewStatusObserver.
            removeViewStatusObserver(viewStatusObserver)
            addViewStatusObserver(viewStatusObserver)

            // Nothing to do when the local stream is already fully shown.
            if (isRendering && previewView.visibility == View.VISIBLE && visibility == View.VISIBLE && alpha == 1.0f) return
            previewView.fadeOut(ShowPreviewAction(previewView, this@StreamsViewController), 0L)
        }
    }

    private lateinit var viewStatusObserver: StreamStatusObserver
    private lateinit var fullScreenPreviewListener: PreviewRecyclerListener
    private lateinit var itemFactory: FeaturedStreamItem.FeaturedStreamListener
    private lateinit var clickEventHook: ClickEventHook<FeaturedStreamItem>
    private lateinit var adapterDataObserver: RecyclerView.AdapterDataObserver
    private lateinit var bindEventHook: ItemClickHook
    private lateinit var callStateListener: PreviewTouchHook

    fun resetFeaturedSelection() {
        localStream2.isSelected = false
        // The current participant is localStream2. Only the matching entry in streams is
        // deselected.
        callParticipants.streams.firstOrNull { it == getCurrentParticipant() }?.isSelected = false
        notifyStreamAction(
            rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView,
            StreamSubscriberItem.Payload.Refresh()
        ) { index ->
            leftAdapter.getAdapterItem(index).updateStream(localStream2)
            leftAdapter.notifyAdapterItemChanged(index, StreamSubscriberItem.Payload.Refresh())
        }
    }

    /**
     * Shows the current participant's stream inside the small local preview's stream view.
     */
    fun updateSmallPreviewStream() = showFullScreenStream(getCurrentParticipant(), null, rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).streamView)

    private lateinit var participantObserver: OnCallParticipantObserver

    open override fun onLocalPublisherConnected(publisher: Publisher, isConnected: Boolean) {
        if (isConnected) setupCallInfoWidget()
        if (hasPendingCall) {
            callbacks?.onPublisherRemoved(isConnected, publisher)
        }
        // isAnimating follows the publisher's connection state.
        isAnimating = isConnected
    }

    open override fun onLocalPublisherVideoMuted(publisher: Publisher, isMuted: Boolean) {
        setMutedInPublisherAdapter(leftAdapter, publisher, isMuted)
        setMutedInPublisherAdapter(featuredAdapter, publisher, isMuted)
    }

    open override fun onLocalSubscriberVideoMuted(subscriber: Subscriber, isMuted: Boolean) {
        setSubscriberMuted(subscriber, isMuted)
    }

    open override fun onProximitySensorChanged(near: Boolean) {
        handleProximityChange(near)
        if (routeRecognizedPreview()) {
            fadeSmallPreviewIfNeeded()
        }
    }

    private fun createFeaturedAdapter() = FastItemAdapter<FeaturedStreamItem>().apply {
        withEventHooks(listOf(clickEventHook, bindEventHook))
        registerAdapterDataObserver(adapterDataObserver)
    }

    private fun createLeftAdapter() = FastItemAdapter<StreamSubscriberItem>().apply {
        withEventHook(callStateListener)
    }

    private lateinit var localStream2: ParticipantStream

    private fun getCurrentParticipant() = localStream2

    private fun computePreviewTopOffset(): Int {
        var topPadding = rootView.context.dp2px(16f) + (rootView.context as Activity).getStatusBarHeight()
        val currentCall = CallClient.getInstance().ongoingCall
        val options = currentCall?.options
        // The call info widget's height is added only for a recorded call. Example: 16dp at
        // density 3 is 48px, plus a 72px status bar, gives 120px, plus the widget height.
        val streamItems: Int = if (currentCall != null && options != null && options.record) {
            rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget).height
        } else 0
        return topPadding + streamItems
    }

    val isShowingLeftCorner: Boolean
        get() = hasActiveCall

    val isActive: Boolean
        get() = hasPendingCall

    private fun isLocalMirrored() = publisher.capturer?.isFrontCameraSelected() ?: false

    // True unless the call activity window covers the whole screen.
    private fun isWindowNotFullScreen(): Boolean {
        val privatorCall = PrivatorCallActivity.getInstance() ?: return true
        if (privatorCall.window?.decorView?.height != rootView.context.getScreenSize().y) return true
        val privatorCall2 = PrivatorCallActivity.getInstance() ?: return true
        return privatorCall2.window?.decorView?.width != rootView.context.getScreenSize().x
    }

    fun isInFullScreen() = isInFullScreen

    fun isFeaturedExpanded() = hasBigPreview

    fun setInFullScreen(value: Boolean) {
        // Setting the same value again does nothing, so repeated calls never queue a second
        // delayed refresh.
        if (isInFullScreen == value) return
        isInFullScreen = value
        if (value) {
            showCallInfoWidget {
                // Posted to the call info widget so its height is laid out before it is used as
                // the top padding of the big preview's user info.
                rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget)?.post {
                    refreshFeaturedStreams()
                    rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview)?.findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info)?.setConsiderSystemAwareHints(false)
                    rootView.findViewById<FullScreenUserStreamPreview>(R.id.big_preview)?.findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info)?.setPadding(0, rootView.findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget).height, 0, 0)
                }
            }
            updateStreamLayout()
            // Runs AUTO_HIDE_DELAY (3000 ms) later, so it first checks that full screen is still
            // on. Otherwise a quick exit would be undone by a stale refresh.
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

    fun setFeaturedExpanded(value: Boolean) {
        hasBigPreview = value
    }

    /**
     * Stored in inPipMode, which isPaused reads back.
     */
    fun setLocalAudioMuted(value: Boolean) {
        inPipMode = value
    }

    /**
     * Stored in isFullScreenActive, which isLocalAudioMuted reads back.
     */
    fun setPaused2(value: Boolean) {
        isFullScreenActive = value
    }

    /**
     * Each adapter step has its own try block, so one failing step does not skip the rest. The
     * handler, publisher observer and view status observer are always released.
     */
    fun release() {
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

        // Pointer events are only stopped when a call is still ongoing.
        CallClient.getInstance().ongoingCall?.let { TorriVik.stopListeningToPointerEvents(it) }
        // Clears every pending message, including the delayed full-screen refresh, so it cannot
        // run after release.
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

        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview).apply {
            findViewById<VideoStreamView>(R.id.small_local_stream)?.removeViewStatusObserver(viewStatusObserver)
        }
        callbacks = null
        animatorSet?.cancel()
        animatorSet = null
    }

    val isPaused: Boolean
        get() = inPipMode

    val isLocalAudioMuted: Boolean
        get() = isFullScreenActive
}

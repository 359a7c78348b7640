/*
 * Borrows a VideoStreamView from its parent layout, shows it full screen inside this view, and
 * puts it back in its old place when the preview ends. show() records the view's parent, index and
 * tag, registers a room observer, fills the user info widget, and either shows the avatar (own
 * stream) or moves the stream view in. The view status observer, the room observer and
 * onRoomActorUpdated then drive the fades, zoom and info visibility through the shared
 * firstFrameRendered flag and userStream. dismiss() does nothing until show() has set userStream;
 * it runs the teardown inside fadeOut's block.
 */
package com.privator.android_sdk.call.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.privator.android_sdk.PrivatorComponent
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.FormatContext
import com.privator.android_sdk.R
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.model.ParticipantStream
import com.privator.android_sdk.call.model.isMyStream
import com.privator.android_sdk.call.model.isMyUserStream
import com.privator.android_sdk.utils.provider.UserDetailsFormatter
import com.privator.android_sdk.utils.provider.UserDetailsFormatterImpl
import com.privator.android_sdk.utils.transform.TextureViewZoomController
import com.privator.android_sdk.utils.transform.TextureViewZoomController.ZoomState
import com.privator.android_sdk.utils.transform.TextureViewZoomControllerFactory
import com.privator.android_sdk.utils.transform.TransformListener
import com.privator.communication_center.call.CallType
import com.privator.communication_center.call_client.CallClient
import com.privator.core_av.Stream
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomActor
import com.privator.core_av.room.RoomObserver
import com.privator.core_av.room.RoomState
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.view.OnViewStatusObserver
import com.privator.core_av.view.ScaleType
import com.privator.core_av.view.VideoStreamView
import com.privator.sdk_design.buttons.PrivatorHideableButton
import com.privator.sdk_design.call.imageviews.PrivatorAvatarImageView
import com.privator.sdk_design.call.widgets.PrivatorCallUserInfoWidget
import com.privator.sdk_design.extensions.cancelPulse
import com.privator.sdk_design.extensions.setHasDoubleTapListener
import com.privator.sdk_design.widgets.fadingView

internal class FullScreenUserStreamPreview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FadableConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * onShown is fired from show() right after this view is made visible; onHidden is fired last
     * in the block dismiss() passes to fadeOut.
     */
    interface DisplayListener {
        fun onHidden()
        fun onShown()
    }

    /**
     * Non-null only between show() and the dismiss teardown, so the observers and click handlers
     * check it to learn whether a preview is active.
     */
    internal var userStream: ParticipantStream? = null

    private var room: Room? = null

    /**
     * Assigning null also clears video. A non-null view is wired for D-pad focus, so that up, down
     * and left from the fullscreen action button land on the stream view and right from the stream
     * view returns to the button; this assumes the info widget has that button.
     */
    var streamView: VideoStreamView? = null
        set(value) {
            field = value

            if (value == null) {
                video = null
                return
            }

            streamView?.setHasDoubleTapListener(true)

            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).getFullscreenActionButton()!!.nextFocusUpId = streamView!!.id
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).getFullscreenActionButton()!!.nextFocusDownId = streamView!!.id
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).getFullscreenActionButton()!!.nextFocusLeftId = streamView!!.id
            streamView?.nextFocusRightId = findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).getFullscreenActionButton()!!.id

            // The same R.id.video TextureView that setupZoomController hands to the zoom
            // controller.
            video = value.findViewById(R.id.video)
        }

    var video : TextureView? = null
        private set

    /**
     * Parent, child index and tag are captured in show() so that detachStreamViewFromParent can
     * put the view back exactly as it was.
     */
    private var parentLayout: ViewGroup? = null
    private var streamIndex: Int? = null
    private var streamTag: Any? = null

    private var displayListener: DisplayListener? = null

    /**
     * Flag indicating if first frame already rendered
     */
    private var firstFrameRendered = false

    /**
     * A new controller is created on every first rendered frame; savedMatrixListener keeps its
     * earlier listener so it can be given back on detach.
     */
    private var zoomController: TextureViewZoomController? = null
    private var savedMatrixListener: TransformListener? = null
    /**
     * Zoom state passed to show(); when present it wins over the frame-size setup in
     * setupZoomController.
     */
    private var zoomState: ZoomState? = null
    /**
     * Click listeners set from outside are kept here and run first by toggleClickListener rather
     * than replacing it.
     */
    private var userClickListener: View.OnClickListener? = null
    /**
     * The info widget counts as hidden when its alpha is exactly 0, so a tap shows hidden info and
     * hides visible info. For the own stream with its video gone, only the fullscreen_info button
     * toggles and the widget stays as it is.
     */
    private val toggleClickListener: OnClickListener = OnClickListener {
        userClickListener?.onClick(this)
        if (userStream != null) {
            val hideOrShow = findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).alpha == 0f
            findViewById<PrivatorHideableButton?>(R.id.fullscreen_info)?.toggleVisibility(findViewById<PrivatorHideableButton?>(R.id.fullscreen_info)?.alpha == 0f) {  }

            if (userStream!!.isMyUserStream() && streamView?.visibility == GONE) {
                return@OnClickListener
            }

            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).visibility = if(hideOrShow) View.VISIBLE else View.GONE
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).cancelTimer()
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).toggle(hideOrShow) {
                if (PrivatorCallActivity.get()?.isStarted() == true && hideOrShow) {
                    findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).getFullscreenActionButton()?.requestFocus()
                }
            }
        }
    }

    /**
     * The layout is inflated into this view itself, so every findViewById below reads from it; the
     * fullscreen action button ends the preview.
     */
    init {
        LayoutInflater.from(context).inflate(
                R.layout.privator_fullscreen_user_stream_preview,
                this
        )

        findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).getFullscreenActionButton().let { fullscreenButton ->
            fullscreenButton?.setOnClickListener({ dismiss() })
        }

        findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).setConsiderSystemAwareHints(true)
        findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).setFullscreenStyle(true)
    }

    /**
     * In picture-in-picture both overlays are hidden by alpha alone, with no timer; otherwise the
     * normal visibility rules are applied again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (userStream != null) {
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).cancelTimer()
            if (PrivatorCallActivity.get()?.isPipActive() == true) {
                findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).alpha = 0f
                findViewById<PrivatorHideableButton>(R.id.fullscreen_info).alpha = 0f
            } else updateUserInfoVisibility()
        }
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // attachStreamView picks its insert index by whether fadingView is null.
        fadingView = null
    }

    /**
     * Only toggleClickListener reaches the real view listener; any other value, including null,
     * just replaces userClickListener. So setOnClickListener(null) in dismiss clears the outside
     * listener but leaves the toggle in place.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        if (l == toggleClickListener) {
            super.setOnClickListener(l)
        }else {
            userClickListener = l
        }
    }

    /**
     * A new black drawable is built on each read.
     */
    override val fadeBackground: Drawable
        get() = ColorDrawable(Color.BLACK)
    override val fadePivotViewId : Int?
        get() = findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).id

    /**
     * Each zoom matrix is copied onto every pointer view through a zero-length MatrixAnimation
     * with fillAfter, so the pointers stay transformed like the video.
     */
    private val matrixListener = TransformListener {
        this@FullScreenUserStreamPreview.pointerViews.values.forEach { view ->
            val viewMatrix = view.matrix
            val animation = MatrixAnimation(viewMatrix, it, false)
            animation.duration = 0L
            animation.fillAfter = true
            view.animation = animation
            animation.start()
        }
    }

    /**
     * Sets up zooming on the texture view of the stream view, restoring the saved zoom state if any
     */
    private fun setupZoomController() {
        // Runs on each first frame. The controller's old listener is saved before it is replaced,
        // and the current matrix is pushed at once so pointer views match before any touch. After
        // that, a saved zoom state is restored; if there is none, screenshare gets the frame size
        // and then a reset, and any other stream only gets the frame size.
        streamView?.let { streamView ->
            val textureView = streamView.findViewById<TextureView>(R.id.video)
            val controller = TextureViewZoomControllerFactory.create(textureView)
            savedMatrixListener = controller.getMatrixUpdateListener()
            controller.setMatrixUpdateListener(matrixListener)
            zoomController = controller
            matrixListener.updateMatrix(controller.getMatrix())
            streamView.setOnTouchListener(zoomController)
            val zoomState = this.zoomState
            if (zoomState != null) {
                zoomController!!.restoreState(zoomState)
            } else if (userStream?.stream != null && userStream?.stream!!.isScreenshare) {
                zoomController?.setFrameSize(this.streamView!!.frameWidth, this.streamView!!.frameHeight)
                zoomController?.reset()
            } else {
                zoomController?.setFrameSize(this.streamView!!.frameWidth, this.streamView!!.frameHeight)
            }
        }
    }

    /**
     * Moves the stream view into this view and plays the user stream on it
     */
    private fun attachStreamView() {
        // The observer is added before the move so that the first frame in the new place reaches
        // setupZoomController.
        streamView!!.addViewStatusObserver(viewStatusObserver)
        // An Android view can have only one parent, so it must leave its old layout before
        // addView.
        parentLayout!!.removeView(streamView)
        streamView?.setScaleType(ScaleType.FIT)

        streamView?.setCornerRadius(0f)
        // The stream view goes below the last two children, or the last three when fadingView
        // exists; for example, with 5 children and fadingView set it is inserted at index 2.
        addView(
            streamView,
            childCount - (if (fadingView != null) 3 else 2),
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        userStream?.stream?.let { streamView?.play(it) }
    }

    /**
     * Shows or hides the user info according to the displayed stream
     */
    private fun updateUserInfoVisibility() {
        findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).cancelTimer()
        if (userStream != null && userStream!!.isMyUserStream()) {
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).alpha = 1f
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).visibility = View.VISIBLE
        } else {
            streamView?.isFocusable = true
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).alpha = 0.99f
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).toggle(true) {
                findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).visibility = if(it) View.VISIBLE else View.GONE
            }
        }
        if (PrivatorCallActivity.get()?.isStarted() == true) {
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).getFullscreenActionButton()?.isFocusable = true
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).getFullscreenActionButton()?.requestFocus()
        }

        // The old focus listener is cleared and replaced. For a stream that is not the user's own,
        // losing focus on the action button hides the info again.
        findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).getFullscreenActionButton()?.onFocusChangeListener = null
        findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).getFullscreenActionButton()?.setOnFocusChangeListener { _, hasFocus ->
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).cancelTimer()
            if(userStream?.isMyUserStream() == false && !hasFocus) {
                findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).toggle(hasFocus)
            }
        }
    }


    /**
     * Removes the foregrounds and cancels all the pulse animations
     */
    private fun clearForeground() {
        streamView?.foreground = null
        // View.setForeground exists only from API 23, so the button's foreground is cleared only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).getFullscreenActionButton()?.foreground = null
        }
        streamView?.cancelPulse()
        findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).cancelPulse()
    }

    /**
     * Detaches the stream view from this view and restores it to its initial position
     * in its original parent
     */
    private fun detachStreamViewFromParent() {
        // The view is only put back if it is still a child of this view, at its saved index or 0.
        // Setting streamView to null also clears video through the setter, and the controller gets
        // its earlier matrix listener back before it is dropped.
        streamView?.removeViewStatusObserver(viewStatusObserver)
        streamView?.setOnTouchListener(null)
        if (streamView?.parent == this) {
            removeView(streamView)
            parentLayout?.addView(streamView, streamIndex ?: 0)
        }
        streamView?.tag = streamTag
        streamView = null
        streamIndex = -1
        parentLayout = null
        zoomController?.setMatrixUpdateListener(savedMatrixListener)
        zoomController = null
    }

    /**
     * Every first frame rebuilds zoom and makes the view opaque, but fadeIn runs only on the frame
     * that turns firstFrameRendered from false to true.
     */
    private val viewStatusObserver = object : OnViewStatusObserver {
        override fun onFrameCaptured(bitmap: Bitmap?) {}
        override fun onFirstFrameRendered() {
            setupZoomController()
            streamView?.alpha = 1f

            if (firstFrameRendered) return
            firstFrameRendered = true

            fadeIn()
        }
        override fun onViewSizeChanged(width: Int, height: Int, rotationDegree: Int) {
            // Frame size changes reach the zoom controller only while a preview is active.
            if(userStream != null && streamView != null) {
                zoomController?.setFrameSize(width, height)
            }
        }

        override fun onRenderingStarted() {}
        override fun onRenderingStopped() {}
        override fun onRenderingPaused() {}
    }

    /**
     * Stops displaying the preview, moving the stream view back to its parent layout,
     * hiding this view and firing [DisplayListener.onHidden].
     */
    fun dismiss() {
        // Calling dismiss twice is harmless because the first teardown clears userStream. Zoom is
        // reset before detach drops the controller, and the room observer is removed so that no
        // later event calls dismiss again.
        if (userStream == null) return
        fadeOut({
            zoomController?.reset()
            room?.removeRoomObserver(roomObserver)
            userStream = null
            detachStreamViewFromParent()
            setOnClickListener(null)
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).toggle(false)
            findViewById<PrivatorHideableButton>(R.id.fullscreen_info).toggleVisibility(false) { }
            this@FullScreenUserStreamPreview.visibility = View.GONE
            clearForeground()
            streamView?.isFocusable = false
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).isFocusable = false
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).getFullscreenActionButton()?.isFocusable = false

            displayListener?.onHidden()
        })
    }

    /**
     * A removed local publisher or subscriber ends the preview only when its streamId matches the
     * displayed stream's; this assumes the displayed stream is non-null.
     */
    private val roomObserver: RoomObserver = object : RoomObserver {
        override fun onLocalPublisherRemoved(publisher: Publisher) {
            if (userStream != null && publisher.stream != null && publisher.stream!!.streamId == userStream?.stream!!.streamId) dismiss()
        }

        override fun onLocalSubscriberRemoved(subscriber: Subscriber) {
            if (userStream != null && subscriber.stream.streamId == userStream?.stream!!.streamId) dismiss()
        }

        override fun onRoomActorUpdateStream(roomActor: RoomActor) = onRoomActorUpdated(roomActor)

        override fun onLocalPublisherJoined(publisher: Publisher) {}
        override fun onLocalPublisherUpdateStream(publisher: Publisher) {}
        override fun onLocalSubscriberJoined(subscriber: Subscriber) {}
        override fun onLocalSubscriberUpdateStream(subscriber: Subscriber) {}
        override fun onRemotePublisherJoined(stream: Stream) {}
        override fun onRemotePublisherLeft(stream: Stream) {}
        override fun onRemotePublisherUpdateStream(stream: Stream) {}
        override fun onRoomEnter() {}
        override fun onRoomError(reason: String) {}
        override fun onRoomExit() {}
        override fun onRoomReconnecting() {}
        override fun onRoomStateChanged(state: RoomState) {}
    }

    /**
     * Only events for the displayed streamId matter. For the own stream, a frame already shown
     * clears the flag and fadeIn's block hides the video (alpha 0.01, GONE) and reapplies the info
     * rules, which switches back to the avatar.
     */
    fun onRoomActorUpdated(roomActor: RoomActor) {
        val stream = roomActor.stream
        if (userStream == null || stream == null) return
        if (stream.streamId != userStream?.stream!!.streamId) return
        if(userStream==null || userStream!!.isMyUserStream()) {
            if (!firstFrameRendered) return
            firstFrameRendered = false
            fadeIn({
                streamView?.visibility = GONE
                streamView?.alpha = 0.01f
                updateUserInfoVisibility()
            }, 0L)
            return
        }

        // For other streams, only the first update after the flag was cleared does anything. The
        // view is moved back in if needed, and the overlays are brought to the front so they stay
        // above it.
        if(firstFrameRendered) return
        firstFrameRendered = true

        val newSubscriber = streamView
        if(newSubscriber?.parent !== this) {
            attachStreamView()
            fadingView?.bringToFront()
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).bringToFront()
        }

        // The flag is checked again inside the block because it may be cleared before the block
        // runs; in that case the video is hidden again rather than shown.
        fadeOut({
            if(!firstFrameRendered) {
                fadeIn({
                    streamView?.visibility = GONE
                    streamView?.alpha = 0.01f
                }, 0L)
                return@fadeOut
            }
            streamView?.visibility = VISIBLE
            streamView?.alpha = 1f
            updateUserInfoVisibility()
            fadeIn()
        })
    }

    /**
     * The own stream gets the fixed local-stream label; any other gets the formatter's text for
     * the call component.
     */
    private fun setupCallActions(userStream: ParticipantStream) {
        if (userStream.isMyUserStream())
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).setText(context.resources.getString(R.string.privator_call_local_stream_name))
        else {
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).setText(formatter.format(userStream.userDetails, FormatContext(PrivatorComponent.CallComponent, false)))
        }
    }

    /**
     * Read on each use, so the SDK's formatter is used when one is set and a default one
     * otherwise.
     */
    private val formatter: UserDetailsFormatter
        get() = (PrivatorSDK.getInstance() as PrivatorSDK).userDetailsFormatter
                ?: UserDetailsFormatterImpl()

    /**
     * Does nothing without an ongoing call. Any view borrowed earlier is returned first, so only
     * one stream view is held at a time.
     */
    fun show(
            userStream: ParticipantStream,
            displayListener: DisplayListener,
            roomId: String,
            zoomState : ZoomState? = null,
            streamView: VideoStreamView,
            userInfoTopPadding: Int? = 0
    ) {
        if (CallClient.instance.ongoingCall == null) return
        detachStreamViewFromParent()
        // userInfoTopPadding defaults to 0, so unless a caller passes null, system-aware hints are
        // turned off and the top padding is replaced.
        if (userInfoTopPadding != null) {
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).setConsiderSystemAwareHints(false)
            findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).setPadding(
                    findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).paddingLeft,
                    userInfoTopPadding,
                    findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).paddingRight,
                    findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).paddingBottom
            )
        }
        this.streamView = streamView
        // Tag, parent and index are read before attachStreamView moves the view; the tag is then
        // replaced with the featured-stream tag.
        streamTag = streamView.tag
        this.streamView!!.tag = streamView.context.resources.getString(R.string.privator_dpad_tag_featured_stream)
        parentLayout = (streamView.parent as ViewGroup)
        streamIndex = parentLayout!!.indexOfChild(streamView)
        this.displayListener = displayListener
        this.userStream = userStream
        // Found by roomId in the registry; when there is no match, no observer is added and the
        // room cannot end the preview.
        room = Room.Registry.rooms.firstOrNull { it.roomInfo?.roomId == roomId }
        room?.addRoomObserver(roomObserver)
        this.zoomState = zoomState
        streamView.isFocusable = false
        clearForeground()
        setupCallActions(userStream)

        updateUserInfoVisibility()
        fadingView?.bringToFront()
        findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info).bringToFront()
        val myStream = userStream.isMyUserStream()
        val myUserStream = userStream.isMyUserStream()
        // The own stream starts hidden, and nearly transparent only for AUDIO_UPGRADABLE calls;
        // other streams stay at alpha 0.01 until onRoomActorUpdated shows them.
        if (myStream) {
            firstFrameRendered = false
            if (CallClient.instance.ongoingCall?.options?.callType == CallType.AUDIO_UPGRADABLE) {
                streamView.alpha = 0.01f
            }
        } else {
            if (userStream.isMyUserStream()) {
                firstFrameRendered = false
                streamView.alpha = 1f
                fadeOut(null, 0L)
            } else {
                firstFrameRendered = false
                streamView.alpha = 0.01f
            }
        }
        streamView.visibility = if (myStream) View.GONE else View.VISIBLE

        findViewById<PrivatorAvatarImageView>(R.id.big_preview_user_image).let {
            it.bindImage(userStream.userDetails)
            it.visibility = View.VISIBLE
        }
        // The own stream is never moved in here and fades in over the avatar; other streams are
        // attached and fadeOut runs at once.
        if (userStream.isMyUserStream()) {
            this@FullScreenUserStreamPreview.visibility = View.VISIBLE
            displayListener.onShown()
            fadeIn()
        } else {
            attachStreamView()
            this@FullScreenUserStreamPreview.visibility = View.VISIBLE
            displayListener.onShown()
            fadeOut({ }, 0L)
        }

        // Only the own stream follows its isMirror flag; others are never mirrored.
        if(myUserStream)
            streamView.setMirror(userStream.isMirror)
        else
            streamView.setMirror(false)

        // Screenshare is always FIT; otherwise BALANCED becomes FIT and any other scale type is
        // kept. For example, a BALANCED camera stream becomes FIT.
        val newScale = if (userStream.stream!!.isScreenshare) ScaleType.FIT else {
            if (streamView.currentScaleType == ScaleType.BALANCED) ScaleType.FIT else streamView.currentScaleType
        }

        if(newScale != streamView.currentScaleType)
            streamView.setScaleType(newScale)

        findViewById<PrivatorHideableButton>(R.id.fullscreen_info).toggleVisibility(findViewById<PrivatorHideableButton>(R.id.fullscreen_info).alpha == 0f) {  }

        // The container itself takes no focus, so D-pad focus goes to the stream view and the
        // action button. The toggle is installed last, through the override that sends it to the
        // real listener.
        isFocusable = false
        isFocusableInTouchMode = false
        setOnClickListener(toggleClickListener)
    }
}

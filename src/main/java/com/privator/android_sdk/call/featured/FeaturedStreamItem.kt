/*
 * Binds one featured call stream (a remote subscriber or the local publisher) into a full-size
 * list cell. The item supplies its id, layout and holder. The holder either rebinds fully or
 * applies incremental stream events. With no payloads, `updateStream` clears the cell, sets layout
 * params and the name, attaches the stream, applies widget state and then plays the publisher or
 * attaches the subscriber. Mute changes switch between video and avatar using wrapper fades,
 * tracked by the shared `streamVisible` flag. A status overlay is created on demand for
 * reconnecting or pinned streams and removed otherwise, and a weakly held listener hears when the
 * user info widget is shown or hidden.
 */
package com.privator.android_sdk.call.featured

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.privator.android_sdk.PrivatorComponent
import com.privator.android_sdk.FormatContext
import com.privator.android_sdk.R
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.model.ParticipantStream
import com.privator.android_sdk.call.model.isAudioOnlyUser
import com.privator.android_sdk.call.model.isReconnecting
import com.privator.android_sdk.call.ui.addOnFullscreenButtonFocusChangeListener
import com.privator.android_sdk.call.ui.bindImage
import com.privator.android_sdk.call.ui.toggle
import com.privator.android_sdk.utils.isFrontCameraSelected
import com.privator.android_sdk.utils.renderer.setFrameSizeForced
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.view.ScaleType
import com.privator.sdk_design.call.widgets.PrivatorCallUserInfoWidget
import com.privator.sdk_design.extensions.dp2px
import com.privator.sdk_design.extensions.getActivity
import com.google.android.flexbox.AlignSelf
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import java.lang.ref.WeakReference

internal class FeaturedStreamItem(subscriber: Subscriber?, publisher: Publisher?, userStream: ParticipantStream) : StreamSubscriberItem(subscriber, userStream) {

    /**
     * Receives the user info widget's visibility changes from `applyMuteState` and `applyState`.
     */
    interface FeaturedStreamListener {

        fun onShown()

        fun onHidden()
    }


    private var publisher: Publisher? = publisher

    /**
     * Uses the subscriber's id hash whenever a subscriber is set, even if that id is null, which
     * gives -1; only without a subscriber does the publisher's id hash apply, again -1 if absent.
     */
    override fun getIdentifier(): Long =
        if (subscriber != null) subscriber?.id?.hashCode()?.toLong() ?: -1L else publisher?.id?.hashCode()?.toLong()
                ?: -1L

    override fun getLayoutRes(): Int = R.layout.privator_featured_stream_item

    override fun getType(): Int = R.id.stream_view

    override fun getViewHolder(v: View): FeaturedStreamViewHolder {
        return FeaturedStreamViewHolder(v)
    }


    class FeaturedStreamViewHolder(view: View) : StreamSubscriberItem.StreamViewHolder(view) {

        /**
         * Held weakly so the holder does not keep the listener alive; every callback goes through
         * `get()` and is skipped once the listener is collected.
         */
        private var listenerRef: WeakReference<FeaturedStreamListener>? = null
        private var userInfoWidget: PrivatorCallUserInfoWidget = view.findViewById(R.id.user_info)
        private var fullscreenButton: MaterialButton = view.findViewById(R.id.privator_fullscreen_action_button)

        override fun onStreamBound(streamSubscriberItem: StreamSubscriberItem) {
            updateStatus(streamSubscriberItem as FeaturedStreamItem)
        }

        override fun onStreamUnbound(subscriberItem: StreamSubscriberItem) {

            // Unbinding another item type leaves the listeners and widget untouched.
            if (subscriberItem !is FeaturedStreamItem) return

            // ensure on touch listener is removed when removing holder
            streamView.setOnTouchListener(null)
            streamView.onFocusChangeListener = null
            // Stopping the timer and zeroing alpha lets a recycled holder start with the info
            // widget hidden.
            userInfoWidget.cancelTimer()
            userInfoWidget.alpha = 0f
        }

        fun getFullscreenActionButton() = fullscreenButton

        fun getUserInfoWidget() = userInfoWidget

        /**
         * Inserts the overlay at index `childCount - 2`, so it is drawn beneath the last two
         * children; this assumes the root already has at least two children.
         */
        private fun createStatusView(): MaterialTextView {
            val view = MaterialTextView(itemView.context, null, R.attr.privator_userStatusStyle)
            view.id = R.id.privator_id_call_user_status
            val group = itemView as ViewGroup
            group.addView(view, group.childCount - 2, ConstraintLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            return view
        }

        /**
         * No grow, shrink allowed, stretch across the cross axis, and a basis of -1, which is
         * Flexbox's "no percentage basis" value, so the cell keeps its MATCH_PARENT size.
         */
        private fun createLayoutParams(): ViewGroup.LayoutParams {
            @Suppress("DEPRECATION") val params = FlexboxLayoutManager.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply {
                flexGrow = 0F
                alignSelf = AlignSelf.STRETCH
                flexShrink = 1F
                flexBasisPercent = -1F
            }
            return params
        }

        /**
         * Screenshares always use FIT. Any other current scale is kept unless it is BALANCED,
         * which becomes FIT; for example, a camera stream showing BALANCED switches to FIT, while
         * one already set otherwise stays unchanged.
         */
        private fun applyScaleType(streamSubscriberItem: StreamSubscriberItem) {
            val scaleType: ScaleType = when {
                streamSubscriberItem.userStream.stream.isScreenshare -> ScaleType.FIT
                streamView.currentScaleType != ScaleType.BALANCED -> streamView.currentScaleType
                else -> ScaleType.FIT
            }
            // The scale type is only set when it actually changes.
            if (scaleType != streamView.currentScaleType) streamView.setScaleType(scaleType)
        }

        private fun bindUserName(streamSubscriberItem: StreamSubscriberItem) {
            val featuredStreamSubscriberItem = streamSubscriberItem as FeaturedStreamItem
            // The local publisher always gets the fixed local-stream label; remote users get their
            // details formatted for the call component.
            if (featuredStreamSubscriberItem.publisher != null)
                userInfoWidget.text = rootView.context.resources.getString(R.string.privator_call_local_stream_name)
            else
                userInfoWidget.text = userDetailsFormatter.format(
                        featuredStreamSubscriberItem.userStream.userDetails,
                        FormatContext(PrivatorComponent.CallComponent, false))
        }

        override fun attachStream(streamSubscriberItem: StreamSubscriberItem) {

            if (streamSubscriberItem !is FeaturedStreamItem) return

            super.attachStream(streamSubscriberItem)

            // The renderer takes the stream view's touches; `onStreamUnbound` clears this again.
            streamView.setOnTouchListener(videoRenderer)

            // Camera streams force the renderer to the view's frame size, while screenshares set
            // the size and reset the renderer's state.
            if (!streamSubscriberItem.userStream.stream.isScreenshare)
                videoRenderer.setFrameSizeForced(streamView.frameWidth, streamView.frameHeight)
            else {
                videoRenderer.setFrameSize(streamView.frameWidth, streamView.frameHeight)
                videoRenderer.reset()
            }
            applyScaleType(streamSubscriberItem)

            // When the stream view gains focus and the widget is fully opaque, focus jumps to the
            // fullscreen button; alpha 0.99 from the toggled state in `applyState` does not count,
            // so focus stays on the video there.
            streamView.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) return@OnFocusChangeListener
                if (PrivatorCallActivity.getInstance()?.finishedWithError == true) return@OnFocusChangeListener
                if (userInfoWidget.alpha != 1f) return@OnFocusChangeListener
                userInfoWidget.fullscreenActionButton?.requestFocus()
            }
        }

        /**
         * Reconnecting takes precedence over pinned, and the third branch is simply "neither". The
         * layout listener is removed first so repeated calls never stack it; `positionStatusView`
         * adds it back only while the video is hidden.
         */
        private fun updateStatus(featuredStreamItem: FeaturedStreamItem) {

            avatarView.removeOnLayoutChangeListener(layoutListener)

            val left = featuredStreamItem.userStream.isPinned
            val reconnecting = featuredStreamItem.userStream.isReconnecting()
            // The overlay may not exist yet; it is created lazily only for the reconnecting or
            // pinned states.
            var statusView = itemView.findViewById<MaterialTextView?>(R.id.privator_id_call_user_status)

            when {
                reconnecting -> {
                    statusView = statusView ?: createStatusView()
                    positionStatusView(featuredStreamItem, statusView)
                    statusView.text = statusView.context.resources.getString(R.string.privator_call_offline)
                    userInfoWidget.fullscreenActionButton?.visibility = View.GONE
                }
                left -> {
                    statusView = statusView ?: createStatusView()
                    positionStatusView(featuredStreamItem, statusView)
                    statusView.text = statusView.context.resources.getString(R.string.privator_call_left_alone)
                    userInfoWidget.fullscreenActionButton?.visibility = View.GONE
                }
                !left && !reconnecting -> {
                    // Removing the overlay also drops any padding it had, so a later state change
                    // starts from a fresh view.
                    statusView?.let { (it.parent as ViewGroup).removeView(it) }
                    userInfoWidget.fullscreenActionButton?.visibility = View.VISIBLE
                }
            }
        }


        /**
         * Pausing before `play` restarts the view on the publisher's stream; mirroring follows the
         * front-camera selection, and FIT overrides whatever `applyScaleType` chose.
         */
        private fun bindStream(featuredStreamItem: FeaturedStreamItem) {

            updateStatus(featuredStreamItem)

            streamView.setMirror(featuredStreamItem.publisher?.capturer.isFrontCameraSelected())
            streamView.pause()
            featuredStreamItem.publisher?.stream?.let { streamView.play(it) }
            streamView.setScaleType(ScaleType.FIT)
        }


        /**
         * Keeps the overlay text below the avatar as the avatar resizes: padding is avatar height
         * plus 56dp when the video is hidden, else 0. For example, a 200px avatar at density 2
         * gives 200 + 112 = 312px.
         */
        private val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->

            itemView.findViewById<MaterialTextView?>(R.id.privator_id_call_user_status)?.let {
                val firstRowHeight = if (!streamVisible) avatarView.height + it.context.dp2px(56F)
                else 0
                it.setPadding(0, firstRowHeight, 0, 0)
            }
        }

        private fun positionStatusView(featuredStreamItem: FeaturedStreamItem, callUserStatusWidget: MaterialTextView) {

            // Posted so the avatar has been measured before its height is read.
            itemView.post {

                val height = if (!streamVisible) {
                    avatarView.addOnLayoutChangeListener(layoutListener)
                    avatarView.height + callUserStatusWidget.context.dp2px(56F)
                } else 0

                callUserStatusWidget.setPadding(0, height, 0, 0)
            }
        }

        /**
         * Empty payloads mean a full rebind; otherwise only the listed events are applied and the
         * method returns without rebinding.
         */
        override fun updateStream(streamSubscriberItem: StreamSubscriberItem, payloads: List<Any>) {

            if (payloads.isEmpty()) clearStream()

            // Stored before handling events so inherited helpers act on the current item.
            streamItem = streamSubscriberItem

            if (payloads.isNotEmpty()) {

                // `distinct` drops repeated equal events, such as two Muted events, keeping the
                // first-seen order.
                payloads.distinct().forEach {
                    when (it) {
                        is StreamSubscriberItem.StreamEvent.Muted -> {
                            applyMuteState(true, streamSubscriberItem)
                        }
                        is StreamSubscriberItem.StreamEvent.Unmuted -> {
                            applyMuteState(false, streamSubscriberItem)
                        }
                        is StreamSubscriberItem.StreamEvent.Reset -> {
                            applyState(streamSubscriberItem as FeaturedStreamItem)
                        }
                        is StreamSubscriberItem.StreamEvent.FadeOut -> {
                            itemWrapper.fadeOut()
                        }
                        is StreamSubscriberItem.StreamEvent.Refresh -> {
                            updateStatus(streamSubscriberItem as FeaturedStreamItem)
                        }
                        is StreamSubscriberItem.StreamEvent.Stop -> {
                            streamView.stop()
                        }
                        is StreamSubscriberItem.StreamEvent.RemotePointer -> {
                            showRemotePointer(it.pointerEvent, it.requesterDetails)
                        }
                        is StreamSubscriberItem.StreamEvent.LocalPointer -> {
                            showLocalPointer(it.pointerEvent)
                        }
                        is StreamSubscriberItem.StreamEvent.ShowAvatar -> {
                            showAvatar()
                        }
                    }
                }

                return
            }

            itemWrapper.pivotViewId = userInfoWidget.id
            // Drops any overlay left from the previous binding; `applyState` does not recreate it.
            itemView.findViewById<MaterialTextView?>(R.id.privator_id_call_user_status)?.let { (itemView as ViewGroup).removeView(it) }
            rootView.layoutParams = createLayoutParams()
            bindUserName(streamSubscriberItem)

            // Casts the item for the calls below, so any other item type throws a
            // ClassCastException here.
            streamSubscriberItem as FeaturedStreamItem

            attachStream(streamSubscriberItem)

            applyState(streamSubscriberItem)

            (streamSubscriberItem.publisher)?.let {
                avatarView.bindImage(streamSubscriberItem.userStream.userDetails, false)
                bindStream(streamSubscriberItem)
            }
            streamSubscriberItem.subscriber?.let {
                avatarView.bindImage(streamSubscriberItem.userStream.userDetails, false)
                attachSubscriber(streamSubscriberItem)
            }
        }

        /**
         * These setters replace the views the holder drives; later calls to `applyState`,
         * `applyMuteState` and `getUserInfoWidget` use the new ones.
         */
        fun setUserInfoWidget(widget: PrivatorCallUserInfoWidget) {
            userInfoWidget = widget
        }

        fun setFullscreenActionButton(button: MaterialButton) {
            fullscreenButton = button
        }

        fun setListener(listener: FeaturedStreamListener) {
            listenerRef = WeakReference(listener)
        }

        override fun applyMuteState(muted: Boolean, streamSubscriberItem: StreamSubscriberItem) {

            if (streamSubscriberItem !is FeaturedStreamItem) return

            // Muting makes the stream view unfocusable on the next line, so if it holds focus the
            // widget is revealed and focus moves to the fullscreen button first.
            if (streamView.hasFocus() && muted) {
                userInfoWidget.cancelTimer()
                userInfoWidget.fullscreenActionButton?.isFocusable = true
                userInfoWidget.alpha = 1F
                listenerRef?.get()?.onShown()
                userInfoWidget.fullscreenActionButton?.requestFocus()
            }
            streamView.isFocusable = !muted

            if (!muted) {

                // Returning early when already visible or already hidden also skips `applyState`
                // at the end.
                if (streamVisible) {
                    return
                }

                // Set before the fade so the completion sees later changes; if a mute arrives
                // mid-fade the flag is false and the completion fades back in with the video
                // hidden instead.
                streamVisible = true
                itemWrapper.fadeOut(onCompletion = {
                    if (!streamVisible) {
                        itemWrapper.fadeIn({
                            updateStatus(streamSubscriberItem)
                            streamView.visibility = View.GONE
                            streamView.alpha = 0.01F
                        }, 0L)
                        return@fadeOut
                    }
                    updateStatus(streamSubscriberItem)
                    streamView.visibility = View.VISIBLE
                    streamView.alpha = 1F
                    itemWrapper.fadeIn()
                })

            } else {
                if (!streamVisible) return
                // Shows the avatar and clears the flag before `updateStatus`, so the overlay is
                // positioned for the hidden-video layout.
                showAvatar()
                streamVisible = false
                updateStatus(streamSubscriberItem)
                itemWrapper.fadeIn({
                    streamView.visibility = View.GONE
                    streamView.alpha = 0.01F
                }, 0L)
            }
            // Reached only when the visible state actually changed.
            applyState(streamSubscriberItem)
        }

        private fun applyState(featuredStreamItem: FeaturedStreamItem) {

            // Picture-in-picture is only checked on API 26+; older devices count as not in PiP.
            val isPIP = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                (userInfoWidget.context.getActivity<AppCompatActivity>()?.isInPictureInPictureMode
                        ?: false) else false
            // A hidden stream view counts as audio-only, so a muted video is treated like an audio
            // user.
            val audioOnly = featuredStreamItem.userStream.isAudioOnlyUser() || streamView.visibility != View.VISIBLE
            val reconnecting = featuredStreamItem.userStream.isReconnecting()

            userInfoWidget.setTopPadding(0)
            // System-aware hints apply only when the user is speaking at audio level 0 and not
            // reconnecting; otherwise the top padding follows the audio level.
            userInfoWidget.considerSystemAwareHints = featuredStreamItem.userStream.isSpeaking && featuredStreamItem.userStream.audioLevel == 0 && !reconnecting
            if (!userInfoWidget.considerSystemAwareHints)
                userInfoWidget.setTopPadding(featuredStreamItem.userStream.audioLevel)

            // Matches `updateStatus`: the fullscreen button is hidden whenever the offline or
            // left-alone overlay would show.
            userInfoWidget.fullscreenActionButton?.visibility = if (reconnecting ||
                    featuredStreamItem.userStream.isPinned) View.GONE else View.VISIBLE
            userInfoWidget.addOnFullscreenButtonFocusChangeListener(featuredStreamItem) { }

            userInfoWidget.cancelTimer()

            // In PiP the widget is hidden and the listener told so.
            if (isPIP) {

                userInfoWidget.alpha = 0F
                listenerRef?.get()?.onHidden()

            } else {

                userInfoWidget.bringToFront()

                // With video showing, the widget uses alpha 0.99 and toggles, reporting each show
                // or hide. For audio-only it stays at alpha 1, which also lets the focus listener
                // in `attachStream` pass focus to the button.
                if (streamVisible || !audioOnly) {
                    userInfoWidget.alpha = .99F
                    userInfoWidget.toggle(true) { if (it) listenerRef?.get()?.onShown() else listenerRef?.get()?.onHidden() }

                } else {
                    userInfoWidget.alpha = 1F
                    listenerRef?.get()?.onShown()
                }

                // D-pad wiring: left, up and down from the button return to the wrapper, and right
                // from the stream view reaches the button.
                userInfoWidget.fullscreenActionButton?.isFocusable = true
                userInfoWidget.fullscreenActionButton?.apply {
                    tag = userInfoWidget.context.resources.getString(R.string.privator_dpad_tag_featured_stream)
                    nextFocusLeftId = itemWrapper.id
                    nextFocusUpId = itemWrapper.id
                    nextFocusDownId = itemWrapper.id
                    streamView.nextFocusRightId = id
                }
            }
        }
    }

    fun getPublisher() = publisher

    /**
     * A new publisher affects the identifier and the name label only on the next full bind.
     */
    fun setPublisher(publisher: Publisher?) {
        this.publisher = publisher
    }
}

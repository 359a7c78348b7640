/*
 * Turns D-pad and remote key events during a call into focus moves across the call screen:
 * featured streams, the thumbnail strip, the small local preview, the fullscreen big preview and
 * the call action widget. All three key callbacks go to handleKeyEvent. It handles expanding and
 * collapsing the widget and confirm clicks first, and hands every other key to dispatchKey.
 * dispatchKey picks a target from an ordered when-chain, adjusts it in several follow-up passes,
 * then requests focus on it. State is read fresh on each call from the current
 * PrivatorCallActivity (lastFocusedView, isFinishing2) and from CallClient's ongoing call.
 * focusFeaturedFirst and focusThumbnailsFirst toggle descendantFocusability so the chosen list can
 * take focus.
 */
package com.privator.android_sdk.call.ui

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privator.android_sdk.R
import com.privator.android_sdk.activities.BaseActivity
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.featured.FeaturedStreamItem
import com.privator.android_sdk.call.streams.StreamsViewController
import com.privator.android_sdk.call.streams2.StreamsViewModel
import com.privator.android_sdk.utils.KeyCode
import com.privator.android_sdk.utils.KeyEventListener
import com.privator.android_sdk.utils.isConfirmButton
import com.privator.android_sdk.utils.isDownButton
import com.privator.android_sdk.utils.isLeftButton
import com.privator.android_sdk.utils.isRightButton
import com.privator.android_sdk.utils.isUpButton
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallType
import com.privator.communication_center.call_client.CallClient
import com.privator.core_av.view.StreamView
import com.privator.sdk_design.buttons.PrivatorActionButton
import com.privator.sdk_design.call.widgets.PrivatorCallActionWidget
import com.privator.sdk_design.call.widgets.PrivatorCallUserInfoWidget
import com.privator.sdk_design.extensions.CORNER
import com.privator.sdk_design.extensions.currentCorner
import com.privator.sdk_design.extensions.findNextDPADFocus
import com.privator.sdk_design.extensions.performNestedClick
import com.privator.sdk_design.extensions.performNestedDoubleClick
import com.privator.sdk_design.layout.RoundableConstraintLayout
import com.google.android.material.button.MaterialButton
import com.mikepenz.fastadapter.FastAdapter
import java.lang.ref.WeakReference

/**
 * Holds its collaborators only weakly and keeps no state of its own beyond them. The widget,
 * controller and view model must be supplied through the setters before the branches that read
 * them can take effect.
 */
internal class FeaturedStreamsController : KeyEventListener {

    /**
     * Weak references do not keep these objects alive. Once an object is collected, the matching
     * getter returns null and every branch that tests it with == true falls through.
     */
    private var callController: WeakReference<StreamsViewController>? = null
    private var participantsHolder: WeakReference<StreamsViewModel>? = null
    private var actionWidget: WeakReference<PrivatorCallActionWidget<*, *>?>? = null

    /**
     * Returns null if the setter was never called or the referent has been collected.
     */
    val streamsViewModel get() = participantsHolder?.get()

    val controller get() = callController?.get()

    val widget get() = actionWidget?.get()

    /**
     * Resolved through the static accessor on each read, so it follows whichever call activity is
     * current at that moment.
     */
    private val callActivity get() = PrivatorCallActivity.getActivity()

    /**
     * Read at access time, so two reads within one key event see the same value only if focus has
     * not changed in between.
     */
    private val focusedView get() = PrivatorCallActivity.getActivity()?.lastFocusedView

    /**
     * A null argument is ignored and does not clear an earlier reference; the same holds for the
     * other two setters.
     */
    fun setCallController(value: StreamsViewController?) {
        value?.let { callController = WeakReference(value) }
    }

    fun setParticipantsHolder(value: StreamsViewModel?) {
        value?.let { participantsHolder = WeakReference(value) }
    }

    fun setActionWidget(value: PrivatorCallActionWidget<*, *>?) {
        value?.let { actionWidget = WeakReference(value) }
    }

    /**
     * Audio route buttons count as action buttons even when they are not PrivatorActionButton
     * instances.
     */
    private fun isActionButtonView(view: View?) = view != null && (view is PrivatorActionButton || isAudioRouteButton(view))

    /**
     * A single tap is handled as a single press (isDoubleClick false), while double taps and
     * repeats pass true.
     */
    override fun onKeyTap(keyCode: Int, event: KeyEvent?) {
        handleKeyEvent(keyCode, false)
    }

    override fun onKeyDown2(keyCode: Int, event: KeyEvent?) {
        handleKeyEvent(keyCode, true)
    }

    override fun onKeyMultiple(keyCode: Int, event: KeyEvent?, repeatCount: Int) {
        handleKeyEvent(keyCode, true)
    }

    /**
     * The order of checks decides the outcome. Widget expansion comes first, then collapse, then
     * confirm clicks, then swallowing Down presses. Only what is left reaches dispatchKey.
     */
    private fun handleKeyEvent(keyCode: Int, isDoubleClick: Boolean) {
        val key = KeyCode(keyCode)
        val isAudioCall = CallClient.getInstance().ongoingCall?.options?.callType == CallType.AUDIO_ONLY
        val isRinging = CallClient.getInstance().ongoingCall?.status == Call.Status.RINGING
        val isActionButtonSelected = isActionButtonView(focusedView)
        // True when the widget is collapsed, or when it is anchored in an audio-only call while
        // focus is off the action buttons. Example: widget anchored, audio call, focus on a stream
        // view gives true. The same state with focus on an action button gives false, unless the
        // widget is collapsed.
        val isAnchored = widget != null && (((widget?.isCollapsed == true) || ((widget?.isAnchored == true) && isAudioCall && !isActionButtonSelected)))

        // A double Up press expands a widget that is not already expanded, except while the call
        // is ringing. A missing widget makes isExpanded == false fail, so nothing happens.
        if (key.isUpButton() && isDoubleClick && (widget?.isExpanded == false) && !isRinging) {
            widget?.expand()

            // Reduces to "focus is not on an action button". post defers the focus request until
            // the current event handling is done, after expand has run.
            if ((focusedView == null) || ((focusedView != null) && !isActionButtonView(focusedView))) {
                callActivity?.findViewById<FadableRelativeLayout>(R.id.root)?.post { widget?.requestFocus() }
            }

            // Clears the flag that refreshCallControls sets. That flag sends the next Up press
            // into the first dispatch branch.
            callActivity?.isFinishing2 = false

            return
        }

        // A double Down press collapses the widget through refreshCallControls; it is not
        // dispatched.
        if (key.isDownButton() && isDoubleClick && !isRinging) {
            refreshCallControls()
            return
        }

        // Confirm clicks whatever lastFocusedView holds and never moves focus. With nothing
        // recorded it does nothing.
        if (key.isConfirmButton()) {
            if (callActivity?.lastFocusedView == null) return
            if (isDoubleClick) callActivity?.lastFocusedView!!.performNestedDoubleClick() else callActivity?.lastFocusedView!!.performNestedClick()
            return
        }

        // Down on an action button while isAnchored is true is swallowed, so focus stays in the
        // widget.
        if (key.isDownButton() && isActionButtonSelected && isAnchored && !isRinging) {
            return
        }

        // Reached only when isAnchored is false. With an action button selected, that means the
        // widget is anchored but not collapsed. The widget is expanded and the same key is then
        // dispatched.
        if (key.isDownButton() && widget?.isAnchored == true && isActionButtonSelected && !isDoubleClick) {
            widget?.expand()
            dispatchKey(key, isDoubleClick)
            return
        }

        dispatchKey(KeyCode(keyCode), isDoubleClick)
    }

    /**
     * Chooses the next view to focus for the given D-pad key and requests focus on it.
     */
    private fun dispatchKey(keyCode: KeyCode, isDoubleClick: Boolean) {
        // Taken from the live view tree under root, unlike lastFocusedView. It is only used for
        // the fallback that keeps focus on an action button.
        val currentFocused: View? = callActivity?.findViewById<FadableRelativeLayout>(R.id.root)?.findFocus()
        var next: View? = null

        val isAudioCall = CallClient.getInstance().ongoingCall?.options?.callType == CallType.AUDIO_ONLY
        val isRinging = CallClient.getInstance().ongoingCall?.status == Call.Status.RINGING
        // This is the same test as controller?.isFeaturedExpanded == true, written once here for
        // the branches below.
        val isBigPreviewExpanded = controller?.isFeaturedExpanded == true
        val isActionButtonSelected = isActionButtonView(callActivity?.lastFocusedView)
        val isAnchored = widget != null && (((widget?.isCollapsed == true) || ((widget?.isAnchored == true) && isAudioCall && !isActionButtonSelected)))

        // Only the first matching branch runs, so its place in this list decides which rule
        // applies when several conditions hold.
        when {
            // Runs on Up after refreshCallControls set isFinishing2 while the featured view is
            // expanded. Here isBigPreviewExpanded is true, so the outer test reduces to the small
            // preview sitting at BOTTOM_LEFT, which leads to the small preview. Otherwise the
            // target is the last featured view, with thumbnails blocked.
            keyCode.isUpButton() && callActivity?.isFinishing2 == true && controller?.isFeaturedExpanded == true -> next = if ((!isBigPreviewExpanded && (callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.BOTTOM_RIGHT)) || (callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.BOTTOM_LEFT)) {
                if (callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)!!.currentCorner != CORNER.BOTTOM_LEFT && callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)!!.currentCorner != CORNER.BOTTOM_LEFT && controller?.isShowingLeftCorner != true) {
                    if ((callActivity?.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)?.childCount ?: 0) > 0) {
                        focusFeaturedFirst()
                        findFirstThumbnailView()
                    } else {
                        focusThumbnailsFirst()
                        findLastFeaturedView()
                    }
                } else {
                    callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)
                }
            } else {
                if (!isBigPreviewExpanded && (callActivity?.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)?.childCount ?: 0) > 0) {
                    focusFeaturedFirst()
                    findFirstThumbnailView()
                } else {
                    focusThumbnailsFirst()
                    findLastFeaturedView()
                }
            }
            (callActivity?.lastFocusedView == null) && (CallClient.getInstance().ongoingCall?.status == Call.Status.RINGING || CallClient.getInstance().ongoingCall?.status == Call.Status.DIALING) && keyCode.isUpButton() && !isDoubleClick -> {
                if (isAnchored) {
                    widget?.anchor()
                }
                next = widget?.requestFocus()
                if (isAudioCall) callActivity?.restoreFocusState()
            }
            (isActionButtonSelected && isAnchored && (keyCode.isLeftButton() || keyCode.isRightButton()) && !keyCode.isDownButton() && !isRinging) ||
                    (callActivity?.lastFocusedView == null && (keyCode.isLeftButton() || keyCode.isRightButton()) && !isRinging) -> next = callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)
            (callActivity?.lastFocusedView != null) && ((callActivity?.lastFocusedView == callActivity?.findViewById<FullScreenUserStreamPreview>(R.id.big_preview)?.streamView) || (callActivity?.lastFocusedView == callActivity?.findViewById<FullScreenUserStreamPreview>(R.id.big_preview)?.streamView)) && keyCode.isDownButton() -> next = widget?.requestFocus()
            // Down from a featured stream when the small preview is in a top corner or the left
            // corner is showing. Focus must be on a stream view, or on a button whose item hides
            // its stream view. The item must also pass shouldSpanPosition.
            keyCode.isDownButton() && (callActivity?.lastFocusedView != null) && (callActivity?.lastFocusedView?.tag == callActivity?.resources?.getString(R.string.privator_dpad_tag_featured_stream)) && ((callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.TOP_RIGHT) || (callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.TOP_LEFT) || (controller?.isShowingLeftCorner == true)) &&
                    ((callActivity?.lastFocusedView is StreamView) || ((callActivity?.lastFocusedView is MaterialButton) && ((callActivity?.lastFocusedView?.parent?.parent?.parent as? ViewGroup)?.findViewById<StreamView>(R.id.stream_view)?.visibility != View.VISIBLE))) &&
                    callActivity?.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)!!.shouldSpanPosition(
                        callActivity?.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)!!.findItemPosition(
                            if (callActivity?.lastFocusedView !is MaterialButton) {
                                // A focused stream view is a direct child of its list item.
                                callActivity?.lastFocusedView!!.parent!! as View
                            } else {
                                // A focused button sits three levels below its list item, the same
                                // chain used for the visibility check above.
                                callActivity?.lastFocusedView!!.parent!!.parent!!.parent!! as View
                            }
                        )
                    ) -> {
                // Blocks the featured list so the thumbnail target can take focus. With no
                // thumbnails, the widget is anchored and focused instead.
                focusFeaturedFirst()
                next =
                    if ((callActivity?.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)?.layoutManager?.childCount
                            ?: 0) > 0
                    ) {
                        callActivity?.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)?.layoutManager?.findViewByPosition(
                                0
                        )
                    } else {
                        widget?.anchor()
                        widget?.requestFocus()
                    }
            }
            // Down from the small local preview while it is in a top corner or the left corner is
            // showing.
            keyCode.isDownButton() && (callActivity?.lastFocusedView != null) && (callActivity?.lastFocusedView?.tag == callActivity?.resources?.getString(R.string.privator_dpad_tag_small_local_stream)) && ((callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.TOP_RIGHT) || (callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.TOP_LEFT) || (controller?.isShowingLeftCorner == true)) -> {
                // findFeaturedStreamView yields a MaterialButton when the first item's user-info
                // widget is fully opaque, so its fullscreen button is the target.
                if (findFeaturedStreamView() is MaterialButton) {
                    // With exactly one featured stream, Down goes on to the thumbnails, or to the
                    // widget if there are none. With more, it goes to the last featured item.
                    if ((streamsViewModel?.featuredStreamIds?.size ?: 0) == 1) {
                        focusFeaturedFirst()
                        next = if ((callActivity?.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)?.childCount ?: 0) > 0) {
                            findFirstThumbnailView()
                        } else {
                            widget?.anchor()
                            widget?.requestFocus()
                        }
                    } else {
                        focusThumbnailsFirst()
                        next = findLastFeaturedView()
                    }
                } else {
                    // The first featured item is not a button here, so it becomes the target
                    // directly, with thumbnails blocked.
                    focusThumbnailsFirst()
                    next = findFeaturedStreamView()
                }
            }
            // Up from one of the first four action buttons (index 0 to 3), excluding audio route
            // buttons.
            keyCode.isUpButton() && (callActivity?.lastFocusedView != null) && (!isAudioRouteButton(callActivity?.lastFocusedView)) && isActionButtonView(callActivity?.lastFocusedView) &&
                    (callActivity?.lastFocusedView as? PrivatorActionButton).isWithinPrimaryActions() -> {
                // With the big preview expanded, the target is its stream view if visible,
                // otherwise the fullscreen button of the preview's user info.
                if (isBigPreviewExpanded) {
                    focusThumbnailsFirst()
                    next = if (callActivity?.findViewById<FullScreenUserStreamPreview>(R.id.big_preview)?.streamView?.visibility == View.VISIBLE) {
                        callActivity?.findViewById<FullScreenUserStreamPreview>(R.id.big_preview)?.streamView
                    } else {
                        callActivity?.findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info)?.fullscreenActionButton
                    }
                } else if ((controller?.isShowingLeftCorner == false) && ((callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.BOTTOM_RIGHT) || (callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.BOTTOM_LEFT))) {
                    focusFeaturedFirst()
                    callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.visibility = View.VISIBLE
                    next = callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)
                } else if ((controller?.isShowingLeftCorner == true) || ((callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.TOP_RIGHT) || (callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.TOP_LEFT))) {
                    if ((callActivity?.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)?.childCount ?: 0) > 0) {
                        focusFeaturedFirst()
                        next = findFirstThumbnailView()
                    } else {
                        focusThumbnailsFirst()
                        next = findLastFeaturedView()
                    }
                }
            }
            // Up from a thumbnail goes to the last featured item when there is more than one
            // featured stream or the small preview is at the bottom. Otherwise it goes to the
            // small preview when the first featured item shows a button, and to that item
            // otherwise.
            keyCode.isUpButton() && (callActivity?.lastFocusedView != null) && (callActivity?.lastFocusedView?.tag == callActivity?.resources?.getString(R.string.privator_dpad_tag_thumbnail_stream)) -> {
                if ((streamsViewModel?.featuredStreamIds?.size ?: 0) > 1) {
                    focusThumbnailsFirst()
                    next = findLastFeaturedView()
                } else if ((callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.BOTTOM_RIGHT) || (callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.BOTTOM_LEFT)) {
                    focusThumbnailsFirst()
                    next = findLastFeaturedView()
                } else if (findFeaturedStreamView() is MaterialButton) {
                    next = callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)
                } else {
                    focusThumbnailsFirst()
                    next = findFeaturedStreamView()
                }
            }
            // Up from the small preview at a bottom corner goes to the last featured item.
            keyCode.isUpButton() && (callActivity?.lastFocusedView != null) && (callActivity?.lastFocusedView?.tag == callActivity?.resources?.getString(R.string.privator_dpad_tag_small_local_stream)) && ((callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.BOTTOM_RIGHT) || (callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.BOTTOM_LEFT)) -> {
                focusThumbnailsFirst()
                next = findLastFeaturedView()
            }
            // Up from the small preview at a top corner. If the first featured item is not a
            // button, next is the preview itself, so focus stays and the final pass restores focus
            // state. Otherwise the button is focused.
            keyCode.isUpButton() && (callActivity?.lastFocusedView != null) && (callActivity?.lastFocusedView?.tag == callActivity?.resources?.getString(R.string.privator_dpad_tag_small_local_stream)) && ((callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.TOP_LEFT) || (callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.TOP_RIGHT)) -> {
                if (findFeaturedStreamView() !is MaterialButton) {
                    next = callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)
                } else {
                    focusThumbnailsFirst()
                    next = findFeaturedStreamView()
                }
            }
            keyCode.isUpButton() && (callActivity?.lastFocusedView != null) && (callActivity?.lastFocusedView?.tag == callActivity?.resources?.getString(R.string.privator_dpad_tag_thumbnail_stream)) -> {
                focusThumbnailsFirst()
                next = findLastFeaturedView()
            }
            // Up from the first featured item (position 0) while the small preview is at a top
            // corner moves to the small preview.
            keyCode.isUpButton() && (callActivity?.lastFocusedView != null) && (callActivity?.lastFocusedView?.tag == callActivity?.resources?.getString(R.string.privator_dpad_tag_featured_stream)) && ((callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.TOP_RIGHT) || (callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.TOP_LEFT)) &&
                    (callActivity?.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.findItemPosition(callActivity?.lastFocusedView!!.parent!! as View) == 0) -> {
                focusThumbnailsFirst()
                next = callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)
            }
            // A single Up press with the widget collapsed and the big preview expanded goes to the
            // big preview. Its stream view is used when visible, its fullscreen button otherwise.
            keyCode.isUpButton() && !isDoubleClick && (widget?.isCollapsed == true) && isBigPreviewExpanded -> next = if (callActivity?.findViewById<FullScreenUserStreamPreview>(R.id.big_preview)?.streamView?.visibility == View.VISIBLE) {
                callActivity?.findViewById<FullScreenUserStreamPreview>(R.id.big_preview)?.streamView
            } else {
                callActivity?.findViewById<PrivatorCallUserInfoWidget>(R.id.preview_user_info)?.fullscreenActionButton
            }
            keyCode.isUpButton() && (callActivity?.lastFocusedView != null) && (callActivity?.lastFocusedView?.tag == callActivity?.resources?.getString(R.string.privator_dpad_tag_small_local_stream)) && ((callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.TOP_RIGHT) || (callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.TOP_LEFT)) -> {
                val possibleMaterialButton = findFeaturedStreamView()
                next = if (possibleMaterialButton is MaterialButton) {
                    possibleMaterialButton
                } else {
                    callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)
                }
            }
            // Left from the small preview at BOTTOM_RIGHT goes to the first thumbnail. Right from
            // BOTTOM_LEFT goes to the last visible one.
            keyCode.isLeftButton() && (callActivity?.lastFocusedView == callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)) && ((callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.BOTTOM_RIGHT)) -> {
                focusFeaturedFirst()
                next = findFirstThumbnailView()
            }
            keyCode.isRightButton() && (callActivity?.lastFocusedView == callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)) && ((callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.currentCorner == CORNER.BOTTOM_LEFT)) -> {
                focusFeaturedFirst()
                next = findLastThumbnailView()
            }
            else -> next = callActivity?.let { it.findNextDPADFocus(keyCode.codeValue, callActivity?.findViewById<FadableRelativeLayout>(R.id.root)!!) }
        }

        // The passes below run in order on the chosen target, and each may replace it. Up from an
        // audio route button stays put unless the target is another audio route button.
        if (keyCode.isUpButton() && isAudioRouteButton(callActivity?.lastFocusedView) && !isAudioRouteButton(next)) {
            next = callActivity?.lastFocusedView
        }

        // Left or Right from an audio route button onto another one keeps focus where it is, so
        // horizontal moves between route buttons do not happen.
        if ((keyCode.isLeftButton() || keyCode.isRightButton()) && isAudioRouteButton(callActivity?.lastFocusedView) && isAudioRouteButton(next)) {
            next = callActivity?.lastFocusedView
        }

        // Down from a featured stream that would land on an action button is redirected. It goes
        // to the small preview when the left corner is not showing, and to the last visible
        // thumbnail otherwise.
        if (keyCode.isDownButton() && ((callActivity?.lastFocusedView?.tag == callActivity?.resources?.getString(R.string.privator_dpad_tag_featured_stream) && (isActionButtonView(next))))) {
            focusFeaturedFirst()
            if (controller?.isShowingLeftCorner == false) {
                next = callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)
            } else {
                next = findLastThumbnailView()
            }
        }

        // Left or Right from a thumbnail may leave only to a RoundableConstraintLayout or the
        // small preview. Any other target is replaced by the last featured item.
        if (keyCode.isRightButton() || keyCode.isLeftButton()) {
            if ((callActivity?.lastFocusedView?.tag == callActivity?.resources?.getString(R.string.privator_dpad_tag_thumbnail_stream))) {
                if (next !is RoundableConstraintLayout && (next != callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview))) {
                    focusThumbnailsFirst()
                    next = findLastFeaturedView()
                }
            }
        }

        // Left or Right from the small preview to anything but a RoundableConstraintLayout is
        // redirected by corner. Bottom corners go to the last featured item, top corners to the
        // first.
        if (keyCode.isRightButton() || keyCode.isLeftButton()) {
            if (callActivity?.lastFocusedView == callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)) {
                if (next !is RoundableConstraintLayout) {
                    when {
                        (callActivity?.lastFocusedView?.currentCorner == CORNER.BOTTOM_LEFT) -> {
                            focusThumbnailsFirst()
                            next = findLastFeaturedView()
                        }
                        (callActivity?.lastFocusedView?.currentCorner == CORNER.BOTTOM_RIGHT) -> {
                            focusThumbnailsFirst()
                            next = findLastFeaturedView()
                        }
                        (callActivity?.lastFocusedView?.currentCorner == CORNER.TOP_LEFT) -> {
                            focusThumbnailsFirst()
                            next = findFeaturedStreamView()
                        }
                        (callActivity?.lastFocusedView?.currentCorner == CORNER.TOP_RIGHT) -> {
                            focusThumbnailsFirst()
                            next = findFeaturedStreamView()
                        }
                    }
                }
            }
        }

        // Moving onto a secondary action button (index above 3, per isWithinPrimaryActions)
        // expands the widget if it is not expanded.
        if (next != null && isActionButtonView(next) && !(next as? PrivatorActionButton).isWithinPrimaryActions()) {
            if (widget?.isExpanded == false) {
                widget?.expand()
            }
        }

        // Entering the action buttons from a non-action view anchors a collapsed widget.
        if (next != null && isActionButtonView(next) && callActivity?.lastFocusedView != null && !isActionButtonView(callActivity?.lastFocusedView)) {
            if ((widget?.isCollapsed == true)) widget?.anchor()
        }

        // Nothing to move to from an action button: keep the current focus and anchor the widget
        if (next == null && isActionButtonView(currentFocused) && widget?.isCollapsed == true) {
            widget?.anchor()
            next = currentFocused
        }

        // Up from a primary action button that leaves the buttons has two outcomes. With no
        // target, the widget goes through refreshCallControls. With a target, the widget is
        // collapsed.
        if (keyCode.isUpButton() && (callActivity?.lastFocusedView != null) && (!isAudioRouteButton(callActivity?.lastFocusedView)) && isActionButtonView(callActivity?.lastFocusedView)) {
            if ((callActivity?.lastFocusedView!! as PrivatorActionButton).isWithinPrimaryActions() && !isActionButtonView(next)) {
                if (next == null) {
                    refreshCallControls()
                } else {
                    callActivity?.collapseActionWidget()
                }
            }
        }

        // Any target clears isFinishing2. Staying on the same view restores the activity's saved
        // focus state instead of relying on requestFocus alone.
        if (next != null) {
            callActivity?.isFinishing2 = false
            if ((next == callActivity?.lastFocusedView)) callActivity?.restoreFocusState()
        }

        // A null target leaves focus where it is.
        next?.requestFocus()
    }

    /**
     * Treats the earpiece, loudspeaker, wired headset, bluetooth and muted buttons as audio route
     * buttons, matched by view id.
     */
    private fun isAudioRouteButton(view: View?) =
            view != null && ((view.id == com.privator.sdk_design.R.id.privator_id_earpiece)
                    || (view.id == com.privator.sdk_design.R.id.privator_id_loudspeaker)
                    || (view.id == com.privator.sdk_design.R.id.privator_id_wiredheadset)
                    || (view.id == com.privator.sdk_design.R.id.privator_id_bluetooth)
                    || (view.id == com.privator.sdk_design.R.id.privator_id_muted)
                    )

    /**
     * A null receiver counts as primary. Without a widget the index falls back to 5, which gives
     * false. A button absent from callActionItems gets index -1, which gives true. Example: index
     * 3 gives true, index 4 gives false.
     */
    private fun PrivatorActionButton?.isWithinPrimaryActions(): Boolean {
        if (this == null) return true
        val index = widget?.callActionItems?.indexOfFirst { it.itemView == this } ?: 5
        return !(index > 3)
    }

    /**
     * Blocks focus inside the featured list and lets the thumbnail children take it. Called before
     * targeting a thumbnail or the widget.
     */
    fun focusFeaturedFirst() {
        callActivity?.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        callActivity?.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)?.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    /**
     * The reverse of focusFeaturedFirst: featured children can take focus, thumbnails cannot.
     * Called before targeting a featured view.
     */
    private fun focusThumbnailsFirst() {
        callActivity?.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        callActivity?.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    /**
     * Expects the first child of the featured view to be a RecyclerView. Any other child, or none,
     * gives null.
     */
    private fun findFeaturedStreamView(): View? {
        return (callActivity?.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.getChildAt(0) as? RecyclerView)?.let { findDisplayView(it) }
    }

    /**
     * The layout manager's childCount counts only attached children. findViewByPosition(0) can
     * still return null when position 0 is not laid out.
     */
    private fun findFirstThumbnailView(): View? {
        return if ((callActivity?.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)?.layoutManager?.childCount ?: 0) > 0) {
            callActivity?.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)?.layoutManager?.findViewByPosition(0)
        } else null
    }

    /**
     * The thumbnail layout manager must be a LinearLayoutManager for this cast. The result is the
     * last visible item, not the last adapter item.
     */
    private fun findLastThumbnailView(): View? {
        return if ((callActivity?.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)?.layoutManager?.childCount ?: 0) > 0) {
            val lastVisiblePosition = (callActivity?.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)?.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            callActivity?.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails_streams_recycler_view)?.layoutManager?.findViewByPosition(lastVisiblePosition)
        } else null
    }

    private fun findLastFeaturedView(): View? {
        // With exactly four featured streams, the second child list is used; otherwise the first.
        // The target position is the last adapter item. Example: four streams and two items in the
        // second list give child 1, position 1.
        val index = if ((streamsViewModel?.featuredStreams?.size == 4)) 1 else 0
        // An empty adapter yields position -1, but findDisplayView then returns the small preview
        // because its item count is 0.
        return (callActivity?.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)?.getChildAt(index) as? RecyclerView)?.let { findDisplayView(it, (it.adapter?.itemCount ?: 0) - 1) }
    }

    /**
     * Marks a pending touch for audio calls and collapses the widget. It then refocuses the widget
     * for a secondary action button in audio calls. For video calls with any action button
     * focused, it sets isFinishing2, refocuses the widget and calls finishCall on the activity.
     */
    private fun refreshCallControls() {
        val isAudioCall = CallClient.getInstance().ongoingCall?.options?.callType == CallType.AUDIO_ONLY
        BaseActivity.isTouchPending = isAudioCall
        val isActionButtonFocused = isActionButtonView(focusedView)
        // True only for a focused action button among the first four. In audio calls only
        // secondary buttons trigger the refocus.
        val hasFocusOnActionButton = isActionButtonFocused && (focusedView as? PrivatorActionButton).isWithinPrimaryActions()
        callActivity?.collapseActionWidget()

        if (isAudioCall) {
            if (isActionButtonFocused && !hasFocusOnActionButton) widget?.requestFocus()
        } else {
            if (isActionButtonFocused) {
                callActivity?.isFinishing2 = true
                widget?.requestFocus()
                PrivatorCallActivity.getActivity()?.finishCall()
            }
        }
    }

    /**
     * Finds the view to focus inside the given list at [position]: the fullscreen stream view when the
     * featured stream is expanded, otherwise the item's fullscreen action button or the item itself,
     * or the small local preview when the list is empty.
     */
    private fun findDisplayView(recyclerView: RecyclerView, position: Int? = 0): View? {
        // An empty list short-circuits below to the small local preview.
        val totalUsers = recyclerView.adapter?.itemCount ?: 0
        // While the featured view is expanded, the big preview's stream view is returned whatever
        // position is asked for.
        return if (controller?.isFeaturedExpanded == true) callActivity?.findViewById<FullScreenUserStreamPreview>(R.id.big_preview)?.streamView
        else {
            var view: View? = null
            if (totalUsers > 0) {
                // This is the item at position, not only at zero. It is null when that position is
                // not laid out, and then the result is null.
                val viewAtPositionZero = recyclerView.layoutManager?.findViewByPosition(position!!)
                val callActionWidget = (viewAtPositionZero)?.findViewById<PrivatorCallUserInfoWidget>(R.id.user_info)
                view = viewAtPositionZero?.findViewById<View>(R.id.user_info)?.findViewById<View>(R.id.privator_fullscreen_action_button)
                if ((callActionWidget != null)) {
                    // A fully opaque user-info widget keeps its fullscreen button as the target
                    // and gets a focus listener. Otherwise the item view itself is returned. The
                    // adapter must be a FastAdapter whose items are FeaturedStreamItem, and a null
                    // item ends the function with null.
                    if (callActionWidget.alpha == 1.0f) {
                        ((recyclerView.adapter as FastAdapter<*>).getItem(position!!)
                                ?: return null).apply {
                            callActionWidget.addOnFullscreenButtonFocusChangeListener(this as FeaturedStreamItem) { hasFocus ->
                                if ((position == 0)) {
                                    controller?.setTopAnchorVisible(hasFocus)
                                }
                            }
                        }
                    } else view = viewAtPositionZero
                } else {
                    view = viewAtPositionZero
                }
            } else {
                // With no items, focus falls back to the small local preview.
                view = callActivity?.findViewById<SmallLocalPreview>(R.id.small_local_preview)
            }
            view
        }
    }
}

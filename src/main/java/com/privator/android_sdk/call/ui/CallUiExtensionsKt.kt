/*
 * Helpers for the call screen that manage live pointer overlays, the featured stream's user info
 * widget, avatar images, edge constraints and the call info banner. Each FadableConstraintLayout
 * keeps its pointer views in a map keyed by getTorriVikTag. updatePointerPosition creates a view
 * on the first event for a key and reuses it after that. hidePointer only hides that view, while
 * hideAllPointers detaches every view and empties the map. The toggle overloads either hand
 * visibility to the widget's timed toggleVisibility or set alpha directly after cancelling its
 * timer. show derives connecting, dialing, ended and recording flags from the ongoing call and the
 * room, then shows the matching widget components.
 */
package com.privator.android_sdk.call.ui

import android.app.Activity
import android.graphics.Matrix
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.TransitionManager
import com.privator.android_common.FieldProperty
import com.privator.android_sdk.PrivatorComponent
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.FormatContext
import com.privator.android_sdk.R
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.featured.FeaturedStreamItem
import com.privator.android_sdk.call.model.isAudioOnlyUser
import com.privator.android_sdk.utils.provider.UserDetails
import com.privator.android_sdk.utils.provider.UserDetailsFormatterImpl
import com.privator.android_sdk.utils.transform.TextureViewCache
import com.privator.communication_center.call.Call
import com.privator.communication_center.call_client.CallClient
import com.privator.communication_center.live_pointer.model.PointerEvent
import com.privator.communication_center.live_pointer.model.PointerPosition
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomState
import com.privator.core_av.view.VideoStreamView
import com.privator.sdk_design.call.imageviews.PrivatorAvatarImageView
import com.privator.sdk_design.call.widgets.PrivatorCallInfoWidget
import com.privator.sdk_design.call.widgets.PrivatorCallInfoWidget.CallInfoComponents
import com.privator.sdk_design.call.widgets.PrivatorCallUserInfoWidget
import com.privator.sdk_design.call.widgets.TorriVikView
import com.privator.sdk_design.extensions.getCallThemeAttribute

/**
 * Each layout keeps its own map of pointer views keyed by getTorriVikTag, so a stream and
 * requester pair has at most one TorriVikView.
 */
private val pointerViewsProperty = FieldProperty(
    PointerViewsInitializer
)
/**
 * Entries are added only by updatePointerPosition and removed only in bulk by hideAllPointers, so
 * a hidden pointer stays in the map and is reused later.
 */
internal var FadableConstraintLayout.pointerViews : HashMap<Any, TorriVikView> by pointerViewsProperty
private val pointerViewMatrixProperty = FieldProperty(
    PointerViewMatrixInitializer
)
/**
 * Starts as null and is overwritten with the matrix of each newly created pointer view, so it
 * reflects only the latest one.
 */
internal var FadableConstraintLayout.pointerViewMatrix : Matrix? by pointerViewMatrixProperty

/**
 * Clear all pointer views on this [FadableConstraintLayout]
 * @see FadableConstraintLayout
 * @see TorriVikView
 */
internal fun FadableConstraintLayout.hideAllPointers() {
    // Views are detached before the map is cleared, because an attached view with no map entry
    // would stay on screen and a later update would add a second one.
    pointerViews.forEach { removeView(it.value) }
    pointerViews.clear()
}

/**
 * The first source that is set wins, in the order URL, resource id, URI. For example, details with
 * both a URL and a resource id load only the URL, and details with none fall back to the generic
 * USER type.
 */
fun PrivatorAvatarImageView.bindImage(userDetails: UserDetails, preventReload: Boolean = true) {
    when {
        userDetails.imageUrl != null -> setImageUrl(userDetails.imageUrl!!, preventReload)
        userDetails.imageResId != null -> setImageResource(userDetails.imageResId!!)
        userDetails.imageUri != null -> setImageUri(userDetails.imageUri!!, preventReload)
        else -> type = PrivatorAvatarImageView.Type.USER
    }
}

/**
 * Passes autoHide as true, so the widget's own timed fade decides when it hides.
 */
internal fun PrivatorCallUserInfoWidget.toggle(visible: Boolean, animationEndCallback: ((Boolean) -> Unit)? = null) =
    toggle(visible, animationEndCallback, true)

/**
 * With autoHide the reported state also sets whether the fullscreen button can take focus. Without
 * it the timer is cancelled, alpha jumps to 0 or 1, and callback gets visible at once.
 */
internal fun PrivatorCallUserInfoWidget.toggle(
    visible: Boolean,
    callback: ((Boolean) -> Unit)? = null,
    autoHide: Boolean? = true
) {

    if (autoHide!!) toggleVisibility(visible) {
        fullscreenActionButton?.isFocusable = it
        callback?.invoke(it)
    }
    else {
        this.cancelTimer()
        this.alpha = if (visible) 1f else 0f
        callback?.invoke(visible)
    }
}

internal fun PrivatorCallUserInfoWidget.addOnFullscreenButtonFocusChangeListener(
    featuredStreamItem: FeaturedStreamItem,
    callback: (Boolean) -> Unit
) {
    // Only reacts while the call activity is in the foreground. It cancels the fade timer so focus
    // keeps the widget on screen, and toggles only for a non-audio-only stream whose sibling
    // stream_view is visible. On focus loss the widget's own onFocusChangeListener is set to null.
    fullscreenActionButton?.setOnFocusChangeListener listener@{ _, hasFocus ->
        if (PrivatorCallActivity.getInstance()?.isInForeground() != true) return@listener

        cancelTimer()

        // Assumes the widget's parent is a ViewGroup and finds the video among its children.
        val parent = parent as ViewGroup
        val video = parent.findViewById<VideoStreamView>(R.id.stream_view)

        if (!featuredStreamItem.userStream.isAudioOnlyUser() &&
            video != null && video.visibility == View.VISIBLE
        ) toggle(hasFocus, {
            if (!hasFocus) onFocusChangeListener = null
            fullscreenActionButton?.isFocusable = it
            callback.invoke(hasFocus)
        }, false)
    }
}


/**
 * On a television the user info of a featured stream shows and hides with the D-pad instead of fading on its
 * own; [callback] gets whether it shows.
 */
internal fun PrivatorCallUserInfoWidget.toggleFocusedActions(featuredStreamItem: FeaturedStreamItem, callback: (Boolean) -> Unit) {
    // Any alpha other than 1 counts as hidden, so a widget caught mid-fade at 0.5 is shown.
    val show = alpha != 1f
    toggle(show, callback, false)
    // The focus listener is attached only when showing, so moving focus off the fullscreen button
    // later hides the widget again.
    if (show) addOnFullscreenButtonFocusChangeListener(featuredStreamItem, callback)
}

/**
 * Does nothing unless the parent is a ConstraintLayout. Cloning keeps the other children's
 * constraints, and the view needs an id for connect to work.
 */
fun View.constraintToParent() {
    val parent = (parent as? ConstraintLayout) ?: return
    ConstraintSet().apply {
        clone(parent as? ConstraintLayout)
        connect(id, ConstraintSet.TOP, parent.id, ConstraintSet.TOP)
        connect(id, ConstraintSet.BOTTOM, parent.id, ConstraintSet.BOTTOM)
        connect(id, ConstraintSet.START, parent.id, ConstraintSet.START)
        connect(id, ConstraintSet.END, parent.id, ConstraintSet.END)
    }.applyTo(parent)
}

/**
 * Flips the pointer horizontally on a 0 to 100 percent scale, so 30 becomes 70, and keeps the
 * vertical value.
 */
internal fun PointerEvent.mirror() = PointerEvent(call, requester, streamId, PointerPosition(100 - pointerPosition.horizontalPercent, pointerPosition.verticalPercent))

internal fun FadableConstraintLayout.hidePointer(pointerEvent: PointerEvent) {

    // An unknown tag is ignored, and the view stays in pointerViews so the next update can reuse
    // it.
    pointerViews[pointerEvent.getTorriVikTag()]?.apply {
        hide()
        visibility = View.GONE
        alpha = 0f
    }

    TransitionManager.beginDelayedTransition(this)
}

internal fun FadableConstraintLayout.updatePointerPosition(requesterDetails: UserDetails, pointerEvent: PointerEvent, video: TextureView) {

    // The cache controller is reset only when a new pointer view is created.
    val controller = TextureViewCache.getOrCreate(video)

    val id = pointerEvent.getTorriVikTag()
    if (pointerViews[id] == null) {
        // The view is styled with the call theme's torriVikStyle attribute and added at
        // match_parent size.
        TorriVikView(ContextThemeWrapper(context, context.getCallThemeAttribute(R.styleable.PrivatorSDKDesign_Theme_Call_privator_torriVikStyle))).also {
            addView(it, ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Every pointer view gets this same id, and constraintToParent needs an id to pin the
            // view's edges.
            it.id = R.id.privator_id_live_pointer_overlay
            it.constraintToParent()
            pointerViewMatrix = it.matrix
            controller.reset()
        }.also { pointerViews[id] = it }
    }

    // Each update undoes hidePointer and matches the video's current pixel size, so percent
    // positions land on the video area.
    pointerViews[id]!!.apply {
        visibility = View.VISIBLE
        alpha = 1f
        layoutParams = (layoutParams as ConstraintLayout.LayoutParams).also {
            it.height = video.height
            it.width = video.width
        }

        // Uses the formatter configured on the SDK, or a default UserDetailsFormatterImpl when
        // none is set.
        updateLabelText(
            ((PrivatorSDK.getInstance() as PrivatorSDK).userDetailsFormatter ?: UserDetailsFormatterImpl()).format(
                requesterDetails, FormatContext(PrivatorComponent.CallComponent, false)
            )
        )
        updateTorriVikPosition(
            pointerEvent.pointerPosition.horizontalPercent,
            pointerEvent.pointerPosition.verticalPercent
        )
    }
}

/**
 * Components are added in the order watermark and title, subtitle, then recording, and the whole
 * list is passed to the widget's show.
 */
internal fun PrivatorCallInfoWidget.show(activity: Activity, room: Room?, onCallInfoWidgetShown: (() -> Unit)? = null) {
    val call = CallClient.getInstance().ongoingCall
    val list = arrayListOf<CallInfoComponents>()
    val isRecording = call?.options?.record == true
    val isReconnecting = room?.roomState == RoomState.RECONNECTING
    val isDialing = call?.status == Call.Status.DIALING || call?.status == Call.Status.RINGING
    val isPiP: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.isInPictureInPictureMode else false
    // A CONNECTED call still counts as connecting when there is no room or no publishers, or when
    // any publisher is PUBLISHING. For example, two publishers that are both not publishing give
    // false.
    val isCallConnecting = call?.let {
        when (it.status) {
            Call.Status.CONNECTING, Call.Status.ANSWERING -> true
            Call.Status.CONNECTED -> room == null || !room.publishers.isNotEmpty() || room.publishers.any { publisher -> publisher.state == PublisherState.PUBLISHING }
            else -> false
        }
    } ?: false
    // Because && binds tighter than ||, TIMEOUT counts only for calls that are not incoming, while
    // the other three reasons always count.
    val callEnded = call?.endReason?.let {
        it == Call.EndReason.DECLINED
                || it == Call.EndReason.ANSWERED_ON_ANOTHER_DEVICE
                || it == Call.EndReason.TIMEOUT && call.direction != Call.Direction.INCOMING
                || it == Call.EndReason.USER_DISCONNECTED
    } ?: false

    // Below Android O there is no picture-in-picture, so system hints are always considered.
    considerSystemAwareHints = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) true
    else !isPiP

    // The title is replaced only while connecting, and otherwise the previous title stays.
    if (isCallConnecting) {
        title = resources.getString(R.string.privator_call_connecting)
        subtitle = ""
    }

    // A finishing activity also shows the watermark and title, but picture-in-picture suppresses
    // them.
    if (!isPiP && (isCallConnecting || isDialing || isReconnecting || activity.isFinishing)) {
        list.add(CallInfoComponents.WATERMARK)
        list.add(CallInfoComponents.TITLE)
    }

    if (!isPiP && (isDialing || callEnded)) list.add(CallInfoComponents.SUBTITLE)

    this.isRecording = isRecording

    if (isRecording) {
        val isAnyoneStillRecording = room?.publishers?.any { it.isRecording } == true
        // The ongoing text needs at least one publisher recording and no reconnecting, dialing or
        // connecting state.
        val isOngoingRecording = isAnyoneStillRecording && !isReconnecting && !isDialing && !isCallConnecting

        // In picture-in-picture the text is empty, but RECORDING is still added.
        val text = if (!isPiP) when {
            !isOngoingRecording -> resources.getString(R.string.privator_call_info_recording)
            else -> resources.getString(R.string.privator_call_info_ongoing_recording)
        } else ""

        recordingText = text
        list.add(CallInfoComponents.RECORDING)
    }

    show(*list.toTypedArray(), listener = onCallInfoWidgetShown)
}

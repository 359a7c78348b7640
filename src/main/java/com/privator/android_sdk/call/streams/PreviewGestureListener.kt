/*
 * Turns gestures on stream list rows into call UI actions, reading the item and view that
 * PreviewTouchHook recorded on the latest touch. A confirmed single tap hides the avatar image and
 * selects that item's stream in the view model. A double tap animates the small local preview to
 * the bottom-right corner; once it snaps there, CornerSnapListener shows the item's stream full
 * screen.
 */
package com.privator.android_sdk.call.streams

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Space
import com.privator.android_sdk.R
import com.privator.android_sdk.call.ui.HideableTopAnchor
import com.privator.android_sdk.call.ui.SmallLocalPreview
import com.privator.core_av.view.VideoStreamView
import com.privator.sdk_design.bottom_sheet.view.PrivatorBottomSheetLayout
import com.privator.sdk_design.call.imageviews.PrivatorAvatarImageView
import com.privator.sdk_design.extensions.CORNER
import com.privator.sdk_design.extensions.animateToCorner

internal class PreviewGestureListener(val touchHook: PreviewTouchHook) : GestureDetector.SimpleOnGestureListener() {

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        val item = touchHook.lastItem?.get()
        // The weak reference may already be cleared; then only the tap callback runs.
        if (item != null) {
            touchHook.controller.rootView.findViewById<PrivatorAvatarImageView>(R.id.image).visibility = View.GONE
            touchHook.controller.viewModel.selectStream(item.userStream)
        }
        touchHook.controller.callStateListener?.onSingleTap()
        return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        val item = touchHook.lastItem?.get()
        if (item != null) {
            val videoView = touchHook.lastView?.get()?.findViewById<VideoStreamView>(R.id.stream_view)
            // Without a stream_view in the touched row nothing animates, but the tap is still
            // consumed.
            if (videoView != null) {
                val preview = touchHook.controller.rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)
                preview.animateToCorner(CORNER.BOTTOM_RIGHT,
                        touchHook.controller.rootView.findViewById<PrivatorBottomSheetLayout>(R.id.coordinator_layout),
                        touchHook.controller.rootView.findViewById<HideableTopAnchor>(R.id.top_anchor),
                        touchHook.controller.rootView.findViewById<Space>(R.id.bottom_anchor),
                        true, CornerSnapListener(item, videoView, this))
            }
        }
        return true
    }
}

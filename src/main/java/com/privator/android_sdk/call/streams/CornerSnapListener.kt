/*
 * Reacts to the floating preview snapping into a corner by asking the streams controller to show
 * the item's user stream full screen in the given video view.
 */
package com.privator.android_sdk.call.streams

import com.privator.android_sdk.call.featured.StreamSubscriberItem
import com.privator.core_av.view.VideoStreamView
import com.privator.sdk_design.extensions.CORNER
import com.privator.sdk_design.extensions.FloatingViewCornerSnappedListener

internal class CornerSnapListener(
    private val item: StreamSubscriberItem,
    private val videoView: VideoStreamView,
    private val gestureListener: PreviewGestureListener
) : FloatingViewCornerSnappedListener {

    override fun onSnap(corner: CORNER) {
        gestureListener.touchHook.controller.showFullScreenStream(item.userStream, null, videoView)
    }

    /**
     * Leaving a corner needs no action.
     */
    override fun onUnHooked(fromCorner: CORNER) = Unit
}

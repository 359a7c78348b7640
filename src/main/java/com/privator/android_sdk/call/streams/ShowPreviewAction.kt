/*
 * Makes the small local preview visible, then either starts the local video or fades the preview
 * in.
 */
package com.privator.android_sdk.call.streams

import android.view.View
import com.privator.android_sdk.R
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.ui.SmallLocalPreview
import com.privator.core_av.view.VideoStreamView
import com.privator.sdk_design.widgets.getFadingView

internal class ShowPreviewAction(private val preview: SmallLocalPreview, private val controller: StreamsViewController) : () -> Unit {
    override fun invoke() {
        preview.getFadingView()?.bringToFront()
        preview.findViewById<VideoStreamView>(R.id.small_local_stream).visibility = View.VISIBLE
        preview.findViewById<VideoStreamView>(R.id.small_local_stream).alpha = 1f
        // Nearly transparent (0.01) while big_local_stream has a parent, otherwise fully opaque.
        preview.alpha = if (preview.rootView.findViewById<VideoStreamView>(R.id.big_local_stream)?.parent == null) 1f else 0.01f
        preview.visibility = View.VISIBLE

        // Picture-in-picture mode also forces near transparency.
        if (PrivatorCallActivity.currentActivity?.isPipActive() == true)
            preview.alpha = 0.01f

        // Overlay and thumbnails are refreshed after the visibility changes.
        controller.refreshOverlay()
        controller.refreshThumbnails()
        // Plays the publisher's stream if it is not rendering yet; otherwise only fades the
        // preview in.
        if (!preview.findViewById<VideoStreamView>(R.id.small_local_stream).isRendering)
            preview.findViewById<VideoStreamView>(R.id.small_local_stream).play(controller.publisher.stream)
        else preview.fadeIn()
    }
}

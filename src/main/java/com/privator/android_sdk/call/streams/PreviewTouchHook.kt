/*
 * Attaches touch handling to stream subscriber rows and sends every touch to one shared
 * GestureDetector. Before each touch is forwarded, the row's item and view are stored weakly, so
 * PreviewGestureListener can read them once a tap or double tap is recognized.
 */
package com.privator.android_sdk.call.streams

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.privator.android_sdk.call.featured.StreamSubscriberItem
import com.privator.sdk_design.extensions.setHasDoubleTapListener
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.TouchEventHook
import java.lang.ref.WeakReference

internal class PreviewTouchHook(val controller: StreamsViewController) : TouchEventHook<StreamSubscriberItem>() {

    /**
     * Weak references, so the hook does not keep a row's item or view from being collected.
     */
    var lastItem: WeakReference<StreamSubscriberItem>? = null
    var lastView: WeakReference<View>? = null
    val gestureDetector = GestureDetector(controller.rootView.context, PreviewGestureListener(this))

    /**
     * Only StreamViewHolder rows get the hook, on their itemWrapper, with double taps enabled.
     */
    override fun onBind(viewHolder: RecyclerView.ViewHolder): View? = when (viewHolder) {
        is StreamSubscriberItem.StreamViewHolder -> viewHolder.itemWrapper.apply { setHasDoubleTapListener(true) }
        else -> null
    }

    override fun onTouch(v: View, event: MotionEvent, position: Int, fastAdapter: FastAdapter<StreamSubscriberItem>, item: StreamSubscriberItem): Boolean {
        lastItem = WeakReference(item)
        lastView = WeakReference(v)
        return gestureDetector.onTouchEvent(event)
    }
}

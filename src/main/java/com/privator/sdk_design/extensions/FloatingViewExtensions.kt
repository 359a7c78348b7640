package com.privator.sdk_design.extensions

import android.annotation.SuppressLint
import android.graphics.PointF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.doOnLayout
import com.privator.sdk_design.R
import kotlin.math.abs

/**
 * A corner of the area a floating view moves in.
 */
enum class CORNER { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

interface FloatingViewCornerSnappedListener {
    /** The view has come to rest in [corner]. */
    fun onSnap(corner: CORNER)

    /** The user has started to drag the view out of [fromCorner]. */
    fun onUnHooked(fromCorner: CORNER)
}

interface OnDoubleClickListener {
    fun onDoubleClick()
}

private const val SNAP_DURATION = 250L

/**
 * The corner the view rests in, null while it is dragged or was never placed.
 */
val View.currentCorner: CORNER?
    get() = getTag(R.id.privator_tag_corner) as? CORNER

@JvmName("currentCornerOf")
fun View.getCurrentCorner(): CORNER? = currentCorner

fun View.isFloating(): Boolean = getTag(R.id.privator_tag_floating) == true

/**
 * Moves the view to [corner] of [coordinator], between the bottom of [topAnchor] and the top of
 * [bottomAnchor], inside the view's margins; [listener] hears of it when it is there. A view not yet laid
 * out goes there once it is.
 */
fun View.animateToCorner(
    corner: CORNER,
    coordinator: ViewGroup,
    topAnchor: View,
    bottomAnchor: View,
    animate: Boolean,
    listener: FloatingViewCornerSnappedListener? = null
) {
    if (!ViewCompat.isLaidOut(this) || !ViewCompat.isLaidOut(coordinator)) {
        doOnLayout { coordinator.doOnLayout { animateToCorner(corner, coordinator, topAnchor, bottomAnchor, animate, listener) } }
        return
    }
    val target = cornerPosition(corner, coordinator, topAnchor, bottomAnchor)
    setTag(R.id.privator_tag_corner, corner)
    animate().cancel()
    if (!animate) {
        x = target.x
        y = target.y
        listener?.onSnap(corner)
        return
    }
    animate().x(target.x).y(target.y).setDuration(SNAP_DURATION).withEndAction { listener?.onSnap(corner) }.start()
}

/**
 * Lets the user drag the view around [coordinator]; released, it snaps to the nearest corner. It starts in
 * [corner]. A tap reaches [clickListener], and a double tap [doubleClickListener] while the view
 * has a double tap listener (setHasDoubleTapListener).
 */
@SuppressLint("ClickableViewAccessibility")
fun View.makeFloating(
    coordinator: ViewGroup,
    topAnchor: View,
    bottomAnchor: View,
    corner: CORNER,
    snapListener: FloatingViewCornerSnappedListener,
    clickListener: View.OnClickListener,
    doubleClickListener: OnDoubleClickListener
) {
    setTag(R.id.privator_tag_floating, true)
    val view = this
    val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (!view.hasDoubleTapListener()) clickListener.onClick(view)
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (view.hasDoubleTapListener()) clickListener.onClick(view)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (view.hasDoubleTapListener()) doubleClickListener.onDoubleClick()
            return true
        }
    })
    val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    val grab = PointF()
    val down = PointF()
    var dragging = false
    setOnTouchListener { _, event ->
        detector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                animate().cancel()
                grab.set(event.rawX - x, event.rawY - y)
                down.set(event.rawX, event.rawY)
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && (abs(event.rawX - down.x) > touchSlop || abs(event.rawY - down.y) > touchSlop)) {
                    dragging = true
                    coordinator.requestDisallowInterceptTouchEvent(true)
                    currentCorner?.let {
                        setTag(R.id.privator_tag_corner, null)
                        snapListener.onUnHooked(it)
                    }
                }
                if (dragging) {
                    x = event.rawX - grab.x
                    y = event.rawY - grab.y
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                coordinator.requestDisallowInterceptTouchEvent(false)
                animateToCorner(nearestCorner(coordinator, topAnchor, bottomAnchor), coordinator, topAnchor, bottomAnchor, true, snapListener)
            } else currentCorner?.let { resting ->
                val target = cornerPosition(resting, coordinator, topAnchor, bottomAnchor)
                if (x != target.x || y != target.y) {
                    animateToCorner(resting, coordinator, topAnchor, bottomAnchor, true, snapListener)
                }
            }
        }
        true
    }
    animateToCorner(corner, coordinator, topAnchor, bottomAnchor, false)
}

private fun View.nearestCorner(coordinator: ViewGroup, topAnchor: View, bottomAnchor: View): CORNER {
    val topLeft = cornerPosition(CORNER.TOP_LEFT, coordinator, topAnchor, bottomAnchor)
    val bottomRight = cornerPosition(CORNER.BOTTOM_RIGHT, coordinator, topAnchor, bottomAnchor)
    val left = x - topLeft.x < bottomRight.x - x
    val top = y - topLeft.y < bottomRight.y - y
    return when {
        top && left -> CORNER.TOP_LEFT
        top -> CORNER.TOP_RIGHT
        left -> CORNER.BOTTOM_LEFT
        else -> CORNER.BOTTOM_RIGHT
    }
}

/**
 * Where the view's x and y put it in [corner], in the coordinates of its parent.
 */
private fun View.cornerPosition(corner: CORNER, coordinator: ViewGroup, topAnchor: View, bottomAnchor: View): PointF {
    val origin = ((parent as? View) ?: coordinator).locationInWindow()
    val area = coordinator.locationInWindow()
    val margins = layoutParams as? ViewGroup.MarginLayoutParams
    val left = area[0] - origin[0] + coordinator.paddingLeft + (margins?.leftMargin ?: 0)
    val right = area[0] - origin[0] + coordinator.width - coordinator.paddingRight - (margins?.rightMargin ?: 0) - width
    val top = topAnchor.locationInWindow()[1] - origin[1] + topAnchor.height + (margins?.topMargin ?: 0)
    val bottom = bottomAnchor.locationInWindow()[1] - origin[1] - (margins?.bottomMargin ?: 0) - height
    return PointF(
        (if (corner == CORNER.TOP_LEFT || corner == CORNER.BOTTOM_LEFT) left else right).toFloat(),
        (if (corner == CORNER.TOP_LEFT || corner == CORNER.TOP_RIGHT) top else bottom).toFloat()
    )
}

private fun View.locationInWindow() = IntArray(2).also { getLocationInWindow(it) }

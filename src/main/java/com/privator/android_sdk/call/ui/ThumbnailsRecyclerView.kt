/*
 * A RecyclerView for thumbnails that sets its height to a quarter of the smaller decor-view
 * dimension and moves its side margins clear of system-view insets. While attached to a window it
 * registers with SystemViewLayoutOffsetListener for the object returned by
 * scanForFragmentActivity, and it unregisters on detach. Each inset or configuration callback
 * posts a height recalculation to the view's queue rather than running it inside the callback. A
 * lazily created map caches findViewById results by id.
 */
package com.privator.android_sdk.call.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.privator.sdk_design.extensions.dp2px
import com.privator.sdk_design.extensions.getMinDecorViewDimension
import com.privator.sdk_design.extensions.scanForFragmentActivity
import com.privator.sdk_design.utils.systemviews.SystemViewLayoutObserver
import com.privator.sdk_design.utils.systemviews.SystemViewLayoutOffsetListener
import java.util.HashMap
import kotlin.math.max

/**
 * Thumbnails RecyclerView
 */
internal class ThumbnailsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr), SystemViewLayoutObserver {

    /**
     * The horizontal margin dimension
     */
    private val margin = context.dp2px(16f)

    init {
        updateHeight()
    }

    /**
     * Update thumbnail height
     */
    fun updateHeight() {
        // A view has no layoutParams until a parent assigns them, so the call from init returns
        // here when none are set yet.
        if (layoutParams == null) return
        // Integer division truncates: a smaller dimension of 1081 px gives a height of 270 px.
        val height = context.getMinDecorViewDimension() / 4
        layoutParams.height = height
        requestLayout()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val decorView = context.scanForFragmentActivity()
        if (decorView != null) {
            SystemViewLayoutOffsetListener.Instance.addObserver(decorView, this)
        }
    }

    override fun onBottomInsetChanged(height: Int) { post { updateHeight() } }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        post { updateHeight() }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val decorView = context.scanForFragmentActivity()
        if (decorView != null) {
            SystemViewLayoutOffsetListener.Instance.removeObserver(decorView, this)
        }
    }


    override fun onLeftInsetChanged(pixelsFromLeft: Int) {
        post {
            updateHeight()
            // The result is never below margin: with a margin of 48 px, an inset of 30 gives 78
            // and an inset of -20 is raised to 48.
            val value = max(pixelsFromLeft + margin, margin)
            // This cast needs the parent to supply MarginLayoutParams, and it throws otherwise.
            val lp = this.layoutParams as ViewGroup.MarginLayoutParams
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                lp.marginStart = value
            lp.leftMargin = value

            // Setting layoutParams again applies the changed margins, because the view requests a
            // new layout when they are set.
            this.layoutParams = lp
        }
    }

    override fun onRightInsetChanged(pixelsFromRight: Int) {
        post {
            updateHeight()
            val value = max(pixelsFromRight + margin, margin)
            val lp = this.layoutParams as ViewGroup.MarginLayoutParams
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                lp.marginEnd = value
            lp.rightMargin = value
            this.layoutParams = lp
            requestLayout()
        }
    }

    override fun onTopInsetChanged(pixels: Int) { post { updateHeight() } }

    /**
     * Finds and keeps in the view memory cache the given view id
     * @param viewId the view id
     * @return View
     */
    fun findCachedView(viewId: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!![viewId]
        // A null lookup result is stored but still counts as a miss, so ids that are absent are
        // searched again on every call.
        if (view == null) {
            view = findViewById(viewId)
            viewCache!![viewId] = view
        }
        return view
    }

    /**
     * Remove views from allocated memory
     */
    fun clearViewCache() {
        if (viewCache != null) viewCache!!.clear()
    }

    private var viewCache: HashMap<Int, View?>? = null
}

/*
 * Shows the caller's own video in a small square, rounded and elevated tile, with an avatar that
 * can cover it. The side is a quarter of the value given by getMinDecorViewDimension, and it is
 * resized whenever insets or the configuration change. While the view is attached, it observes the
 * system views of the hosting activity. Each inset callback posts its work, so the layout params
 * are changed on a later pass of the message queue. Left and right insets also push the tile in
 * from that edge.
 */
package com.privator.android_sdk.call.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.privator.android_common.RoundedView
import com.privator.android_sdk.R
import com.privator.android_sdk.utils.provider.UserDetails
import com.privator.core_av.view.VideoStreamView
import com.privator.sdk_design.call.imageviews.PrivatorAvatarImageView
import com.privator.sdk_design.extensions.dp2px
import com.privator.sdk_design.extensions.getMinDecorViewDimension
import com.privator.sdk_design.extensions.scanForFragmentActivity
import com.privator.sdk_design.utils.systemviews.SystemViewLayoutObserver
import com.privator.sdk_design.utils.systemviews.SystemViewLayoutOffsetListener
import com.privator.sdk_design.widgets.setFadingView

/**
 * Small rounded preview of the local stream, with an avatar that can be shown in its place
 */
@SuppressLint("ViewConstructor")
internal class SmallLocalPreview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FadableConstraintLayout(context, attrs, defStyleAttr), RoundedView,
    SystemViewLayoutOffsetListener, SystemViewLayoutObserver {

    /**
     * Starts true without applying anything to the children; only showAvatar changes what is
     * shown.
     */
    private var avatarVisible = true
    /**
     * An Int pixel value that sets the minimum side margin in the inset callbacks.
     */
    private val cornerRadius = context.dp2px(16f)
    lateinit var streamView: VideoStreamView
    lateinit var avatarView: PrivatorAvatarImageView

    init {
        // Inflates into this layout, so both child ids resolve through findCachedViewById.
        LayoutInflater.from(context).inflate(R.layout.privator_small_local_preview, this, true)
        val radius = context.dp2px(16f).toFloat()
        streamView =
            findCachedViewById(R.id.small_local_stream) as VideoStreamView
        avatarView =
            findCachedViewById(R.id.small_local_user_image) as PrivatorAvatarImageView
        // Turning off clipping lets the children and the stroke background draw past the padding.
        clipToPadding = false
        clipChildren = false
        val strokeSize = context.resources.getDimensionPixelSize(R.dimen.privator_thumbnails_stream_stroke_size)
        // The stroke-width padding keeps the rounded border background visible around the
        // children.
        setPadding(strokeSize, strokeSize, strokeSize, strokeSize)
        background = ContextCompat.getDrawable(context, R.drawable.privator_shape_video_stream_rounded_background)
        // The 16dp radius is also used as the elevation.
        ViewCompat.setElevation(this, radius)
        setCornerRadius(radius)
        streamView.setCornerRadius(radius)
        // Does nothing while layoutParams is null, as it is before a parent adds the view; later
        // calls from the posted callbacks apply the size.
        updateSize()
    }

    fun toggleAvatar() = showAvatar(!avatarVisible)


    fun updateSize() {
        layoutParams?.also {
            // Example: if getMinDecorViewDimension returns 1080, the tile becomes 270 x 270 px.
            val dimension = context.getMinDecorViewDimension() / 4
            it.height = dimension
            it.width = dimension
            requestLayout()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration needs a host activity; if scanForFragmentActivity finds none, no inset
        // callbacks arrive.
        context.scanForFragmentActivity()?.also { SystemViewLayoutOffsetListener.addObserver(it, this) }
    }

    /**
     * @param pixels the pixel amount of minimum bottom padding that system views want to be applied
     */
    override fun onBottomInsetChanged(pixels: Int) {
        post { updateSize() }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        post{updateSize()}
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removal casts the host to AppCompatActivity, which matches the observer added on attach.
        context.scanForFragmentActivity()?.also { SystemViewLayoutOffsetListener.removeObserver(it as AppCompatActivity, this) }
        setFadingView(null)
    }

    override fun setCornerRadius(radius: Float) {
        // Both supertypes define setCornerRadius, so each one is called explicitly to keep the
        // layout rounding and the RoundedView clip in step.
        super<FadableConstraintLayout>.setCornerRadius(radius)
        super<RoundedView>.setCornerRadius(radius)
    }

    @SuppressLint("MissingSuperCall")
    override fun onDraw(canvas: Canvas) {
        // The clip is set before the content is drawn, so the drawing follows the rounded corners.
        setRoundClip(canvas)
        super.onDraw(canvas)
    }

    /**
     * @param leftInset the pixel amount of minimum left padding that system views want to be applied
     */
    override fun onLeftInsetChanged(leftInset: Int) {
        post {
            updateSize()
            // Example: with a 48 px inset and a 32 px cornerRadius the margin is 80 px; a zero or
            // negative inset leaves 32 px.
            val position = Math.max(leftInset + cornerRadius, cornerRadius)
            val layoutParams = this.layoutParams as MarginLayoutParams
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                // marginStart is set only on API 17 and up, while leftMargin is always set.
                layoutParams.marginStart = position
            layoutParams.leftMargin = position
            // Assigning the params back makes the new margins take effect.
            this.layoutParams = layoutParams
        }
    }

    /**
     * @param rightInset the pixel amount of minimum right padding that system views want to be applied
     */
    override fun onRightInsetChanged(rightInset: Int) {
        post {
            updateSize()
            // Mirrors the left-inset case: the margin is the inset plus cornerRadius, and never
            // less than cornerRadius.
            val position = Math.max(rightInset + cornerRadius, cornerRadius)
            val layoutParams = this.layoutParams as MarginLayoutParams
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                layoutParams.marginEnd = position
            layoutParams.rightMargin = position
            this.layoutParams = layoutParams
        }
    }

    /**
     * @param pixels the pixel amount of minimum top padding that system views want to be applied
     */
    override fun onTopInsetChanged(pixels: Int) {
        post { updateSize() }
    }

    fun showAvatar(toShow: Boolean) {
        avatarVisible = toShow

        findCachedViewById(R.id.small_local_user_image)!!.visibility =
            if (toShow) VISIBLE else INVISIBLE
        // The stream is faded through alpha rather than visibility, so it stays laid out under the
        // avatar. The !! throws if the inflated layout lacks either id.
        findCachedViewById(R.id.small_local_stream)!!.alpha = if (toShow) 0F else 1F
    }

    @SuppressLint("UseSparseArrays")
    private var viewCache: HashMap<Int, View?>? = null

    override fun findCachedViewById(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        return cache[id] ?: findViewById<View>(id).also { cache[id] = it }
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    fun setUserBackground(userDetails: UserDetails) {
    }

}

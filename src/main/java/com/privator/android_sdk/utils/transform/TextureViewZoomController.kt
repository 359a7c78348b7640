package com.privator.android_sdk.utils.transform

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.PointF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.OverScroller
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.min

class TextureViewZoomController(
    view: TextureView,

    /**
     * Restore view transform state
     */
    restoreState: ZoomState? = null,
    matrixUpdateListener: TransformListener? = null
) : View.OnTouchListener, View.OnLayoutChangeListener {

    companion object {
        // Tolerance used when comparing the current scale with the fill scale on double tap
        private const val DOUBLE_TAP_SCALE_TOLERANCE = 1.005f

        // Double-tap zoom scale multiplier
        private const val DOUBLE_TAP_ZOOM_MULTIPLIER = 1.7f

        // Zoom animation duration in milliseconds
        private const val ANIMATION_DURATION_MS = 500f

    }

    private var textureView: TextureView = view
    /**
     * The view must already have a ViewGroup parent when this is built, or the cast throws.
     */
    private var parentView: ViewGroup = view.parent as ViewGroup
    private var matrixUpdateListenerRef: WeakReference<TransformListener>? = null

    // Minimum scale
    private val minScale = 1.0f

    // Current scale mode (fit or fill)
    private var scaleMode: ScaleMode = ScaleMode.FIT

    // Orientation and animation state flags
    private var orientation = 0
    private var isAnimating = false
    private var needsRelayout = false

    // Pinch scaling state
    private var isScaling = false
    private var wasScaledBeyondFill = false

    // Dimensions and transform matrix
    private var matrix = Matrix()
    private val matrixValues = FloatArray(9)
    private val lastTouchPoint = PointF()
    private var frameWidth = 0
    private var frameHeight = 0
    private var parentWidth: Int = parentView.width
    private var parentHeight: Int = parentView.height

    // Gesture detectors and fling runnable
    private val scaleDetector : ScaleGestureDetector = ScaleGestureDetector(textureView.context, ScaleListener())
    private val gestureDetector : GestureDetector = GestureDetector(textureView.context, GestureListener())
    private var flingRunnable: FlingRunnable? = null

    // Flags for root view resize and restore state
    private var rootWidth = 0
    private var needsRestore = false
    private var keepFilled = false
    private var autoFill = false
    private var hasZoomed = false
    private var rootHeight = 0

    init {
        restoreState?.let { this.restoreState(it) }
        textureView.removeOnLayoutChangeListener(this)
        textureView.addOnLayoutChangeListener(this)
        orientation = textureView.resources.configuration.orientation
    }

    /**
     * Reads only MSCALE_X; every scaling call here passes equal x and y factors.
     */
    private val currentScale: Float
        get() {
            matrix.getValues(matrixValues)
            return matrixValues[0]
        }

    override fun onLayoutChange(
        v: View?, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // True when the root view changed in both dimensions
        val rootResized = rootWidth != textureView.rootView.width && rootHeight != textureView.rootView.height
        rootWidth = textureView.rootView.width
        rootHeight = textureView.rootView.height

        // Hidden views or an unset frame size give no meaningful geometry, so nothing is
        // recomputed.
        if (v == null || !v.isShown || !parentView.isShown) return
        if (isAnimating) return
        if (frameWidth == 0 && frameHeight == 0) return

        val rootViewWidth = textureView.rootView?.width ?: return
        val rootViewHeight = textureView.rootView?.height ?: return
        // A parent larger than the root is not at its final size yet.
        if (parentView.width > rootViewWidth || parentView.height > rootViewHeight) return

        val leftDelta = left - oldLeft
        val bottomDelta = bottom - oldBottom
        if (leftDelta == 0 && bottomDelta == 0 && !needsRelayout) return

        matrix.getValues(matrixValues)
        val nearFillSize = isNearFillSize()
        val newOrientation = textureView.resources.configuration.orientation
        // An orientation change counts only once the parent's shape matches the new orientation.
        // Until then the stored orientation is kept, so a later layout pass can still detect it.
        val orientationChanged = orientation != newOrientation &&
            (newOrientation == Configuration.ORIENTATION_LANDSCAPE && parentView.width > parentView.height ||
                newOrientation == Configuration.ORIENTATION_PORTRAIT && parentView.height > parentView.width)
        if (orientationChanged) {
            orientation = newOrientation
            keepFilled = autoFill && nearFillSize
        }
        if (needsRestore) {
            keepFilled = autoFill && nearFillSize && keepFilled
            needsRestore = false
        }

        // The root view was resized but the parent kept its aspect ratio
        val parentResized = rootResized && !orientationChanged &&
            !isAspectChanged(parentWidth.toFloat(), parentHeight.toFloat(), parentView.width.toFloat(), parentView.height.toFloat(), 2)
        val layoutAspectChanged = isAspectChanged(
            (oldRight - oldLeft).toFloat(), (oldBottom - oldTop).toFloat(),
            (right - left).toFloat(), (bottom - top).toFloat(), 2
        )
        parentHeight = parentView.height
        parentWidth = parentView.width

        // Fill is reapplied when keepFilled is set, or when a frame zoomed past fill has shrunk
        // below the parent on either axis. autoFill must be on in every case.
        val fill = autoFill && (!hasZoomed && nearFillSize && keepFilled || keepFilled ||
            wasScaledBeyondFill && getScaledFrameHeight() < parentView.height ||
            wasScaledBeyondFill && getScaledFrameWidth() < parentView.width)

        val relayout = needsRelayout
        // Without a pending relayout or fill, unchanged bounds or an unchanged size need no
        // transform change.
        if (!relayout && !fill && top == oldTop && bottom == oldBottom && left == oldLeft && right == oldRight) return
        if (!relayout && !fill && oldBottom - oldTop == bottom - top && oldRight - oldLeft == right - left) return
        needsRelayout = false

        // Each branch yields a factor relative to the current scale, because postScaleInternal
        // composes with the matrix. With fill, current 1.2 and fill 1.5 give 1.25. The second
        // branch returns the scale to 1. The last two keep the zoomed frame's on-screen size
        // across the resize: an old height of 1000 and a new one of 800 give 1.25.
        val scaleFactor: Float = if (fill) {
            keepFilled = true
            scaleMode = ScaleMode.FILL
            computeFillScale() / currentScale
        } else if (!wasScaledBeyondFill || orientationChanged) {
            1f / matrixValues[0]
        } else if (parentView.height > parentView.width) {
            (oldBottom - oldTop).toFloat() / (bottom - top)
        } else {
            (oldRight - oldLeft).toFloat() / (right - left)
        }
        // A non-positive factor would flip or collapse the matrix, so the transform is left as is.
        if (scaleFactor <= 0f) return

        // The translation is divided by the old/new height ratio, and the difference is panned.
        // With transX -300 and a ratio of 1.5, transX becomes -200, so the pan is +100.
        if (parentResized) {
            val heightRatio = (oldBottom - oldTop).toFloat() / (bottom - top)
            matrix.getValues(matrixValues)
            val transX = matrixValues[2] / heightRatio
            val transY = matrixValues[5] / heightRatio
            pan(-(matrixValues[2] - transX), -(matrixValues[5] - transY))
            applyMatrix()
            return
        }

        // Resetting to fit leaves the layout unfinished, so needsRelayout forces the next layout
        // pass through the early returns above.
        if (!fill && !wasScaledBeyondFill && layoutAspectChanged) {
            resetToFit()
            needsRelayout = true
            return
        }

        // Scaling about the origin also scales the translation. The delta from before to after is
        // undone below. The pan then also follows the left edge shift and half the bottom shift.
        // In fill mode it re-centres the width change.
        val previousWidth = getScaledFrameWidth()
        val previousTransX = matrixValues[2]
        val previousTransY = matrixValues[5]
        postScaleInternal(scaleFactor, scaleFactor)
        matrix.getValues(matrixValues)
        val deltaX = matrixValues[2] - previousTransX
        val deltaY = matrixValues[5] - previousTransY
        pan(
            -deltaX - leftDelta + (if (fill) (previousWidth - getScaledFrameWidth()) / 2f else 0f),
            -deltaY + bottomDelta / 2f
        )
        applyMatrix()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Both detectors see every event so pinch, double tap and fling can be recognised from the
        // same stream.
        gestureDetector.onTouchEvent(event)
        scaleDetector.onTouchEvent(event)
        val currPt = PointF(event.x, event.y)
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                flingRunnable?.cancel()
                lastTouchPoint.set(event.x, event.y)
            }
            MotionEvent.ACTION_POINTER_DOWN -> lastTouchPoint.set(event.x, event.y)
            // -1 marks that no anchor exists, so the next MOVE re-anchors instead of jumping by
            // the distance to the remaining pointer.
            MotionEvent.ACTION_POINTER_UP -> lastTouchPoint.set(-1f, -1f)
            MotionEvent.ACTION_MOVE -> if (lastTouchPoint.x == -1f) lastTouchPoint.set(currPt.x, currPt.y) else {
                pan(currPt.x - lastTouchPoint.x, currPt.y - lastTouchPoint.y)
                lastTouchPoint.set(currPt.x, currPt.y)
            }
        }
        applyMatrix()
        // Returning true keeps the rest of the gesture coming to this listener.
        return true
    }

    fun reset() {
        autoFill = false
        scaleMode = ScaleMode.FIT
        keepFilled = false
        resetState(null)
    }

    /**
     * Zooms at the center of the parent view by the given scale factor.
     * @param factor The scale factor.
     */
    private fun zoomAtCenter(factor: Float) {
        scaleAtFocus(
            factor,
            parentView.width / 2f,
            parentView.height / 2f
        )
        applyMatrix()
    }

    private fun minScale(): Float {
        if (textureView.height == 0 || textureView.width == 0) {
            return 1f
        }
        return 1f
    }

    private fun maxScale(): Float {
        return computeMaximumScale(
            if (parentView.width > 0) parentView.width else 1,
            if (textureView.width > 0) textureView.width else 1
        )
    }

    /**
     * Computes the maximum allowed scale.
     * @param containerWidth The container width.
     * @param contentWidth The content width.
     * @return Maximum scale factor.
     */
    private fun computeMaximumScale(containerWidth: Int, contentWidth: Int): Float {
        // With parent 1080 and texture 540 wide, the maximum is 10.
        return 5f * containerWidth / contentWidth
    }

    /**
     * Scale that fits the whole frame into the parent. For parent 1080x1920 and frame 1920x1080
     * the parent is narrower, giving 1080/1920 = 0.5625.
     */
    private val minAllowedScale: Float
        get() {
            if (isViewNarrowerThanFrame()) {
                return parentView.width.toFloat() / frameWidth.toFloat()
            }
            return parentView.height.toFloat() / frameHeight.toFloat()
        }

    /**
     * When the parent is relatively wider, the fitted frame has side margins. Half the margin is
     * added so the result is the frame's left edge measured from the parent's left.
     */
    private fun xOffset(): Float {
        return matrixValues[2] + if (isViewNarrowerThanFrame()) 0f else (parentView.width - frameWidth * minAllowedScale) / 2f
    }

    private fun yOffset(): Float {
        return matrixValues[5] + if (isViewWiderThanFrame()) 0f else (parentView.height - frameHeight * minAllowedScale) / 2f
    }

    fun getMatrix() : Matrix = matrix
    fun getMatrixUpdateListener() : TransformListener? = matrixUpdateListenerRef?.get()

    fun saveState(): ZoomState {
        return ZoomState(frameHeight, frameWidth, isScaling, wasScaledBeyondFill, PointF(lastTouchPoint.x, lastTouchPoint.y), autoFill, keepFilled, hasZoomed, scaleMode, Matrix(matrix), parentHeight, parentWidth, currentScale)
    }

    fun getTextureView(): TextureView = textureView

    /**
     * Updates the frame size of the texture view and adjusts the transform if necessary.
     * @param frameWidth The new frame width.
     * @param frameHeight The new frame height.
     * @param force Whether to force update even if aspect is unchanged.
     */
    private fun updateFrameSize(frameWidth: Int, frameHeight: Int, force: Boolean) {
        val isAspectChange =
            isAspectChanged(this.frameWidth.toFloat(), this.frameHeight.toFloat(), frameWidth.toFloat(), frameHeight.toFloat(), 2)
        this.frameHeight = frameHeight
        this.frameWidth = frameWidth
        // Forces the next onLayoutChange through even when the bounds are unchanged.
        needsRelayout = true

        // Adjust the transform if aspect changed or force update is requested
        if (isAspectChange || force) {
            if (autoFill) {
                if (isNearFillSize()) fillScreen() else resetToFit()
            } else {
                resetToFit()
            }
        }
    }

    /**
     * Computes the vertical translation limit for panning, ensuring the content does not pan out of bounds.
     * @param translation The requested vertical translation.
     * @return The clamped translation, or null if no clamping is needed.
     */
    private fun computeVerticalPanLimit(translation: Float): Float? {
        // A positive projected top would leave a gap above the frame, so the translation becomes
        // one that puts the top edge at zero. null keeps the requested translation.
        val offsetY = yOffset()
        val projectedTop = offsetY + translation
        if (projectedTop > 0f)
            return -offsetY
        val projectedBottom = parentView.height - getScaledFrameHeight() - projectedTop
        return if (projectedBottom > 0f) projectedBottom + translation else null
    }

    /**
     * Computes the horizontal translation limit for panning, ensuring the content does not pan out of bounds.
     * @param translation The requested horizontal translation.
     * @return The clamped translation, or null if no clamping is needed.
     */
    private fun computeHorizontalPanLimit(translation: Float): Float? {
        val offsetX = xOffset()
        val projectedLeft = offsetX + translation
        if (projectedLeft > 0f)
            return -offsetX
        val projectedRight = parentView.width - getScaledFrameWidth() - projectedLeft
        return if (projectedRight > 0f) projectedRight + translation else null
    }

    fun setTextureView(view : TextureView) { textureView = view }

    /**
     * Held weakly so this controller does not keep the listener alive.
     */
    fun setMatrixUpdateListener(matrixUpdateListener: TransformListener?) { matrixUpdateListenerRef = matrixUpdateListener?.let { WeakReference(it) }}

    /**
     * Call to update the frame size. Adjusts the transform if the aspect ratio changes.
     * @param frameWidth The new frame width.
     * @param frameHeight The new frame height.
     */
    fun setFrameSize(frameWidth: Int, frameHeight: Int) {
        updateFrameSize(frameWidth, frameHeight, false)
    }

    /**
     * Enables auto fill and updates the frame size.
     * @param width The new frame width.
     * @param height The new frame height.
     * @param force Whether to adjust the transform even if the aspect is unchanged.
     */
    fun setFrameSizeWithAutoFill(width: Int, height: Int, force: Boolean = true) {
        autoFill = true
        updateFrameSize(width, height, force)
    }

    fun setMatrix(newMatrix : Matrix) {
        matrix = newMatrix
    }

    /**
     * Restores the transform state from a saved [ZoomState].
     * @param restoreState The state to restore.
     */
    fun restoreState(restoreState: ZoomState) {
        // Only restore if state has changed
        if (restoreState == saveState()) return
        needsRestore = true

        // Update all internal fields from the provided state
        parentView = textureView.parent as ViewGroup
        parentHeight = restoreState.parentHeight
        parentWidth = restoreState.parentWidth
        autoFill = restoreState.autoFill
        frameHeight = restoreState.frameHeight
        frameWidth = restoreState.frameWidth
        isScaling = restoreState.isScaling
        wasScaledBeyondFill = restoreState.wasScaledBeyondFill
        scaleMode = restoreState.currentScaleConfiguration
        hasZoomed = restoreState.hasZoomed
        keepFilled = restoreState.keepFilled
        needsRelayout = true
        matrix.set(restoreState.matrix)
        matrix.getValues(matrixValues)

        // Apply the restored matrix to the TextureView
        applyMatrix()
    }

    /**
     * Clamps a scale delta to stay within allowed minimum and maximum scale limits.
     * Returns the adjusted scale delta to apply.
     */
    private fun clampScaleDelta(currentScale: Float, deltaScale: Float): Float {
        val projectedScale = currentScale * deltaScale
        return when {
            // The result brings the scale exactly to minScale. At scale 1.2 a delta of 0.5
            // projects 0.6, so 1/1.2 ≈ 0.833 is returned.
            projectedScale < minScale -> minScale / matrixValues[Matrix.MSCALE_X]
            // At scale 4 a delta of 2 projects 8, and with a max of 5 this returns 2 × 5/8 = 1.25,
            // landing exactly on 5.
            projectedScale > maxScale() -> deltaScale * (maxScale() / projectedScale)
            else -> deltaScale
        }
    }

    /**
     * Sets the matrix to the specified scale, optionally at a focus point.
     * Used for setting absolute scale (not incremental).
     */
    private fun setScaleInternal(sx: Float, sy: Float, focusX: Float? = null, focusY: Float? = null) {
        val clampedX = clampScaleFactor(sx)
        val clampedY = if (sx == sy) clampedX else clampScaleFactor(sy)
        if (focusX != null && focusY != null)
            matrix.setScale(clampedX, clampedY, focusX, focusY)
        else
            matrix.setScale(clampedX, clampedY)
        matrix.getValues(matrixValues)
        hasZoomed = currentScale != 1f
    }

    /**
     * Resets the transform to fit the view (disables fill mode).
     */
    private fun resetToFit() {
        keepFilled = false
        resetState(ScaleMode.FIT)
    }

    /**
     * Returns true if filling the parent view would crop at most 39% of the frame.
     * Used to determine if fill mode should be allowed.
     */
    private fun isNearFillSize(): Boolean {
        val parentSize: Float
        val filledFrameSize: Float
        if (isViewWiderThanFrame()) {
            // With parent 1080x1920 and frame 1920x1080, minAllowedScale is 0.5625 and fillRatio
            // is about 3.16. The filled frame is about 3413 px wide against 1080 shown. That crops
            // about 68%, which is over 0.39, so the result is false.
            val fillRatio = parentView.width / (frameWidth * minAllowedScale)
            parentSize = parentView.height.toFloat()
            filledFrameSize = frameHeight * fillRatio
        } else {
            val fillRatio = parentView.height / (frameHeight * minAllowedScale)
            parentSize = parentView.width.toFloat()
            filledFrameSize = frameWidth * fillRatio
        }
        return 1f - parentSize / (filledFrameSize * minAllowedScale) <= 0.39f
    }

    /**
     * Returns true if the parent view is wider (aspect ratio) than the frame.
     */
    private fun isViewWiderThanFrame(): Boolean {
        // When both aspects are equal, this and isViewNarrowerThanFrame are both false.
        return (parentView.width.toFloat() / parentView.height.toFloat()) > frameWidth.toFloat() / frameHeight.toFloat()
    }

    /**
     * Returns true if the parent view is narrower (aspect ratio) than the frame.
     */
    private fun isViewNarrowerThanFrame(): Boolean {
        return (parentView.width.toFloat() / parentView.height.toFloat()) < frameWidth.toFloat() / frameHeight.toFloat()
    }

    /**
     * Returns true if the frame fits horizontally within the parent view.
     */
    private fun fitsHorizontally(): Boolean {
        return getScaledFrameWidth() <= parentView.width.toFloat()
    }

    /**
     * Returns true if the frame fits vertically within the parent view.
     */
    private fun fitsVertically(): Boolean {
        return getScaledFrameHeight() <= parentView.height.toFloat()
    }

    /**
     * Returns the scaled height of the frame at the current scale and min scale.
     */
    private fun getScaledFrameHeight(): Float {
        return frameHeight * minAllowedScale * currentScale
    }

    /**
     * Returns the scaled width of the frame at the current scale and min scale.
     */
    private fun getScaledFrameWidth(): Float {
        return frameWidth * minAllowedScale * currentScale
    }

    /**
     * Sets the transform to fill the screen (fill mode).
     */
    private fun fillScreen() {
        keepFilled = true
        resetState(ScaleMode.FILL)
        zoomAtCenter(computeFillScale())
    }

    // Computes the scale needed to fill the parent view (zoom to fill).
    private fun computeFillScale(): Float {
        // A zero-size texture view has no geometry to fill, so the identity scale is used.
        return if (textureView.height == 0 || textureView.width == 0)
            1f
        else if (isViewNarrowerThanFrame())
            computeAspectScale(false)
        else if (isViewWiderThanFrame())
            computeAspectScale(true)
        else
            1f
    }

    /**
     * Clamps a scale factor to stay within allowed minimum and maximum scale limits.
     * @param scaleFactor The requested scale factor.
     * @return The clamped scale factor.
     */
    private fun clampScaleFactor(scaleFactor: Float): Float {
        val projectedScale = currentScale * scaleFactor

        return when {
            // If exceeding maximum, adjust so we do not exceed maximum
            projectedScale > maxScale() ->
                maxScale() / currentScale

            // If below minimum, adjust so we do not go below minimum
            projectedScale < minScale ->
                minScale / currentScale

            // Within allowed range, no adjustment needed
            else -> scaleFactor
        }
    }

    /**
     * Applies a post-scale to the matrix, taking into account scale limits and optional focus point.
     */
    private fun postScaleInternal(
        sx: Float,
        sy: Float,
        focusX: Float? = null,
        focusY: Float? = null
    ) {
        val deltaX = clampScaleDelta(matrixValues[Matrix.MSCALE_X], sx)
        val deltaY = if (sx == sy) deltaX else clampScaleDelta(matrixValues[Matrix.MSCALE_Y], sy)

        if (focusX != null && focusY != null)
            matrix.postScale(deltaX, deltaY, focusX, focusY)
        else
            matrix.postScale(deltaX, deltaY)

        matrix.getValues(matrixValues)
        hasZoomed = currentScale != 1f
    }

    /**
     * Scales the view at the given focus point by the specified scale factor.
     * Ensures the focus point remains visually stable.
     */
    private fun scaleAtFocus(factor: Float, focusX: Float = 0f, focusY: Float = 0f) {
        val clamped = clampScaleFactor(factor)
        postScaleInternal(clamped, clamped, focusX, focusY)
        // A zero pan still re-centres or clamps the frame after the scale change.
        pan(0f, 0f)  // Ensures panning constraints are met after scaling
    }

    /**
     * Utility to check if two aspect ratios differ significantly.
     * @param oldWidth, oldHeight, newWidth, newHeight The aspect parts.
     * @param round Not used.
     * @return True if the aspect ratios differ by at least 10% of the old one.
     */
    private fun isAspectChanged(
        oldWidth: Float,
        oldHeight: Float,
        newWidth: Float,
        newHeight: Float,
        round: Int = 2
    ): Boolean {
        val firstAspect = oldWidth / oldHeight
        val secondAspect = newWidth / newHeight
        // The threshold is relative to the old aspect. 16:9 (1.778) against 4:3 (1.333) differs by
        // 0.444, over 0.178, so it counts as changed.
        return abs(secondAspect - firstAspect) >= 0.1f * firstAspect
    }

    // Resets the scale mode and matrix (for use when state changes).
    private fun resetState(currentScaleConfiguration: ScaleMode? = null) {
        // Clears gesture state too, so a stale anchor or pinch flag does not carry into the reset
        // transform.
        lastTouchPoint.set(0f, 0f)
        isScaling = false
        wasScaledBeyondFill = false
        this.scaleMode = currentScaleConfiguration ?: ScaleMode.FIT
        matrix.reset()
        applyMatrix()

    }

    // Pans the view by the supplied horizontal and vertical distances, ensuring the frame remains fully visible
    // If the frame is scaled to fit one dimension, it will be centered along that axis
    // If the frame is scaled to fit both dimensions, it will be centered along both axes
    // If the frame is zoomed, it will be limited to the extents of the zoom region
    private fun pan(transX: Float = 0f, transY: Float = 0f) {
        var x = transX
        var y = transY

        // Get the current matrix values (3x3)
        matrix.getValues(matrixValues)

        // Vertically: if frame fits, center in Y; otherwise, clamp to avoid panning out of bounds
        if (fitsVertically()) {
            // (parentHeight - scaledHeight) / 2 is the top edge that centres the frame.
            // Subtracting the current edge gives the translation needed.
            y = (parentView.height - getScaledFrameHeight()) / 2f - yOffset()
        } else {
            computeVerticalPanLimit(y)?.let { y = it }
        }

        // Horizontally: if frame fits, center in X; otherwise, clamp to avoid panning out of bounds
        if (fitsHorizontally()) {
            x = (parentView.width - getScaledFrameWidth()) / 2f - xOffset()
        } else {
            computeHorizontalPanLimit(x)?.let { x = it }
        }

        // Apply the translation to ensure the frame remains visible
        matrix.postTranslate(x, y)
    }

    // Computes the scale required to fill the view in either the horizontal or vertical dimension.
    private fun computeAspectScale(horizontal: Boolean): Float {
        // Calculate the scale to fit the frame vertically or horizontally
        val aspectScale =
            if (!horizontal)
                parentView.height / getScaledFrameHeight()
            else
                parentView.width / getScaledFrameWidth()

        val projectedScale = currentScale * aspectScale

        // If no change is needed, keep the current scale
        return when {
            // Returns the current scale when filling needs no change.
            aspectScale == 1f || projectedScale == 1f -> currentScale
            else -> projectedScale
        }
    }

    fun animateZoom(duration: Long, onEnd: (() -> Unit)? = null) {
        // Already filled means there is nothing to animate, but onEnd is still called so the
        // caller can continue.
        if (keepFilled) {
            onEnd?.invoke()
            return
        }
        // Turning autoFill off stops later layout passes from overriding the animated scale.
        autoFill = false
        // While set, onLayoutChange returns early so layout cannot fight the animation.
        isAnimating = true

        ValueAnimator.ofFloat(currentScale, computeFillScale()).apply {
            addUpdateListener { value ->
                val scale = value.animatedValue as Float

                // setScale is absolute about the parent centre, so animation frames replace each
                // other instead of compounding.
                matrix.setScale(scale, scale, parentView.width.toFloat() / 2f, parentView.height.toFloat() / 2f)

                pan(0f, 0f)
                applyMatrix()

                hasZoomed = scale != 1f
            }
            interpolator = LinearInterpolator()
            this.duration = duration
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    // onAnimationEnd also runs after a cancel, so isAnimating is cleared either
                    // way.
                    isAnimating = false
                    onEnd?.invoke()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
        }.start()
    }

    // Applies the accumulated matrix to the TextureView and notifies the listener
    private fun applyMatrix() {
        // The listener is notified after matrixValues is refreshed, so it sees the applied matrix.
        textureView.setTransform(matrix)
        textureView.invalidate()
        textureView.requestLayout()

        matrix.getValues(matrixValues)

        matrixUpdateListenerRef?.get()?.updateMatrix(matrix)
    }

    // Enum representing the supported scaling modes.
    enum class ScaleMode { FIT, FILL }

    // Data class to hold the complete transform state for saving/restoring.
    data class ZoomState(
        var frameHeight: Int = 0,
        var frameWidth: Int = 0,
        var isScaling: Boolean = false,
        var wasScaledBeyondFill: Boolean = false,
        var lastTouchPoint: PointF = PointF(0f, 0f),
        var autoFill: Boolean = false,
        var keepFilled: Boolean = false,
        var hasZoomed: Boolean = false,
        var currentScaleConfiguration: ScaleMode = ScaleMode.FIT,
        var matrix: Matrix? = null,
        var parentHeight: Int = 0,
        var parentWidth: Int = 0,
        var currentScaleFactor: Float = 1.0f
    )

    // --- Inner listener and runnable classes ---

    // Handles scaling gestures (pinch-to-zoom).
    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        // Called when a scaling gesture is detected.
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            isScaling = true
            scaleAtFocus(detector.scaleFactor, detector.focusX, detector.focusY)
            // Records whether the pinch went past fill. Layout changes use this to keep the zoomed
            // size instead of resetting.
            wasScaledBeyondFill = currentScale > computeFillScale()
            keepFilled = false
            applyMatrix()

            return true
        }

        // Called when scaling ends.
        override fun onScaleEnd(detector: ScaleGestureDetector) {
            super.onScaleEnd(detector)
            // Exact equality holds because clamping sets the scale to exactly minScale at the
            // lower bound.
            if (currentScale == minScale) {
                hasZoomed = false
                scaleMode = ScaleMode.FIT
            } else {
                hasZoomed = true
            }
            isScaling = false
            textureView.requestLayout()
            applyMatrix()
        }
    }

    // Handles double tap, fling and single tap gestures.
    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onDoubleTap(event: MotionEvent?): Boolean {
            if (event == null)
                return true

            val fillScale = computeFillScale()

            val zoomToValue  = when {
                //we have fit, we want to scale to fill
                scaleMode == ScaleMode.FIT && (currentScale * DOUBLE_TAP_SCALE_TOLERANCE) < fillScale -> {
                    hasZoomed = true
                    wasScaledBeyondFill = false
                    scaleMode = ScaleMode.FILL
                    keepFilled = true
                    fillScale
                }

                //we have fill, we want to scale to fit
                (currentScale * DOUBLE_TAP_SCALE_TOLERANCE) >= fillScale -> {
                    hasZoomed = false
                    wasScaledBeyondFill = false
                    keepFilled = false
                    scaleMode = ScaleMode.FIT
                    minScale
                }

                ((fillScale != 1f && currentScale > fillScale) ||
                (currentScale * DOUBLE_TAP_SCALE_TOLERANCE) < fillScale) -> {
                    // We are not at fill scaled so zoom to fill
                    hasZoomed = true
                    wasScaledBeyondFill = false
                    keepFilled = true
                    scaleMode = ScaleMode.FILL
                    fillScale
                }

                else -> {
                    hasZoomed = true
                    keepFilled = false
                    wasScaledBeyondFill = true
                    // The scale is clamped to maxScale() when applied in scaleAtFocus.
                    currentScale * DOUBLE_TAP_ZOOM_MULTIPLIER
                }
            }

            textureView.postOnAnimation(
                AnimatedZoomRunnable(zoomToValue, event.x, event.y)
            )

            return true
        }

        // Handles fling gestures.
        override fun onFling(
            e1: MotionEvent?, e2: MotionEvent?,
            velocityX: Float, velocityY: Float
        ): Boolean {
            flingRunnable?.cancel()
            // No fling during a pinch, so a scale gesture cannot also throw the frame.
            if (isScaling)
                return super.onFling(e1, e2, velocityX, velocityY)

            flingRunnable = FlingRunnable(velocityX.toInt(),velocityY.toInt())
            flingRunnable?.let { textureView.postOnAnimation(it) }
            return super.onFling(e1, e2, velocityX, velocityY)
        }

        // Handles confirmed single taps (clicks). Only allows single-pointer clicks.
        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            if (event.pointerCount > 1) return true
            var target: View? = textureView
            // Climbs to the nearest clickable ancestor, so the click reaches whatever view handles
            // it.
            while (target != null && !target.isClickable) target = target.parent as? View
            return target?.performClick() == true
        }
    }

    // Handles animated double-tap zooming.
    private inner class AnimatedZoomRunnable(
        private val targetScaleFactor: Float,
        private val focusX: Float,
        private val focusY: Float
    ) : Runnable {
        /**
         * Captured when the runnable is built, so the animation runs from the scale at the tap.
         */
        private val startScale = currentScale
        private val startTime = System.currentTimeMillis()
        private val interpolator = AccelerateDecelerateInterpolator()

        // Calculates the interpolated progress of the animation.
        private fun interpolate(): Float {
            return interpolator.getInterpolation(
                min(1f, (System.currentTimeMillis() - startTime) / ANIMATION_DURATION_MS)
            )
        }

        // Interpolates the scale to apply at the current animation frame.
        private fun getInterpolatedScale(t: Float): Float {
            // Returns a factor relative to the current scale, because scaleAtFocus
            // post-multiplies. With start 1, target 2 and t = 0.5 the target is 1.5, so at current
            // 1.2 the factor is 1.25.
            return (startScale + t * (targetScaleFactor - startScale)) / currentScale
        }

        // Animation frame update: scales, applies the matrix, and posts itself again if needed.
        override fun run() {
            val t = interpolate()
            val iScale = getInterpolatedScale(t)
            scaleAtFocus(iScale, focusX, focusY)

            applyMatrix()

            // Reposts every frame until t reaches 1, which is ANIMATION_DURATION_MS after
            // startTime.
            if (t < 1f) textureView.postOnAnimation(this)
        }
    }

    // Handles fling animation and panning during fling.
    private inner class FlingRunnable(
         velocityX: Int,
         velocityY: Int
    ) : Runnable {
        private val scroller: OverScroller = OverScroller(textureView.context)
        private var currentX: Int
        private var currentY: Int

        // Cancels the fling animation.
        fun cancel() {
            scroller.forceFinished(true)
        }

        init {
            matrix.getValues(matrixValues)

            // Get current translation
            val x = matrixValues[Matrix.MTRANS_X].toInt()
            val y = matrixValues[Matrix.MTRANS_Y].toInt()

            // Determine fling bounds
            val minX: Int
            val maxX: Int
            val minY: Int
            val maxY: Int

            // A frame larger than the view may fling between its right or bottom edge at the view
            // edge and zero. Otherwise that axis is pinned at the current translation.
            if (getScaledFrameWidth() > textureView.width) {
                minX = textureView.width - getScaledFrameWidth().toInt()
                maxX = 0
            } else {
                minX = x
                maxX = x
            }

            if (getScaledFrameHeight() > textureView.height) {
                minY = textureView.height - getScaledFrameHeight().toInt()
                maxY = 0
            } else {
                minY = y
                maxY = y
            }
            scroller.fling(x, y, velocityX, velocityY, minX, maxX, minY, maxY)
            currentX = x
            currentY = y
        }

        // Fling animation frame update.
        override fun run() {
            // A cancelled scroller stops the runnable from reposting.
            if (scroller.isFinished) return

            if (scroller.computeScrollOffset()) {
                val newX = scroller.currX
                val newY = scroller.currY
                // The scroller reports absolute positions, while pan takes deltas and clamps them
                // itself.
                val transX = newX - currentX
                val transY = newY - currentY
                currentX = newX
                currentY = newY
                pan(transX.toFloat(), transY.toFloat())
                applyMatrix()
                textureView.postOnAnimation(this)
            }
        }
    }
}

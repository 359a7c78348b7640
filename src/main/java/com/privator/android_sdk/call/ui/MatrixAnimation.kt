package com.privator.android_sdk.call.ui

import android.graphics.Matrix
import android.graphics.PointF
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * MatrixAnimation class used to animate changes between matrix transformations.
 * @property startMatrix startMatrix [Matrix] start matrix values
 * @property endMatrix [Matrix] end matrix values
 * @param animated [Boolean] not applied by the constructor, defaults to true
 *
 * @constructor Create [Matrix] animation
 */
internal class MatrixAnimation(private val startMatrix: Matrix, private val endMatrix: Matrix, animated: Boolean = true) : Animation() {

    init {
        // Keeps the end transformation applied after the animation finishes, so a zero-duration
        // run still leaves the view at the end matrix.
        fillAfter = true
    }

    // scaling factor set from Start to End Matrix
    private val startScale: PointF
    private val endScale: PointF

    // translation offset set from Start to End Matrix
    private val startTranslation: PointF
    private val endTranslation: PointF

    /**
     * Only the scale and translation entries are read, so any rotation, skew or perspective in
     * either matrix is not animated.
     */
    init {
        val startMatrixVals = FloatArray(9)
        val endMatrixVals = FloatArray(9)

        startMatrix.getValues(startMatrixVals)
        endMatrix.getValues(endMatrixVals)

        // start and end scaling values
        startScale = PointF(startMatrixVals[Matrix.MSCALE_X], startMatrixVals[Matrix.MSCALE_Y])
        endScale = PointF(endMatrixVals[Matrix.MSCALE_X], endMatrixVals[Matrix.MSCALE_Y])

        // start and end offset values
        startTranslation = PointF(startMatrixVals[Matrix.MTRANS_X], startMatrixVals[Matrix.MTRANS_Y])
        endTranslation = PointF(endMatrixVals[Matrix.MTRANS_X], endMatrixVals[Matrix.MTRANS_Y])
    }

    /**
     * The start scale is a divisor, so it must be non-zero. Example: start 2, end 4 and time 0.5
     * give a relative scale of 4*0.5/2 + 1 - 0.5 = 1.5, so the overall scale is 2*1.5 = 3. Time 0
     * gives 2 and time 1 gives 4.
     */
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        super.applyTransformation(interpolatedTime, t)

        // get transformation matrix which is being animated
        val animatedMatrix = t.matrix

        // the identity scale
        val identityScale = PointF(1.0f, 1.0f)

        // calculate intermediary scale value
        val scale = PointF(
                // goes from the start scale value to the end one
                // but still considering the initial scale animation
                (endScale.x * interpolatedTime) / startScale.x + identityScale.x - interpolatedTime,
                (endScale.y * interpolatedTime) / startScale.y + identityScale.y - interpolatedTime
        )

        // calculate new translation offset
        val translation = PointF((endTranslation.x - startTranslation.x) * interpolatedTime, (endTranslation.y - startTranslation.y) * interpolatedTime)

        // apply new matrix transformation updating scaling and the offset
        animatedMatrix.postScale(startScale.x, startScale.y,0f, 0f)
        animatedMatrix.postScale(scale.x, scale.y, 0f, 0f)
        // The translations come after both scales so the offsets are not scaled themselves.
        animatedMatrix.postTranslate(startTranslation.x, startTranslation.y)
        animatedMatrix.postTranslate(translation.x, translation.y)
    }

    /**
     * End matrix
     */
    fun getEndMatrix(): Matrix {
        return endMatrix
    }

    /**
     * Start matrix
     */
    fun getStartMatrix(): Matrix {
        return startMatrix
    }

    private var animated = true

    /**
     * A plain start always uses the 300 ms duration.
     */
    override fun start() {
        animated(true)
        super.start()
    }

    /**
     * Start animated
     *
     * @param animated [Boolean] animated parameter
     */
    fun startAnimated(animated: Boolean) {
        // With false the duration is 0, so the animation jumps straight to the end matrix.
        animated(animated)
        super.start()
    }

    protected fun animated(animated: Boolean): MatrixAnimation {
        this.animated = animated
        this.duration = if (animated) 300L else 0
        return this
    }
}

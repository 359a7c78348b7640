/*
 * Picks a capture resolution that keeps a source aspect ratio while aligning the height to a
 * multiple of 16. Candidate widths are multiples of 16, walked upward and then downward from the
 * reference width. For each width, the exact height is rounded up and down. Both candidates are
 * scored by how far their geometric size deviates from the reference area, plus a penalty for the
 * rounding. The lowest score so far is held in local state; it decides both the result and when
 * each walk stops.
 */
package app.capture.screen

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

class FrameResolutionCalculator(private val width: Int = 720, private val height: Int = 1280, private val scoreWeight: ScoreWeight = ScoreWeight(1f, 3f, 10f, 30f)) {

    data class Resolution(val width: Int, val height: Int) {
        val aspectRatio = width.toFloat() / height.toFloat()
    }

    data class ScoreWeight(val positiveScaleFactor: Float, val negativeScaleFactor: Float, val blackPixelFactor: Float, val cutPixelFactor: Float)

    /**
     * Geometric mean of the reference sides; e.g. 720x1280 gives sqrt(921600) = 960.
     */
    private val referenceSize: Float = sqrt(width.toFloat() * height.toFloat())

    /**
     * Percentage distance of targetSize from referenceSize, weighted by positiveScaleFactor when
     * larger and negativeScaleFactor when smaller. E.g. target 1073.3 against 960 scores 1 * 113.3
     * * 100 / 960 ≈ 11.8. The result is never negative.
     */
    private fun scoreAspectDeviation(targetSize: Float): Float = when {
        targetSize > referenceSize -> scoreWeight.positiveScaleFactor * (targetSize - referenceSize) * 100f / referenceSize
        else -> scoreWeight.negativeScaleFactor * (referenceSize - targetSize) * 100f / referenceSize
    }

    private fun scoreRoundedDown(frameWidth: Float, frameHeight: Float, roundedHeight: Int): Float {
        return scoreAspectDeviation(sqrt(frameWidth * roundedHeight)) +  blackPenalty(frameHeight, roundedHeight)
    }

    /**
     * Nearest multiple of H at or above h; e.g. roundUp(1601.5, 16) = 1616, while roundDown gives
     * 1600.
     */
    private fun roundUp(h: Float, H: Int): Int {
        return ceil(h / H).toInt() * H
    }

    private fun roundDown(h: Float, H: Int): Int {
        return floor(h / H).toInt() * H
    }

    /**
     * The upward walk continues while the candidate's geometric size stays within the bound
     * derived from the current best score.
     */
    private fun canContinueUp(width: Int, heightDown: Int, best: Float): Boolean {
        val curRatioTermRHSUp = referenceSize * (1 + best / scoreWeight.positiveScaleFactor)
        return curRatioTermRHSUp >= sqrt(width.toFloat() * heightDown)
    }

    private fun canContinueDown(width: Int, heightUp: Int, best: Float): Boolean {
        val curRatioTermRHSDown = referenceSize * (1 - best / scoreWeight.negativeScaleFactor)
        return curRatioTermRHSDown <= sqrt(width.toFloat() * heightUp)
    }


    private fun scoreRoundedUp(frameWidth: Float, frameHeight: Float, roundedHeight: Int): Float {
        return scoreAspectDeviation(sqrt(frameWidth * roundedHeight)) + cutPenalty(frameHeight, roundedHeight)
    }

    /**
     * Percentage of the rounded height that lies beyond the exact height, times the weight; zero
     * when the height is already aligned.
     */
    private fun cutPenalty(curHeight: Float, roundedHeight: Int) =
        (roundedHeight - curHeight) * 100f / roundedHeight * scoreWeight.blackPixelFactor

    private fun blackPenalty(curHeight: Float, roundedHeight: Int) =
        (curHeight - roundedHeight) * 100f / roundedHeight * scoreWeight.cutPixelFactor

    /**
     * Searches, upwards and downwards from the reference width, the resolution with the given aspect ratio
     * whose sides are multiples of 16 and which has the lowest score.
     */
    fun findBestResolution(originalWidth: Int, originalHeight: Int): Resolution {

        var best = Float.MAX_VALUE
        var bestRes = Resolution(originalWidth, originalHeight)

        val ratio = originalWidth.toFloat() / originalHeight.toFloat()

        // Records whichever of the two candidates beats the current best, testing the second after
        // the first may already have lowered it; on a tie the earlier result is kept. checkStart
        // behaves the same way.
        fun check(score1: Float, lane: Int, score2: Float, otherLane: Int, width: Int): Boolean {
            if (score1 < best) {
                best = score1
                bestRes = Resolution(width, lane)
            }
            if (score2 < best) {
                best = score2
                bestRes = Resolution(width, otherLane)
            }

            return false
        }

        fun checkStart(score1: Float, lane: Int, score2: Float, otherLane: Int, width: Int): Boolean {
            if (score1 < best) {
                best = score1
                bestRes = Resolution(width, lane)
            }
            if (score2 < best) {
                best = score2
                bestRes = Resolution(width, otherLane)
            }

            return false
        }

        run {
            // Shadows the reference width, floored to a multiple of 16; e.g. 700 becomes 688.
            var width = width / 16 * 16
            while (true) {
                val curRatio = width / ratio

                val rHeightBelow = roundUp(curRatio, 16)
                val rHeightAbove = roundDown(curRatio, 16)

                val rHeightBelowScore = scoreRoundedUp(width.toFloat(), curRatio, rHeightBelow)
                val rHeightAboveScore = scoreRoundedDown(width.toFloat(), curRatio, rHeightAbove)

                checkStart(rHeightBelowScore, rHeightBelow, rHeightAboveScore, rHeightAbove, width)


                width += 16

                // The walk stops past the original width, when the previous exact height exceeded
                // the original height, or when the bound rules out a better score. The bound uses
                // the new width with the previous rounded-down height.
                if (width > (originalWidth)) {
                    break
                }

                if (curRatio > (originalHeight)) {
                    break
                }

                if (!canContinueUp(width, rHeightAbove, best)) {
                    break
                }
            }
        }

        run {
            var width = width / 16 * 16
            while (true) {
                val curHeight = width / ratio
                val rHeightBelow = roundUp(curHeight, 16)
                val rHeightAbove = roundDown(curHeight, 16)

                val rHeightBelowScore = scoreRoundedUp(width.toFloat(), curHeight, rHeightBelow)
                val rHeightAboveScore = scoreRoundedDown(width.toFloat(), curHeight, rHeightAbove)

                check(rHeightBelowScore, rHeightBelow, rHeightAboveScore, rHeightAbove, width)

                width -= 16

                // The downward walk ends before widths under 16, or when canContinueDown finds the
                // candidate too small to beat best.
                if (width < 16) {
                    break
                }

                if (!canContinueDown(width, rHeightBelow, best)) {
                    break
                }
            }
        }

        // Example: a 720x1280 original with a 720x1280 reference gives exact height 1280 and score
        // 0. Both walks then stop after one step, so 720x1280 is returned.
        return bestRes

    }

}

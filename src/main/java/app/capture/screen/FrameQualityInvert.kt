/*
 * Swaps width and height, keeping fps, of a FrameQuality or a size pair when the condition returns
 * true; otherwise returns the receiver unchanged.
 */
package app.capture.screen

import com.privator.core_av.capturer.video.provider.FrameQuality

fun FrameQuality.invertFrameQuality(condition: () -> Boolean): FrameQuality = when {
    condition() -> FrameQuality(height, width, fps)
    else -> this
}

fun Pair<Int, Int>.invertSize(condition: () -> Boolean): Pair<Int, Int> = when {
    condition() -> Pair(second, first)
    else -> this
}

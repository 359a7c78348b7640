/*
 * Crops and scales each captured frame to its adaptation parameters, with one output side rounded
 * down to a multiple of 16, then passes it to the sink given to setSink. Frames marked for
 * dropping never reach the sink, and any exception during delivery is swallowed, including one
 * from a missing sink.
 */
package app.video.snapshot

import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoProcessor.FrameAdaptationParameters
import org.webrtc.VideoSink

class ScalingVideoProcessor : VideoProcessor {
    private var sink: VideoSink? = null

    fun VideoFrame.adaptFrame(parameters: FrameAdaptationParameters): VideoFrame? {
        if (parameters.drop) return null

        // Round the non-rotated width, or the height of a rotated frame, down to a multiple of 16
        var scaleWidth = parameters.scaleWidth
        var scaleHeight = parameters.scaleHeight

        // For example, a 1278x722 target becomes 1278x720 at rotation 90 but 1264x722 at rotation
        // 0.
        if (rotation == 270 || rotation == 90)
            scaleHeight = (scaleHeight / 16) * 16
        else
            scaleWidth = (scaleWidth / 16) * 16

        val rotated = buffer.cropAndScale(
            parameters.cropX, parameters.cropY,
            parameters.cropWidth, parameters.cropHeight,
            scaleWidth, scaleHeight)

        return VideoFrame(rotated, rotation, parameters.timestampNs)
    }

    override fun onFrameCaptured(frame: VideoFrame, parameters: FrameAdaptationParameters?) {
        frame.adaptFrame(parameters!!)?.let {
            onFrameCaptured(it)
            // The adapted frame is released as soon as the sink returns, so a sink that keeps it
            // longer must retain it.
            it.release()
        }
    }

    override fun onFrameCaptured(frame: VideoFrame?) {
        kotlin.runCatching {
            sink!!.onFrame(frame!!)
        }
    }

    override fun setSink(sink: VideoSink?) { this.sink = sink }
    override fun onCapturerStarted(started: Boolean) {}
    override fun onCapturerStopped() {}
}

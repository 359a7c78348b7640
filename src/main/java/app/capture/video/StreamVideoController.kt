/*
 * Ties a frame provider and an optional frame dispatcher to a video controller's lifecycle, and
 * keeps the video-enabled setting in step with an optional stream. onInit registers an observer on
 * the provider, initialises the dispatcher, hands it to the provider, and then reapplies a
 * disabled setting. onStart and onStop drive the provider before the dispatcher, and onDispose
 * detaches the observer before disposing both. Stop, dispose and failure events from the provider
 * are turned into the controller's own stop, dispose and fail calls, so the provider can end the
 * controller's lifecycle.
 */
package app.capture.video

import com.privator.core_av.Stream
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispose
import com.privator.core_av.capturer.video.fail
import com.privator.core_av.capturer.video.stop
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameProviderObserver
import com.privator.core_av.capturer.video.provider.dispose
import com.privator.core_av.capturer.video.provider.init
import com.privator.core_av.capturer.video.provider.observers
import com.privator.core_av.capturer.video.provider.start
import com.privator.core_av.capturer.video.provider.stop

class StreamVideoController(
    override val frameProvider: FrameProvider,
    override val frameDispatcher: FrameDispatcher?,
    private val stream: Stream?
) : VideoController<FrameProvider, FrameDispatcher> {

    /**
     * Start events from the provider are ignored.
     */
    private val observer = object : FrameProviderObserver {
        override fun onStart(provider: FrameProvider) {}

        override fun onStop(provider: FrameProvider) {
            stop()
        }

        override fun onDispose(provider: FrameProvider) {
            dispose()
        }

        override fun onFailure(provider: FrameProvider, error: FrameProvider.Exception) {
            fail()
        }
    }

    /**
     * Holds the setting when there is no stream, and records the last value set even when there is
     * one.
     */
    private var videoEnabledFlag = true

    // Without a stream the local flag is used; a failing stream query reports video as disabled.
    override var videoEnabled: Boolean
        get() = if (stream == null) videoEnabledFlag else runCatching { stream?.isVideoMuted == false }.getOrDefault(false)
        set(enabled) {
            videoEnabledFlag = enabled
            stream?.setVideoEnabled(enabled)
        }

    override fun onDispose() {
        // Detaching the observer first keeps events raised while the provider is being disposed
        // from coming back into this controller.
        frameProvider.observers.remove(observer)
        frameProvider.dispose()
        frameDispatcher?.dispose()
    }

    override fun onFailure() {
        // A failure cleans up exactly as disposal does.
        onDispose()
    }

    override fun onInit() {
        // The setting is read before setup so that a disabled value can be written again, to both
        // flag and stream, once the provider is running.
        val muteAfterStart = !videoEnabled
        // Without a dispatcher the provider has nowhere to send frames, so the controller fails
        // instead of initialising.
        if (frameDispatcher == null) fail() else {
            frameProvider.observers.add(observer)
            frameDispatcher.init()
            frameProvider.init(frameDispatcher)
            if (muteAfterStart) videoEnabled = false
        }
    }

    override fun onStart() {
        frameProvider.start()
        frameDispatcher?.start()
    }

    override fun onStop() {
        frameProvider.stop()
        frameDispatcher?.stop()
    }
}

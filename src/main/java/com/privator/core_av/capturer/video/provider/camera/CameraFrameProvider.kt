package com.privator.core_av.capturer.video.provider.camera

import androidx.appcompat.app.AppCompatActivity
import app.capture.camera.CameraCapturerFrameProvider
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameQuality
import java.lang.ref.WeakReference

/**
 * Interface to extend to get frames captured from the device camera as a [FrameProvider].
 * You can have both back and front camera, which if available you will find them in respective lists.
 */
public interface CameraFrameProvider : FrameProvider {

    public companion object {

        /**
         * Weak so the cache never keeps a camera provider alive by itself; after collection the
         * next get creates a fresh instance.
         */
        private var currentProvider: WeakReference<CameraFrameProvider>? = null

        /**
         * Get the current started [CameraFrameProvider] instance, or a new one if none is started
         * @return [CameraFrameProvider]
         */
        internal fun get(context: AppCompatActivity): CameraFrameProvider {
            val current = currentProvider?.get()
            // Reuse requires state STARTED, so callers asking while capture runs share one
            // instance. Two calls made before the first provider starts return two different
            // instances, since a provider not yet started fails this check.
            if (current == null || current.state != FrameProvider.State.STARTED) {
                val provider = CameraCapturerFrameProvider(context)
                // The new provider replaces the cached reference even while an older one may still
                // be running elsewhere.
                currentProvider = WeakReference(provider)
                return provider
            }
            return current
        }
    }

    /**
     * The available back camera feeders.
     */
    public val backCameraFeeders: List<CameraVideoFeeder>

    /**
     * The available front camera feeders.
     */
    public val frontCameraFeeders: List<CameraVideoFeeder>

    /**
     * The current selected camera feeder.
     */
    public val currentCameraFeeder: CameraVideoFeeder

    /**
     * Get the supported capture [FrameQuality] nearest to the desired one
     */
    public fun getNearestCaptureQualitySupported(desiredFrameQuality: FrameQuality): FrameQuality

    /**
     * Select video feeder camera for capturer
     * @param cameraFeederChangeListener to get notified when the feeder is changed
     */
    public fun setVideoFeeder(feederCamera: CameraVideoFeeder, cameraFeederChangeListener: CameraFeederChangeListener? = null): CameraFrameProvider

    /**
     * Toggle video feeder camera for capturer between front and back
     * @param cameraFeederChangeListener to get notified when the feeder is changed
     */
    public fun switchVideoFeeder(cameraFeederChangeListener: CameraFeederChangeListener? = null): CameraFrameProvider
}

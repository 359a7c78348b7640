/*
 * Supplies camera frames by building a WebRTC camera capturer from the Camera2 enumerator when the
 * platform supports it, or from the Camera1 enumerator otherwise. createCapturer first sorts the
 * supported devices into front and back feeder lists, then picks a starting feeder that replaces
 * the placeholder before the capturer opens that device. Feeder changes go through the capturer's
 * switchCamera, and currentCameraFeeder is updated only when SwitchFeederHandler reports success;
 * it then notifies on the main executor and reapplies frameQuality. Quality lookups read the
 * current feeder's supported formats and need a created capturer. Camera errors and freezes fail
 * the provider, while disconnects stop it.
 */
package app.capture.camera

import androidx.appcompat.app.AppCompatActivity
import app.capture.frame.CapturerFrameProvider
import app.util.executeOnMain
import app.util.filterSupportedDeviceNames
import app.util.toFrameQuality
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.capturer.CapturerException
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameQuality
import com.privator.core_av.capturer.video.provider.camera.CameraFeederChangeListener
import com.privator.core_av.capturer.video.provider.camera.CameraFrameProvider
import com.privator.core_av.capturer.video.provider.camera.CameraVideoFeeder
import com.privator.core_av.capturer.video.provider.camera.CameraVideoFeeder.BACK_CAMERA
import com.privator.core_av.capturer.video.provider.camera.CameraVideoFeeder.FRONT_CAMERA
import com.privator.core_av.capturer.video.provider.fail
import com.privator.core_av.capturer.video.provider.stop
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CameraVideoCapturer.CameraEventsHandler
import org.webrtc.CameraVideoCapturer.CameraSwitchHandler

/**
 * A concrete implementation of a [CapturerFrameProvider] powered by a [CameraVideoCapturer] obtained
 * from a [CameraEnumerator].
 *
 * @param context the calling activity.
 * @param capturer the optional, external customized [CameraVideoCapturer]
 * @see CapturerFrameProvider
 */
internal class CameraCapturerFrameProvider(
    context: AppCompatActivity,
    capturer: CameraVideoCapturer? = null
) : CapturerFrameProvider<CameraVideoCapturer?>(context, capturer), CameraFrameProvider {
    /**
     * A listener to handle camera events.
     */
    private var eventsHandler: CameraEventsHandler? = object : CameraEventsHandler {
        // A null description is replaced with a fixed message, so fail always receives an
        // exception with text.
        override fun onCameraError(errorDescription: String?) {
            fail(
                FrameProvider.Exception(errorDescription ?: "Camera failure.")
            )
        }

        // A disconnect stops the provider instead of failing it.
        override fun onCameraDisconnected() {
            stop()
        }

        override fun onCameraFreezed(errorDescription: String?) {
            fail(FrameProvider.Exception(errorDescription ?: "Camera freeze."))
        }

        // Opening, first-frame and closed events need no handling.
        override fun onCameraOpening(cameraName: String?) {}

        override fun onFirstFrameAvailable() {}

        override fun onCameraClosed() {}
    }
    /**
     * The camera feeder that is currently in use.
     */
    override var currentCameraFeeder: CameraVideoFeeder = FRONT_CAMERA(
        "0", listOf(
            defaultFrameQuality()
        )
    )
    /**
     * The list of front camera feeders available, if at least one is available.
     */
    override val frontCameraFeeders: MutableList<CameraVideoFeeder> = ArrayList()
    /**
     * The list of back camera feeders available, if at least one is available.
     */
    override val backCameraFeeders: MutableList<CameraVideoFeeder> = ArrayList()

    /**
     * Changes the current feeder by switching the camera of the capturer.
     *
     * @param feederCamera the new feeder
     * @param listener the occurring listener
     *
     * @return the current instance of [CameraCapturerFrameProvider] allowing chaining of calls
     */
    override fun setVideoFeeder(
        feederCamera: CameraVideoFeeder,
        listener: CameraFeederChangeListener?
    ): CameraFrameProvider {
        // Asking for the current feeder returns at once, and the listener is never called in that
        // case.
        if (currentCameraFeeder == feederCamera) return this
        // The feeder is not changed here; SwitchFeederHandler updates it when the switch finishes.
        // With no capturer, nothing happens and the listener is never called.
        capturer?.switchCamera(SwitchFeederHandler(listener, feederCamera), feederCamera.device)
        return this
    }

    /**
     * Allows switching the current video feeder.
     *
     * @param listener the [CameraFeederChangeListener] to run when the feeder has been changed.
     *
     * @return the current instance of [CameraCapturerFrameProvider] allowing chaining of calls
     */
    override fun switchVideoFeeder(listener: CameraFeederChangeListener?): CameraFrameProvider {
        // The target is the first feeder of the opposite facing. If that list is empty, the method
        // returns without switching or notifying. For example, a front feeder with no back cameras
        // stays as it is.
        val nextFeeder = if (currentCameraFeeder is FRONT_CAMERA) {
            val feeder = if (backCameraFeeders.isNotEmpty()) backCameraFeeders[0] else return this
            feeder
        } else {
            val feeder = if (frontCameraFeeders.isNotEmpty()) frontCameraFeeders[0] else return this
            feeder
        }
        setVideoFeeder(nextFeeder, listener)
        return this
    }

    /**
     * Resolution is picked in order: an exact width and height match, then a same-aspect format,
     * then 640x480 at 30. Fps is clamped to the chosen format's fps. For example, a request of
     * 1280x720 at 60 against 1280x720 at 30 gives 1280x720 at 30.
     */
    override fun getNearestCaptureQualitySupported(desiredFrameQuality: FrameQuality): FrameQuality {
        // Formats are read from the feeder chosen while the capturer was built, so the call is
        // refused before that.
        if (capturer == null) throw CapturerException("Capturer not yet started!")
        val nearest = findExactFormat(desiredFrameQuality) ?: findFormatWithSameAspect(
            desiredFrameQuality
        )
        ?: defaultFrameQuality()
        return FrameQuality(
            nearest.width,
            nearest.height,
            desiredFrameQuality.fps.coerceIn(0, nearest.fps)
        )
    }

    /**
     * The false argument passed to Camera1Enumerator is its captureToTexture flag.
     */
    override fun createCapturer(context: AppCompatActivity): CameraVideoCapturer? {
        return createCapturerWith(
            if (Camera2Enumerator.isSupported(context.applicationContext)) Camera2Enumerator(context.applicationContext) else Camera1Enumerator(
                false
            )
        )
    }

    /**
     * The events handler reference is cleared before the base class disposes.
     */
    override fun onDispose() {
        eventsHandler = null
        super<CapturerFrameProvider>.onDispose()
    }

    private fun findFormatWithSameAspect(desiredFrameQuality: FrameQuality): FrameQuality? {
        for (curr in currentCameraFeeder.supportedFormats) {
            // A format is skipped only when it is larger in both dimensions. A format larger in
            // one dimension can still be returned.
            if (curr.width > desiredFrameQuality.width && curr.height > desiredFrameQuality.height) continue
            // Ratios are compared as exact floats. For example, 1280x720 and 640x360 both give the
            // same value and match. The first match in list order wins.
            if (curr.width.toFloat() / curr.height != desiredFrameQuality.width.toFloat() / desiredFrameQuality.height) continue
            return curr
        }
        return null
    }

    private fun findFallbackFeeder(current: CameraVideoFeeder?): CameraVideoFeeder? {
        if (frontCameraFeeders.isEmpty() && backCameraFeeders.isEmpty()) return null
        // A front current feeder prefers the first front feeder, or else the last back one. Any
        // other feeder prefers the first back feeder, or else the last front one. Because the
        // placeholder is FRONT_CAMERA, startup picks the first front camera when one exists.
        return if (current is FRONT_CAMERA) if (frontCameraFeeders.isNotEmpty()) frontCameraFeeders[0] else backCameraFeeders[backCameraFeeders.size - 1] else if (backCameraFeeders.isNotEmpty()) backCameraFeeders[0] else frontCameraFeeders[frontCameraFeeders.size - 1]
    }

    private fun createCapturerWith(cameraEnumerator: CameraEnumerator): CameraVideoCapturer? {
        populateFeeders(cameraEnumerator)
        // If no supported device was found, no capturer is created and null is returned.
        val chosen = findFallbackFeeder(currentCameraFeeder)
        if (chosen != null) {
            currentCameraFeeder = chosen
            return cameraEnumerator.createCapturer(currentCameraFeeder.device, eventsHandler)
        }
        return null
    }

    private fun findExactFormat(desiredFrameQuality: FrameQuality): FrameQuality? {
        for (curr in currentCameraFeeder.supportedFormats) {
            // Only width and height are compared, and fps is ignored. The first matching format in
            // list order is returned.
            if (curr.width != desiredFrameQuality.width || curr.height != desiredFrameQuality.height) continue
            return curr
        }
        return null
    }

    private fun populateFeeders(cameraEnumerator: CameraEnumerator) {
        val supportedDevices: List<String> =
            cameraEnumerator.filterSupportedDeviceNames(context).toList()
        for (device in supportedDevices) {
            var qualities: List<FrameQuality>? = null
            try {
                qualities =
                    cameraEnumerator.getSupportedFormats(device).map { it.toFrameQuality() }
            } catch (e: Throwable) {
                // a device whose formats cannot be read is skipped
            }
            // A device whose formats could not be read gets no feeder.
            if (qualities == null) continue
            // Facing is tested twice, once per direction. A device reporting both facings lands in
            // both lists, and one reporting neither lands in none.
            if (cameraEnumerator.isFrontFacing(device)) frontCameraFeeders.add(
                FRONT_CAMERA(
                    device,
                    qualities
                )
            )
            if (cameraEnumerator.isBackFacing(device)) backCameraFeeders.add(
                BACK_CAMERA(
                    device,
                    qualities
                )
            )
        }
    }

    private fun getCoreAV(): PrivatorCoreAV {
        return PrivatorCoreAV.getInstance() as PrivatorCoreAV
    }

    /**
     * This 640x480 at 30 quality is used by the placeholder feeder and as the last fallback in
     * getNearestCaptureQualitySupported.
     */
    private fun defaultFrameQuality(): FrameQuality {
        return FrameQuality(640, 480, 30)
    }

    private fun applyCaptureFormat() {
        getCoreAV().logger?.info(
            16,
            message = "New capturing format"
        )
        getCoreAV().logger?.debug(
            16,
            message = "New capturing format $frameQuality"
        )
        // The current frameQuality is reapplied so that a newly switched camera keeps the same
        // capture format. Nothing happens without a capturer.
        capturer?.changeCaptureFormat(
            frameQuality.width,
            frameQuality.height,
            frameQuality.fps
        )
    }

    /**
     * Handle the feeder switch events.
     *
     * @param listener the listener to report to
     * @param feeder the new feeder
     */
    inner class SwitchFeederHandler(
        private val listener: CameraFeederChangeListener?, private val feeder: CameraVideoFeeder
    ) : CameraSwitchHandler {
        /**
         * isFront is ignored, and the stored feeder becomes current. The listener is informed on
         * the main thread through the core executor before the format is reapplied.
         */
        override fun onCameraSwitchDone(isFront: Boolean) {
            currentCameraFeeder = feeder
            executeOnMain(getCoreAV().executor) { listener?.onFeederChanged(feeder, true) }
            applyCaptureFormat()
        }

        override fun onCameraSwitchError(errorDescription: String?) {
            // On failure the current feeder stays unchanged, and the listener receives false with
            // the feeder that was requested.
            executeOnMain(getCoreAV().executor) { listener?.onFeederChanged(feeder, false) }
        }
    }
}

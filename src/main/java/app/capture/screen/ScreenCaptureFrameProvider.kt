/*
 * Supplies screen frames through a WebRTC screen capturer that can only be built once the user has
 * granted screen capture. Initialization and start both go through one shared permission job. Its
 * granted intent becomes screenIntent, from which createCapturer builds the capturer. Orientation
 * changes reported by the permission requester swap the frame width and height. Disposal, or a
 * stop of the projection, tears down the requester and the pending job.
 */
package app.capture.screen

import android.content.Intent
import android.media.projection.MediaProjection
import androidx.appcompat.app.AppCompatActivity
import app.capture.frame.CapturerFrameProvider
import app.capture.screen.ScreenPermissionDialogFragment.PermissionResult
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameQuality
import com.privator.core_av.capturer.video.provider.dispose
import com.privator.core_av.capturer.video.provider.fail
import com.privator.core_av.capturer.video.provider.screen.ScreenFrameProvider
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.webrtc.ScreenCapturerAndroid

internal class ScreenCaptureFrameProvider(
    context: AppCompatActivity,
    capturer: ScreenCapturerAndroid? = null
) : CapturerFrameProvider<ScreenCapturerAndroid>(context, capturer), ScreenFrameProvider {

    /**
     * Created by the first permission check and reused afterwards, so the user is prompted at most
     * once per provider.
     */
    private var pendingPermissionJob: Deferred<PermissionResult?>? = null

    internal var screenIntent: Intent? = null

    /**
     * Callback that disposes this provider when the MediaProjection is stopped.
     */
    private var projectionCallback: MediaProjection.Callback? = object : MediaProjection.Callback() {
        override fun onStop() {
            dispose()
        }
    }

    /**
     * Reuses the fragment already attached under this tag, or shows a new one.
     */
    internal var permissionRequester: PermissionRequester? =
        ScreenPermissionDialogFragment.getOrShowDialog(context, ScreenFrameProvider::class.qualifiedName!!)
        private set

    /**
     * The frame quality of the frames captured
     */
    override var frameQuality: FrameQuality = ScreenPermissionDialogFragment.createDefaultFrameQuality(context)
        set(value) {
            // Equal values return early, so the capture format only changes on a real change;
            // while no capturer exists, only the stored value is updated.
            if (field == value) return
            field = value
            this.capturer?.changeCaptureFormat(field.width, field.height, field.fps)
        }

    override fun createCapturer(context: AppCompatActivity): ScreenCapturerAndroid? {
        // Stays null until a granted permission has stored screenIntent.
        return screenIntent?.let { ScreenCapturerAndroid(it, projectionCallback) }
    }

    internal fun checkScreenSharePermissions(success: () -> Unit, failure: (() -> Unit)? = null) {
        if (pendingPermissionJob == null) {
            pendingPermissionJob = MainScope().async {
                permissionRequester?.awaitPermission()?.apply { screenIntent = this.data }
            }
        }
        // Runs when the job completes, or at once if it already has. A denied, missing or
        // cancelled result leaves screenIntent null and routes to failure.
        pendingPermissionJob?.invokeOnCompletion {
            if (screenIntent == null) {
                failure?.invoke()
                return@invokeOnCompletion
            }
            success()
        }
    }

    /**
     * The pending job is cancelled and the requester dismissed before the base class disposes.
     */
    override fun onDispose() {
        projectionCallback = null
        pendingPermissionJob?.cancel()
        permissionRequester?.dispose()
        permissionRequester = null
        super<CapturerFrameProvider>.onDispose()
    }

    override fun onInit(frameDispatcher: FrameDispatcher) {
        checkScreenSharePermissions(success = { super<CapturerFrameProvider>.onInit(frameDispatcher) }) {
            fail(FrameProvider.Exception("User denied permissions"))
        }
    }

    /**
     * Called to start capture with the current [frameQuality]
     */
    override fun onStart(width: Int, height: Int, fps: Int) {
        //update orientation on screen orientation changes
        permissionRequester?.setOrientationListener {
            // The reported orientation value is not inspected: each change swaps width and height
            // of the current quality and pushes the result to the dispatcher.
            val frameQualityUpdated = frameQuality.invertFrameQuality { true }
            frameQuality = frameQualityUpdated
            dispatcher?.frameQuality = frameQualityUpdated
        }
        // The width, height and fps parameters are not used; capture starts with frameQuality once
        // permission is available.
        checkScreenSharePermissions(success = { super<CapturerFrameProvider>.onStart(frameQuality.width, frameQuality.height, frameQuality.fps) })

    }

    override fun onStop() {
        projectionCallback = null
        super<CapturerFrameProvider>.onStop()
    }
}

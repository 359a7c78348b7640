/*
 * Headless fragment that asks the system for screen capture permission and hands the result to a
 * suspended caller through a CompletableDeferred. awaitPermission launches the system consent
 * activity, and onActivityResult completes the deferred. The fragment dismisses itself on denial
 * or when disposed. It also reports orientation changes to a listener. Static helpers measure the
 * screen and derive a default capture quality from it.
 */
package app.capture.screen

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.privator.core_av.R
import com.privator.core_av.capturer.video.provider.FrameQuality
import kotlinx.coroutines.CompletableDeferred

/**
 * Frameless dialog fragment requesting the screen capture permission.
 */
class ScreenPermissionDialogFragment : DialogFragment(), PermissionRequester {

    /**
     * Completed at most once; later complete calls have no effect, so a second request in the same
     * fragment returns the first result.
     */
    private val resultDeferred by lazy { CompletableDeferred<PermissionResult>() }

    companion object {
        fun getOrShowDialog(context: FragmentActivity, tag: String): PermissionRequester {
            // Flushing pending transactions first lets an earlier show be found by tag; flushing
            // after show ensures the new fragment is added before it is returned.
            context.supportFragmentManager.executePendingTransactions()
            val fragment = context.supportFragmentManager.findFragmentByTag(tag) as? ScreenPermissionDialogFragment
                ?: ScreenPermissionDialogFragment()

            if (fragment.isAdded) return fragment
            fragment.show(context.supportFragmentManager, tag)
            context.supportFragmentManager.executePendingTransactions()
            return fragment
        }


        fun createDefaultFrameQuality(activity: AppCompatActivity): FrameQuality {
            val (screenWidth, screenHeight) = getScreenSize(activity)
            // The reference size is capped at 720x1280 and then matched to the screen's aspect
            // ratio. E.g. a 720x1280 screen scores 0 at its own size and yields 720x1280 at 15
            // fps.
            val width = minOf(screenWidth, 720)
            val height = minOf(screenHeight, 1280)
            val calculator = FrameResolutionCalculator(width, height)
            val calculatedResolution = calculator.findBestResolution(screenWidth, screenHeight)
            return FrameQuality(calculatedResolution.width, calculatedResolution.height, 15)
        }

        fun getScreenSize(activity: FragmentActivity): Pair<Int, Int> {
            val screenWidth: Int
            val screenHeight: Int
            // API 30+ reads the current window bounds. Older versions read the real display size
            // on API 17+, or the app-visible metrics otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowMetrics = (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).currentWindowMetrics
                screenWidth = windowMetrics.bounds.width()
                screenHeight = windowMetrics.bounds.height()
            } else {
                val size = DisplayMetrics()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(size)
                } else {
                    (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(size)
                }
                screenWidth = size.widthPixels
                screenHeight = size.heightPixels
            }
            return Pair(screenWidth, screenHeight)
        }
    }

    private var orientationListener: ((orientation: Int) -> Unit)? = null
    /**
     * Last seen configuration orientation, set in onCreate, so that only real changes reach the
     * listener.
     */
    private var orientation = 0

    /**
     * Ignores any exception from dismiss, so the lifecycle callbacks below can call it repeatedly.
     */
    private fun dismissSafely() = try { dismiss() } catch (e: Throwable) { }

    override fun setOrientationListener(listener: (orientation: Int) -> Unit) {
        this.orientationListener = listener
    }

    override suspend fun awaitPermission(): PermissionResult? {
        val mediaProjectionManager = activity?.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager

        // Without an attached activity or projection service, the request is reported as denied at
        // once.
        if (mediaProjectionManager == null) {
            return PermissionResult(false, null).apply { dismissSafely() }
        }

        // The request code ties the reply in onActivityResult to this request; the call suspends
        // until that reply completes the deferred.
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 2321)
        return resultDeferred.await()
    }

    override fun dispose() = dismissSafely()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Below Lollipop, or for other request codes, the deferred is not completed here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        if (requestCode != 2321) return
        val notNullData = if (data == null) null else data
        // Permission counts as granted only when the result is OK and the returned intent carries
        // the media projection extra. Otherwise the caller gets a denied result and the fragment
        // is dismissed.
        val permissionG = notNullData?.extras?.get("android.media.projection.extra.EXTRA_MEDIA_PROJECTION") != null && resultCode == Activity.RESULT_OK
        if (permissionG) resultDeferred.complete( PermissionResult(true, data) ) else resultDeferred.complete( PermissionResult(false, null) ).apply { dismissSafely() }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        dismissSafely()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (newConfig.orientation == orientation) return
        this.orientation = newConfig.orientation

        orientationListener?.invoke(newConfig.orientation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.PrivatorCoreAvPermissionsDialogFragmentStyle)
        // Not cancelable and not shown as a dialog, so the fragment has no visible window and
        // stays until dismissed.
        isCancelable = false
        showsDialog = false
        orientation = resources.configuration.orientation
    }

    override fun onDestroy() {
        super.onDestroy()
        dismissSafely()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissSafely()
    }

    /**
     * data is the consent intent used to build the capturer; it is null whenever granted is false.
     */
    data class PermissionResult(val granted: Boolean, val data: Intent?)
}

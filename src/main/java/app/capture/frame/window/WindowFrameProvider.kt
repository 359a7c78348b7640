/*
 * Captures the host app's own visible windows into bitmaps at the current frame quality and hands
 * each bitmap to the frame dispatcher as a video frame. onInit keeps the dispatcher. onStart posts
 * a runnable on the dispatcher's handler that captures a frame and reposts itself while the state
 * is STARTED. onStop, onDispose and onFailure clear that handler's queue, which ends the loop.
 * Windows are found by reading private fields of the platform's window manager and view roots
 * through reflection. Below API 26 each root view is drawn directly; from API 26 each window is
 * copied with PixelCopy into one shared bitmap.
 */
package app.capture.frame.window

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.view.PixelCopy
import android.view.Surface
import android.view.View
import android.view.ViewParent
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import app.capture.screen.PermissionRequester
import app.capture.screen.ScreenPermissionDialogFragment
import app.capture.screen.invertFrameQuality
import app.capture.screen.invertSize
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.VideoFrame
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameProviderObserver
import com.privator.core_av.capturer.video.provider.FrameQuality
import com.privator.core_av.capturer.video.provider.application.ApplicationFrameProvider
import java.lang.reflect.Field

class WindowFrameProvider(private val activity: AppCompatActivity) : ApplicationFrameProvider {

    /**
     * Comes from ScreenPermissionDialogFragment.getOrShowDialog, keyed by the
     * ApplicationFrameProvider simple name. onStart registers an orientation listener on it, and
     * dispose or failure releases it and sets it to null.
     */
    private var qualityListener: PermissionRequester? = ScreenPermissionDialogFragment.getOrShowDialog(activity, ApplicationFrameProvider::class.simpleName!!)
    /**
     * Target capture size as a pair: first is passed as the width and second as the height to
     * captureScreen. It is inverted together with frameQuality on each orientation change.
     */
    var sizeRange = ScreenPermissionDialogFragment.getScreenSize(activity)
    var frameDispatcher: FrameDispatcher? = null
        private set
    /**
     * Sets the output bitmap size and the frame rate, and the frame rate also sets the delay
     * between captures.
     */
    override var frameQuality: FrameQuality = ScreenPermissionDialogFragment.createDefaultFrameQuality(activity)
        set(value) {
            if (value == field) return
            field = value
        }

    override fun addObserver(observer: FrameProviderObserver) {
        super.addObserver(observer)
    }

    override fun captureFrame(onCaptureFrameListener: CaptureFrameListener) {

    }

    override val state: FrameProvider.State
        get() = super.state

    /**
     * Clearing the handler drops a pending capture runnable, so no frame is taken after disposal.
     */
    override fun onDispose() {
        super.onDispose()
        frameDispatcher!!.handler.removeCallbacksAndMessages(null)
        qualityListener?.dispose()
        qualityListener = null
    }

    override fun onFailure(exception: FrameProvider.Exception) {
        super.onFailure(exception)
        frameDispatcher!!.handler.removeCallbacksAndMessages(null)
        qualityListener?.dispose()
        qualityListener = null
    }

    override fun onInit(frameDispatcher: FrameDispatcher) {
        super.onInit(frameDispatcher)
        // Every capture, repost and PixelCopy callback reads the dispatcher through this property.
        this.frameDispatcher = frameDispatcher
    }

    override fun onStart(width: Int, height: Int, fps: Int) {
        super.onStart(width, height, fps)
        // On an orientation change, the quality and the size range are replaced by their inverted
        // forms, and the new quality is pushed to the dispatcher, so later frames use the new
        // dimensions.
        qualityListener?.setOrientationListener { _ ->
            frameQuality = frameQuality.invertFrameQuality { true }
            frameDispatcher?.frameQuality = frameQuality
            sizeRange = sizeRange.invertSize { true }
        }
        // Captures and dispatches a frame, then reschedules itself according to the fps
        frameDispatcher!!.handler.post(object : Runnable {
            override fun run() {
                // Leaving STARTED ends the loop here without a repost, even if a post survived the
                // queue clearing.
                if (state != FrameProvider.State.STARTED)
                    return

                try {
                    // Dispatch runs inside runCatching, and any capture error, including a failed
                    // reflection lookup or cast, is caught, so that frame is skipped but the loop
                    // keeps rescheduling.
                    captureScreen(sizeRange.first, sizeRange.second) { bitmap ->
                        runCatching { frameDispatcher?.dispatch(VideoFrame.create(bitmap)) }
                    }
                } catch (e: Throwable) {
                    // frame skipped
                }
                // The delay is 1000 / fps milliseconds, truncated, and counted from the end of
                // this run: fps 30 gives 33 ms and fps 15 gives 66 ms.
                frameDispatcher!!.handler.postDelayed(this, (1000f / frameQuality.fps).toLong())
            }
        })
    }

    override fun onStop() {
        super.onStop()
        frameDispatcher!!.handler.removeCallbacksAndMessages(null)
    }

    override fun removeObserver(observer: FrameProviderObserver) {
        super.removeObserver(observer)
    }

    /**
     * The canvas is scaled by output size over target size on each axis, so windows drawn at
     * screen coordinates shrink or grow into the output. For example, a 640x360 quality over a
     * 1280x720 target gives a scale of 0.5 on both axes.
     */
    private fun captureScreen(targetWidth: Int, targetHeight: Int, onCaptured: (Bitmap) -> Unit) {
        val scaleX = frameQuality.width.toFloat() / targetWidth
        val scaleY = frameQuality.height.toFloat() / targetHeight
        val mainBitmap = Bitmap.createBitmap(frameQuality.width, frameQuality.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(mainBitmap)
        canvas.scale(scaleX, scaleY)

        // PixelCopy for a Window needs API 26, so older versions draw the view hierarchy in
        // software instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Draws each visible root view directly
            for (view in collectViewRootViews()) {
                val bmp = Bitmap.createBitmap(
                    view.width, view.height, Bitmap.Config.ARGB_8888
                )
                val location = intArrayOf(0, 0)
                // Each view is drawn at its root's screen offset within the scaled canvas.
                view.rootView.getLocationOnScreen(location)

                view.draw(Canvas(bmp))
                canvas.drawBitmap(bmp, location[0].toFloat(), location[1].toFloat(), null)
                bmp.recycle()
            }
            onCaptured(mainBitmap)
        } else {
            // Copies each visible window asynchronously through PixelCopy. The frame is handed on
            // once the last copy has been drawn in or has failed.
            val windows = collectViewRootWindows()
            // pending counts the copies still outstanding, and copied delivers the shared bitmap
            // when the count reaches zero. Each window calls copied exactly once: after success,
            // after a failed copy, or when request throws.
            var pending = windows.size
            val copied = { if (--pending == 0) onCaptured(mainBitmap) }
            // With no windows, a blank bitmap is delivered at once.
            if (pending == 0) onCaptured(mainBitmap)
            for (window in windows) {
                val bmp = Bitmap.createBitmap(
                    window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888
                )
                try {
                    // Callbacks run on the dispatcher's handler, the same thread that runs the
                    // capture loop, so pending and the canvas are touched from one thread only.
                    PixelCopy.request(window, bmp, { copyResult ->
                        if (copyResult == PixelCopy.SUCCESS) {
                            try {
                                val location = intArrayOf(0, 0)
                                window.decorView.getLocationOnScreen(location)
                                // Each copy is drawn at its decor view's screen location, and the
                                // temporary bitmap is recycled on every branch.
                                canvas.drawBitmap(bmp, location[0].toFloat(), location[1].toFloat(), null)
                                bmp.recycle()
                            } catch (e: Throwable) {
                                bmp.recycle()
                            }
                        } else {
                            bmp.recycle()
                        }
                        copied()
                    }, frameDispatcher!!.handler)
                } catch (e: Throwable) {
                    bmp.recycle()
                    copied()
                }
            }
        }
    }

    /**
     * Returns the value of the named field found anywhere in the target's class hierarchy, or null
     * if no class declares it.
     */
    private fun readField(name: String, target: Any): Any? {
        return findField(name, target::class.java)?.let {
            it.isAccessible = true
            it.get(target)
        }
    }

    /**
     * Walks from the given class up through its superclasses, stopping before Object. A field
     * declared in a subclass is found before one of the same name in a superclass.
     */
    private fun findField(name: String, type: Class<*>): Field? {
        var currentClass: Class<*> = type
        while (currentClass != Any::class.java) {
            val declaredField = currentClass.declaredFields.find { it.name == name }
            if (declaredField != null)
                return declaredField
            currentClass = currentClass.superclass
        }
        return null
    }

    /**
     * Skips roots that are stopped, roots whose mSurface is missing or invalid, and views not yet
     * laid out. A missing platform field throws to the caller.
     */
    private fun collectViewRootViews(): ArrayList<View> {
        val views = ArrayList<View>()
        val fieldStopped = Class.forName("android.view.ViewRootImpl").getDeclaredField("mStopped").apply { isAccessible = true }
        val fieldSurface = Class.forName("android.view.ViewRootImpl").getDeclaredField("mSurface").apply { isAccessible = true }
        getViewRoots().forEach { viewRootImpl ->
            if (fieldStopped.get(viewRootImpl) as Boolean)
                return@forEach
            (fieldSurface.get(viewRootImpl) as? Surface)?.let {
                if (it.isValid) {
                    val view = readField("mView", viewRootImpl) as View
                    if (view.isLaidOut)
                        views.add(view)
                }
            }
        }
        return views
    }

    private fun collectViewRootWindows(): ArrayList<Window> {
        val windows = ArrayList<Window>()
        val fieldStopped = Class.forName("android.view.ViewRootImpl").getDeclaredField("mStopped").apply { isAccessible = true }
        val fieldSurface = Class.forName("android.view.ViewRootImpl").getDeclaredField("mSurface").apply { isAccessible = true }
        getViewRoots().forEach { viewRootImpl ->
            if (fieldStopped.get(viewRootImpl) as Boolean)
                return@forEach
            (fieldSurface.get(viewRootImpl) as? Surface)?.let {
                if (it.isValid) {
                    // The Window is read from mWindow on the root view, or else from mWindow
                    // inside its mAttachInfo. Only Window instances whose decor view is laid out
                    // are kept.
                    val viewRootImplM: View? = readField("mView", viewRootImpl) as? View
                    if (viewRootImplM != null) {
                    var viewRootImplWR = readField("mWindow", viewRootImplM) ?: readField("mAttachInfo", viewRootImplM)?.let { readField("mWindow", it)}
                        (viewRootImplWR as? Window)?.let {
                            if (!it.peekDecorView().isLaidOut)
                                return@forEach
                            windows.add(it)
                        }
                    }
                }
            }
        }
        // Widest windows first
        if (windows.size > 1) {
            // Sorts by decor view width in descending order, and PixelCopy requests are issued in
            // this order.
            windows.sortWith { first, second -> second.decorView.width.compareTo(first.decorView.width) }
        }
        return windows
    }

    @SuppressLint("PrivateApi")
    private fun getViewRoots(): List<ViewParent> {
        // Gets the WindowManagerGlobal singleton and its mRoots field by reflection. Any lookup
        // failure propagates to the capture loop, which skips the frame.
        val windowManagerGlobal = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val viewRootsField = windowManagerGlobal.javaClass.getDeclaredField("mRoots").apply { isAccessible = true }
        // mRoots is a list on newer platforms and an array on older ones
        return viewRootsField.get(windowManagerGlobal) as? List<ViewParent>
            ?: (viewRootsField.get(windowManagerGlobal) as Array<ViewParent>).asList()
    }



}

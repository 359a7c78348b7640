package com.privator.core_av.view.renderer

import android.content.Context
import android.content.res.Resources
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.os.Looper
import android.util.AttributeSet
import android.view.TextureView

import com.badoo.mobile.util.WeakHandler
import com.privator.core_av.PrivatorCoreAV

import java.util.concurrent.CountDownLatch

import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.RendererCommon
import org.webrtc.ThreadUtils
import org.webrtc.VideoFrame

/**
 * The TextureViewRenderer renders EGL textures onto a [android.view.TextureView]. TextureViewRenderer can
 * render frames that are sent from org.webrtc.VideoTrack. The frames are rendered on the view,
 * using [TextureView.SurfaceTextureListener] to monitor TextureView's events.
 */
class TextureViewRenderer @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : TextureView(context, attrs), ViewRenderer, TextureView.SurfaceTextureListener {

    companion object {
        private const val TAG = "TextureViewRenderer"
    }

    private var rendererEvents: RendererFrameEvents? = null

    private val videoLayoutMeasure = RendererCommon.VideoLayoutMeasure()

    /**
     * resourceName is a getter, so it is already usable here even though it is declared below.
     */
    private val eglRenderer: EglRenderer = EglRenderer(resourceName)

    private var isFirstFrameRendered = false
    private var enableFixedSize = false
    private var isRenderingPaused = false
    /**
     * Guards frame dimensions, the paused flag and the surface size. These are written from the
     * frame-delivering thread in onFrame and read on the main thread.
     */
    private val layoutLock = Any()
    private var rotatedFrameWidth = 0
    private var rotatedFrameHeight = 0
    private var frameRotation = 0

    private var surfaceWidth = 0
    private var surfaceHeight = 0


    private var mainHandler = WeakHandler(Looper.getMainLooper())

    init {
        // The view listens to itself, so the SurfaceTexture lifecycle drives creation and release
        // of the EGL surface.
        surfaceTextureListener = this
    }

    /**
     * Fits the video inside the view, keeps its aspect ratio and centers it. For example, with
     * view 1080x1920 and video 640x480 the ratio is 0.75, giving a new size of 1080x810 and a y
     * offset of 555.
     */
    private fun adjustAspectRatio(videoWidth: Int, videoHeight: Int) {
        val viewWidth = this.width
        val viewHeight = this.height

        var videoAspectRatio = videoHeight / videoWidth.toDouble()

        val newWidth: Int
        val newHeight: Int

        if (viewHeight > (viewWidth * videoAspectRatio).toInt()) {
            newWidth = viewWidth
            newHeight = (viewWidth * videoAspectRatio).toInt()
        } else {
            newHeight = viewHeight
            newWidth = (viewHeight / videoAspectRatio).toInt()
        }
        val xoff = (viewWidth - newWidth) / 2
        val yoff = (viewHeight - newHeight) / 2

        logMessage("video=" + videoWidth + "x" + videoHeight + " view=" + viewWidth + "x" + viewHeight + " newView=" + newWidth + "x" + newHeight + " off=" + xoff + "," + yoff)

        val txform = Matrix()
        getTransform(txform)
        // setScale replaces whatever getTransform returned, so only this scale and the translation
        // below remain.
        txform.setScale(newWidth / viewWidth.toFloat(), newHeight / viewHeight.toFloat())
        txform.postTranslate(xoff.toFloat(), yoff.toFloat())
        setTransform(txform)
    }

    private val resourceName: String
        get() {
            return try {
                resources.getResourceEntryName(getId()) + ": "
            } catch (e: Resources.NotFoundException) {
                ""
            }
        }

    /**
     * Logs at error level with code 32. The !! throws if PrivatorCoreAV.instance is unset.
     */
    private fun logMessage(message: String) = (PrivatorCoreAV.instance!! as PrivatorCoreAV).logger?.error(32, message = "TextureViewRenderer\n$message")

    /**
     * Updates frame dimensions and reports any changes to [rendererEvents].
     *
     * Nothing is tracked while rendering is paused or no [rendererEvents] are set.
     *
     * @param frame A [VideoFrame] to track
     */
    private fun updateFrameDimensionsAndReportEvents(frame: VideoFrame) {
        synchronized(layoutLock) {
            // Only a change in width, height or rotation is stored and reported, so repeated sizes
            // are silent. While paused or without events nothing is stored, so the first frame
            // afterwards is compared against older values.
            if (!isRenderingPaused && rendererEvents != null && (rotatedFrameWidth != frame.rotatedWidth || rotatedFrameHeight != frame.rotatedHeight || frameRotation != frame.rotation)) {
                rotatedFrameWidth = frame.rotatedWidth
                rotatedFrameHeight = frame.rotatedHeight
                frameRotation = frame.rotation

                logMessage("Reporting frame resolution changed to ${frame.rotatedWidth}x${frame.rotatedHeight} with rotation ${frame.rotation}")

                // Runs on the frame-delivering thread while layoutLock is held.
                rendererEvents?.onFrameResolutionChanged(frame.rotatedWidth, frame.rotatedHeight, frame.rotation)

                // Posted because updateSurfaceSize requires the main thread.
                mainHandler.post(Runnable { updateSurfaceSize() })
            }
        }
    }

    /**
     * Update surface size with the given width and height
     *
     */
    private fun updateSurfaceSize() {
        ThreadUtils.checkIsOnMainThread()
        synchronized(layoutLock) {
            if (isRenderingPaused) return

            var newSize: Int
            var layoutSize: Int
            // Fixed sizing needs the option enabled and both the frame and view sizes known.
            // Otherwise the surface size is reset to 0.
            if (enableFixedSize && rotatedFrameWidth != 0 && rotatedFrameHeight != 0 && width != 0 && height != 0) {
                val layoutAspectRatio = width.toFloat() / height
                val frameAspectRatio = rotatedFrameWidth.toFloat() / rotatedFrameHeight

                // Crops the frame to the layout's aspect ratio. For example, a 1080x1920 view
                // (0.5625) with a 640x480 frame (1.33) gives a 270x480 size.
                if (frameAspectRatio > layoutAspectRatio) {
                    layoutSize = (rotatedFrameHeight.toFloat() * layoutAspectRatio).toInt()
                    newSize = rotatedFrameHeight
                } else {
                    layoutSize = rotatedFrameWidth
                    newSize = (rotatedFrameWidth.toFloat() / layoutAspectRatio).toInt()
                }

                // The computed size never exceeds the view's own size.
                layoutSize = layoutSize.coerceAtMost(width)
                newSize = newSize.coerceAtMost(height)

                logMessage("updateSurfaceSize. Layout size: " + layoutSize + "x" + newSize +
                        ", frame size: " + rotatedFrameWidth + "x" + rotatedFrameHeight +
                        ", requested surface size: " + layoutSize + "x" + newSize +
                        ", old surface size: " + surfaceWidth + "x" + surfaceHeight)

                // The transform is recomputed only when the size actually changed.
                if (layoutSize != surfaceWidth || newSize != surfaceHeight) {
                    this.surfaceWidth = layoutSize
                    this.surfaceHeight = newSize

                    adjustAspectRatio(layoutSize, newSize)
                }
            } else {
                surfaceHeight = 0
                surfaceWidth = 0
            }

            // Layout is requested on every call, including when fixed sizing is off.
            requestLayout()
        }
    }

    override fun addFrameListener(frameListener: EglRenderer.FrameListener, scale: Float) = eglRenderer.addFrameListener(frameListener, scale)

    fun addFrameListener(listener: EglRenderer.FrameListener, scale: Float, drawerParam: RendererCommon.GlDrawer) = eglRenderer.addFrameListener(listener, scale, drawerParam)

    override fun removeFrameListener(frameListener: EglRenderer.FrameListener) = eglRenderer.removeFrameListener(frameListener)

    override fun clearImage() = eglRenderer.clearImage()

    override fun disableFpsReduction() {
        // The paused flag is cleared under the lock before the renderer resumes, so dimension
        // tracking restarts.
        synchronized(layoutLock) { isRenderingPaused = false }
        eglRenderer.disableFpsReduction()
    }

    override fun init(sharedContext: EglBase.Context, rendererEvents: RendererFrameEvents) = init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, GlRectDrawer())

    override fun onFrame(frame: VideoFrame) {
        eglRenderer.onFrame(frame)
        // The frame reaches eglRenderer first. Dimension tracking and reporting follow.
        updateFrameDimensionsAndReportEvents(frame)
    }

    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        ThreadUtils.checkIsOnMainThread()
        synchronized(layoutLock) {
            if (isRenderingPaused) return

            // Nothing is laid out until a frame has reported non-zero dimensions.
            if (rotatedFrameHeight == 0 || rotatedFrameWidth == 0)
                return

            eglRenderer.setLayoutAspectRatio((right - left) / (bottom - top).toFloat())
            updateSurfaceSize()
        }
    }

    public override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        ThreadUtils.checkIsOnMainThread()
        // Read under the lock because the rotated dimensions are written from the frame thread.
        val measure = synchronized(layoutLock) { videoLayoutMeasure.measure(widthSpec, heightSpec, rotatedFrameWidth, rotatedFrameHeight) }
        setMeasuredDimension(measure.x, measure.y)
    }

    /**
     * Called when a [SurfaceTexture] is available for this TextureView.
     *
     * @param surfaceTexture A surface texture ready to use for rendering
     * @param width          The width of the surface
     * @param height         The height of the surface
     */
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        ThreadUtils.checkIsOnMainThread()
        // The EGL surface is bound to the new texture before any sizing happens.
        eglRenderer.createEglSurface(surfaceTexture)
        this.surfaceHeight = height
        this.surfaceWidth = width
        updateSurfaceSize()
    }

    /**
     * Called when the specified [SurfaceTexture] is about to be destroyed.
     * If returns true, no rendering should happen inside this method invocation.
     * The surface will be released after this method is invoked.
     *
     * @param surfaceTexture The surface texture about to be destroyed
     */
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        ThreadUtils.checkIsOnMainThread()
        val completionLatch = CountDownLatch(1)
        eglRenderer.releaseEglSurface(Runnable { completionLatch.countDown() })
        // Blocks up to 1000 ms while the render thread releases the EGL surface. Returning true
        // then lets TextureView free the SurfaceTexture.
        ThreadUtils.awaitUninterruptibly(completionLatch,  1000)
        return true
    }

    /**
     * Called when the surface changes size.
     *
     * @param surfaceTexture The surface texture whose size changed
     * @param width          [Int]
     * @param height         [Int]
     */
    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        this.surfaceHeight = height
        this.surfaceWidth = width
        updateSurfaceSize()
    }

    /**
     * Invoked when the specified [SurfaceTexture] is updated.
     *
     * @param surfaceTexture The surface texture updated
     */
    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        synchronized(layoutLock) {
            // The first-frame report waits for known dimensions, so this path never reports a zero
            // size.
            if (rotatedFrameHeight == 0 || rotatedFrameWidth == 0) {
                return
            }

            // Reported once per init/release cycle. release clears isFirstFrameRendered.
            if (!isRenderingPaused && rendererEvents != null && !isFirstFrameRendered) {
                isFirstFrameRendered = true
                logMessage("Reporting first rendered frame.")
                rendererEvents?.onFirstFrameRendered(rotatedFrameWidth, rotatedFrameHeight, frameRotation)
            }
        }
    }

    override fun pauseVideo() {
        // The paused flag is set before the renderer pauses, so size tracking and reporting stop.
        synchronized(layoutLock) { isRenderingPaused = true }
        eglRenderer.pauseVideo()
    }

    override fun release() {
        eglRenderer.release()
        synchronized(layoutLock) { rotatedFrameWidth = 0; rotatedFrameHeight = 0 }
        isFirstFrameRendered = false
        rendererEvents = null
    }

    override fun setEnableHardwareScaler(enabled: Boolean) {
        ThreadUtils.checkIsOnMainThread()
        enableFixedSize = enabled
        updateSurfaceSize()
    }

    override fun setFpsReduction(fps: Float) {
        // An fps of 0 counts as paused. Any other value, including infinity, resumes tracking.
        synchronized(layoutLock) { isRenderingPaused = (fps == 0.0f) }
        eglRenderer.setFpsReduction(fps)
    }

    override fun setMirror(mirror: Boolean) = eglRenderer.setMirror(mirror)

    override fun setScalingType(scalingType: RendererCommon.ScalingType) {
        ThreadUtils.checkIsOnMainThread()
        videoLayoutMeasure.setScalingType(scalingType)
        requestLayout()
    }

    /**
     * Initialize this class, sharing resources with `sharedContext`. The custom `drawer` will be used for drawing frames on the EGLSurface. This class is
     * responsible for calling release() on `drawer`. It is allowed to call init() to reinitialize the renderer after a previous init()/release() cycle.
     *
     * @param sharedContext    [EglBase.Context]
     * @param rendererEvents   [RendererFrameEvents]
     * @param configAttributes [IntArray]
     * @param drawer           [RendererCommon.GlDrawer]
     */
    fun init(sharedContext: EglBase.Context, rendererEvents: RendererFrameEvents, configAttributes: IntArray, drawer: RendererCommon.GlDrawer) {
        ThreadUtils.checkIsOnMainThread()
        // The events are stored before the renderer starts, so frames that arrive right after init
        // can be reported.
        this.rendererEvents = rendererEvents
        eglRenderer.init(sharedContext, configAttributes, drawer)
    }

    /**
     * Set how the video will fill the allowed layout area.
     *
     * @param scalingTypeMatchOrientation    [org.webrtc.RendererCommon.ScalingType] to be used when the video orientation
     * matches the device orientation
     * @param scalingTypeMismatchOrientation [org.webrtc.RendererCommon.ScalingType] to be used when the video orientation
     * does not match the device orientation
     */
    fun setScalingType(scalingTypeMatchOrientation: RendererCommon.ScalingType, scalingTypeMismatchOrientation: RendererCommon.ScalingType) {
        ThreadUtils.checkIsOnMainThread()
        videoLayoutMeasure.setScalingType(scalingTypeMatchOrientation, scalingTypeMismatchOrientation)
        requestLayout()
    }
}

package com.privator.core_av.view

import android.content.Context
import android.graphics.Bitmap
import android.os.HandlerThread
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.badoo.mobile.util.WeakHandler
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.view.renderer.ProxyVideoSink
import com.privator.core_av.view.renderer.RendererFrameEvents
import com.privator.core_av.view.renderer.ViewRenderer
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon

/**
 * Custom view to handle a stream rendering
 */
abstract class StreamView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var mProxyRenderer: ProxyVideoSink? = null
    /**
     * Held weakly so the view does not keep the stream alive; stop clears it, pause keeps it so
     * resume and reattach can play it again.
     */
    private var mStream: WeakReference<Stream>? = null

    /**
     * Flag to determine if the view is playing
     */
    private val isPlaying: AtomicBoolean = AtomicBoolean(false)

    /**
     * Shared by all views; created and started on first use. Frame-capture results are delivered
     * to observers on this thread.
     */
    internal val renderThread: WeakHandler get() = sharedRenderThread

    private companion object {
        private val sharedRenderThread by lazy { WeakHandler(HandlerThread("renderThread").apply { start() }.looper) }
    }

    /**
     * Set only when the view is detached while playing, so reattaching restores playback only in
     * that case.
     */
    private var detachedFromWindow = false

    private var rendererEvents: RendererFrameEvents? = null

    /**
     * True once the first frame has been rendered and while video rendering is enabled
     */
    var isRendering = false

    /**
     * True while the audio of the stream is enabled
     */
    var isAudioPlaying = false

    /**
     * Width of the last rendered frame
     */
    var frameWidth = 0

    /**
     * Height of the last rendered frame
     */
    var frameHeight = 0

    /**
     * Rotation of the last rendered frame
     */
    var frameRotation = 0

    /**
     * Observers notified of the view status changes
     */
    internal var viewObservers: OnViewStatusObservable = OnViewStatusObservable()

    /**
     * The scale type of the view
     */
    var currentScaleType: ScaleType = ScaleType.FIT

    internal lateinit var viewRenderer: ViewRenderer

    init {

        // Order matters: the renderer is looked up in the inflated layout, and scale type and
        // attributes are applied to that renderer.
        View.inflate(context, inflateLayoutRes(), this)

        viewRenderer = viewRenderer()

        setScaleType(currentScaleType)

        handleAttributes(context, attrs, defStyleAttr)
    }

    /**
     * inflate a layout to show the stream
     */
    abstract fun inflateLayoutRes(): Int

    /**
     * Returns the renderer used to show the stream
     */
    internal abstract fun viewRenderer(): ViewRenderer

    /**
     * Specific view attributes handling
     */
    abstract fun handleAttributes(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)

    /**
     * Add an [OnViewStatusObserver] to the view
     */
    fun addViewStatusObserver(viewObserver: OnViewStatusObserver) {
        viewObservers.addObserver(viewObserver)
    }

    /**
     * Capture the current frame
     * NB: If audio only stream, no bitmap will be generated.
     */
    fun captureFrame() {

        // No frame can be grabbed before the first frame or while video is muted, so observers
        // still get exactly one callback, with null.
        if (!isRendering || mStream?.get()?.isVideoMuted == true) {
            renderThread.post { viewObservers.onFrameCaptured(null) }
            return
        }

        // The listener removes itself after its first frame, so each call delivers one capture.
        viewRenderer.addFrameListener(
            object : EglRenderer.FrameListener {
                override fun onFrame(bitmap: Bitmap?) {
                    // Kept because inside the Runnable below, this refers to the Runnable.
                    val frameListener = this
                    renderThread.post(object : Runnable {
                        override fun run() {
                            viewObservers.onFrameCaptured(bitmap)
                            viewRenderer.removeFrameListener(frameListener)
                        }
                    })
                }
            }
        )
    }

    /**
     * Enable/disable audio playing for the stream
     */
    fun disableAudioPlaying(disable: Boolean) {

        // Ignored when not playing; play later sets the audio flag again from the stream's muted
        // state.
        if (!isPlaying.get()) return

        isAudioPlaying = !disable

        val stream = mStream?.get()
        // Track state is changed only for remote streams; for a local stream only the flag
        // changes.
        if (stream != null && stream.isRemote) stream.mediaStream?.audioTracks?.forEach { it.setEnabled(isAudioPlaying) }
    }

    /**
     * Enable/disable video rendering for the stream
     */
    fun disableVideoRendering(disable: Boolean) {

        if (!isPlaying.get()) return

        isRendering = !disable
        mProxyRenderer?.disableRendering(disable)
        val stream = mStream?.get()
        if (stream != null && stream.isRemote) stream.mediaStream?.videoTracks?.forEach { it.setEnabled(isRendering) }
    }

    /**
     * If the view is attached again, restore the playing status
     */
    override fun onAttachedToWindow() {

        if (detachedFromWindow) {
            // If the stream has been collected, the flag stays set and a later attach tries again.
            mStream?.get()?.let {
                play(it)
                detachedFromWindow = false
            }
        }

        super.onAttachedToWindow()
    }

    /**
     * If the surface view is detached, pause the current status
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (!isPlaying.get()) return
        // Pause rather than stop keeps the stream reference and the last image for the next
        // attach.
        detachedFromWindow = true
        pause()
    }

    /**
     * Pause the stream rendering
     */
    fun pause() {
        release(false, true)
    }

    /**
     * Resume stream rendering if paused
     */
    fun resume() {
        val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
        val stream = mStream?.get()
        if (stream != null) play(stream) else coreAV.logger?.error(32, message = "The stream is no longer attached to the view!")
    }

    /**
     * Starts rendering the specified stream
     */
    fun play(stream: Stream) {
        val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
        // Only one play can be active. The flag is set even when the stream has no video track, so
        // stop or pause is still needed before playing again.
        if (isPlaying.compareAndSet(false, true)) {

            this.mStream = WeakReference(stream)
            this.isAudioPlaying = !stream.isAudioMuted

            // A renderer is set up only when the stream has at least one video track.
            val audioTracks = stream.mediaStream?.videoTracks?.size ?: 0
            if (audioTracks > 0) {
                rendererEvents = object : RendererFrameEvents {
                    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
                        // Observers are told only about an actual change in size or rotation.
                        if (frameWidth != videoWidth || frameHeight != videoHeight || frameRotation != rotation) {
                            frameWidth = videoWidth
                            frameHeight = videoHeight
                            frameRotation = rotation
                            viewObservers.onViewSizeChanged(frameWidth, frameHeight, frameRotation)
                        }
                    }

                    override fun onFirstFrameRendered(videoWidth: Int, videoHeight: Int, rotation: Int) {
                        // From here captureFrame can grab frames.
                        isRendering = true
                        frameWidth = videoWidth
                        frameHeight = videoHeight
                        frameRotation = rotation
                        viewObservers.onFirstFrameRendered()
                    }
                }
                mProxyRenderer = ProxyVideoSink()
                // Throws if the shared EGL context has not been created.
                viewRenderer.init(coreAV.rootEglBase?.eglBaseContext!!, rendererEvents!!)
                mProxyRenderer!!.setTarget(viewRenderer)
                // Only the first video track is rendered. On failure the renderer is released and
                // observers hear that rendering stopped.
                runCatching { stream.mediaStream?.videoTracks?.get(0)?.addSink(mProxyRenderer) }
                    .onSuccess { viewObservers.onRenderingStarted() }
                    .onFailure { release() }
            }
        } else coreAV.logger?.warn(32, message = "The view is already rendering!! Pause/Stop the rendering and play again! ${stream.streamId}")
    }

    /**
     * Removes all attached ViewStatusObservers
     */
    fun removeAllObservers() {
        viewObservers.removeAllObservers()
    }

    /**
     * Remove an [OnViewStatusObserver] from the view
     */
    fun removeViewStatusObserver(viewObserver: OnViewStatusObserver) {
        viewObservers.removeObserver(viewObserver)
    }

    /**
     * Enables or disables the mirroring of the rendered video
     */
    fun setMirror(enable: Boolean) {
        viewRenderer.setMirror(enable)
    }

    /**
     * Changes the scale type of the view
     */
    fun setScaleType(scaleType: ScaleType) {
        currentScaleType = scaleType
        when (scaleType) {
            // Every scale type other than FIT and FILL maps to balanced scaling.
            ScaleType.FIT -> viewRenderer.setScalingType(scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            ScaleType.FILL -> viewRenderer.setScalingType(scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            else -> viewRenderer.setScalingType(scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED)
        }
    }

    /**
     * Stops rendering the specified stream
     */
    fun stop() {
        release(true)
        mStream?.clear()
        mStream = null
    }

    /**
    * Releases the renderer and detaches it from the stream
    */
    private fun release(clearImage: Boolean = true, paused: Boolean = false) {
        // Makes release run once per play; a repeated pause or stop sends no second observer
        // callback.
        if (!isPlaying.compareAndSet(true, false)) return
        isRendering = false
        if (clearImage) viewRenderer.clearImage()
        viewRenderer.release()
        // Errors while detaching are ignored so observers are always told that rendering paused or
        // stopped.
        try {
            mProxyRenderer?.setTarget(null)
            // Must run before the proxy reference is cleared below, or the sink could not be
            // removed.
            mStream?.get()?.mediaStream?.videoTracks?.forEach { it.removeSink(mProxyRenderer) }
            rendererEvents = null
            mProxyRenderer = null
        } catch (ignored: Throwable) {
        }
        if (paused) viewObservers.onRenderingPaused() else viewObservers.onRenderingStopped()
    }
}

package app.capturer

import androidx.appcompat.app.AppCompatActivity
import com.privator.android_common.LifecycleEvents
import com.privator.android_common.LifecyleBinder
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.CapturerException
import com.privator.core_av.capturer.CapturerObservable
import com.privator.core_av.capturer.CapturerObserver
import com.privator.core_av.capturer.CapturerState
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.audio.dispose
import com.privator.core_av.capturer.audio.init
import com.privator.core_av.capturer.audio.start
import com.privator.core_av.capturer.audio.stop
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.VideoControllerObserver
import com.privator.core_av.capturer.video.dispose
import com.privator.core_av.capturer.video.init
import com.privator.core_av.capturer.video.observers
import com.privator.core_av.capturer.video.start
import com.privator.core_av.capturer.video.stop
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.util.UUID

/**
 * Backs the proxy made by CapturerProxy by acting as its InvocationHandler. It also watches the
 * video controller for state changes.
 */
@Suppress("UNCHECKED_CAST")
internal class CapturerImpl<V : VideoController<*, *>, A : AudioController>(
    context: AppCompatActivity,
    override val stream: Stream,
    override val video: V?,
    override val audio: A?,
    observer: CapturerObserver<V, A>?
) : Capturer<V, A>, VideoControllerObserver, InvocationHandler {

    /** global identifier */
    override val id = UUID.randomUUID().toString()

    /** local capturer state. At creation time it is [CapturerState.DESTROYED]*/
    override var state: CapturerState = CapturerState.DESTROYED

    // MARK: observers
    @Transient
    val observable: CapturerObservable<V, A> = CapturerObservable()

    // MARK: logger
    private val core = PrivatorCoreAV.instance!! as PrivatorCoreAV

    // MARK: stores a weak reference of the context passed by the user
    private var contextRef: WeakReference<AppCompatActivity>? = WeakReference(context)

    // MARK: object status used in controllers pause / resume
    private var videoWasEnabled: Boolean = video?.videoEnabled ?: false
    /**
     * These flags are overwritten on every successful pause and restored on resume.
     */
    private var audioWasEnabled: Boolean = audio?.audioEnabled ?: false

    init {
        // Registering here, before start can be called, ensures this observer receives
        // onCapturerStarted.
        observer?.apply(this::addCapturerObserver)
    }

    /**
     * Invokes an error on the delegate.
     */
    private fun reportError(error: CapturerException) {
        // Order: dispose emits onCapturerDestroyed, then the error is sent, then observers are
        // cleared. If the capturer is already DESTROYED, dispose returns early and no error is
        // reported.
        dispose { observable.onCapturerError(this, error).run { removeAllObservers() } }
    }

    /**
     * Cleanup and set destroyed state.
     */
    private fun dispose(onDisposed: () -> Unit) {
        // This makes dispose idempotent. The initial state is DESTROYED, so disposing before start
        // does nothing.
        if (state == CapturerState.DESTROYED)
            return

        // The state is set before teardown so a nested destroy(), from the controller or the
        // lifecycle, returns early. The video observer is removed before stopping so stop() cannot
        // trigger onStateChanged.
        state = CapturerState.DESTROYED
        core.logger?.info(16, message = "Capturer disposing")
        // stop video, dispose the video controller and its resources
        video?.observers?.remove(this)
        video?.stop()
        video?.dispose()
        // stop audio, dispose the audio controller and its resources
        audio?.stop()
        audio?.dispose()
        stream.mediaStream = null
        contextRef?.clear()
        setContextRef(null)
        // Observers are told about destruction before onDisposed runs, so removeAllObservers in
        // onDisposed cannot suppress this event.
        observable.onCapturerDestroyed(this)
        onDisposed()
    }

    /**
     * Adds a listener that will receive capturer events
     * It is recommended to add an observer before [start] method has been called, to ensure
     * that consequently the [CapturerObserver.onCapturerStarted] will be triggered, it is useful to attach
     * local stream to the view hierarchy, if it does not represent screen sharing
     * @param observer an capturer observer
     */
    override fun addCapturerObserver(observer: CapturerObserver<V, A>): Capturer<V, A> {
        observable.addObserver(observer)
        return this
    }

    /**
     * Default
     * [androidx.lifecycle.Lifecycle] binder for this camera capturer
     * Will be used to bind to the passed context and destroy the camera capturer on activity destroy, so that the user will not have to manage old camera capturer references
     */
    fun setContextRef(newContextRef: WeakReference<AppCompatActivity>?) {
        // CREATE required observers for the passed context, this means that when the passed context will be destroyed also the capturer will ends
        newContextRef?.also {
            // Binding needs a live activity. If the referent has been collected, nothing is bound,
            // but contextRef is still replaced. Destroying the activity destroys this capturer.
            it.get()?.apply {
                LifecyleBinder.bind(this, object : LifecycleEvents {
                    override fun create() {}
                    override fun destroy() = this@CapturerImpl.destroy()
                    override fun pause() {}
                    override fun resume() {}
                    override fun start() {}
                    override fun stop() {}
                })
            }
        }

        contextRef = newContextRef
    }

    /**
     * Destroys the capturer and its underlying video and audio controllers.
     */
    override fun destroy() = dispose { removeAllObservers() }

    // Forwards every proxied call to this instance and returns its result
    override fun invoke(proxy: Any?, method: Method?, args: Array<Any?>?): Any? {
        // Proxy passes null args for no-argument methods, and spreading a null array would throw.
        return if (args == null || args.isEmpty()) {
            method?.invoke(this@CapturerImpl)
        } else {
            method?.invoke(this@CapturerImpl, *args)
        }
    }

    /**
     * Notify a state change for the [VideoController].
     * @param state the new state of the video controller
     */
    override fun onStateChanged(
        state: VideoController.State
    ) {
        video?.run {
            when (state) {
                // DISPOSED tears down the whole capturer. STOPPED pauses video only and
                // keeps audio running. FAILED disposes, then reports the error.
                VideoController.State.DISPOSED -> destroy()
                VideoController.State.STOPPED -> pause(PauseAudioDisabler)
                VideoController.State.FAILED -> reportError(CapturerException(" Capturer failed."))
                else -> {
                }
            }
        }
    }

    /**
     * Pause the capturer.
     * A pause operation is possible only if the [CapturerState] is [CapturerState#RUNNING]
     * You can pass a delegate to set the controller you want to pause
     * @param configure a delegate in which you can set which controller you want to pause
     * @return options used to pause
     */
    override fun pause(configure: ((Capturer.PauseOptions) -> Unit)?): Capturer.PauseOptions =
        Capturer.PauseOptions().apply {
            // When not RUNNING, configure is never invoked and the options return unchanged.
            if (state != CapturerState.RUNNING)
                return this

            configure?.invoke(this)

            // When both flags are false, the state stays RUNNING and no event fires.
            if (!pauseAudio && !pauseVideo) {
                core.logger?.warn(16, message = "The capturer will not be paused. Please pause at least one of the controllers.")
                return this
            }

            // Both flags are captured before stopping, even for a controller that is not paused,
            // so resume can restore them.
            videoWasEnabled = video?.videoEnabled ?: false
            audioWasEnabled = audio?.audioEnabled ?: false

            if (pauseVideo) {
                video?.stop()
            }

            if (pauseAudio) {
                audio?.stop()
            }

            state = CapturerState.PAUSED

            observable.onCapturerPaused(this@CapturerImpl)
        }

    /**
     * Remove all listeners that are receiving capturer events
     */
    override fun removeAllObservers() = observable.removeAllObservers()

    /**
     * Removes a listener that will receive capturer events
     * @param observer a capturer observer
     */
    override fun removeCapturerObserver(observer: CapturerObserver<V, A>): Capturer<V, A> {
        observable.removeObserver(observer)
        return this
    }

    /**
     * Resume the capturer. An resume operation is possible only if the [CapturerState] is [CapturerState#PAUSED]
     * You can pass a delegate to set the controller you want to resume.
     * @param configure a delegate in which you can set which controller you want to resume
     * @return options used to resume
     */
    override fun resume(configure: ((Capturer.ResumeOptions) -> Unit)?): Capturer.ResumeOptions =
        Capturer.ResumeOptions().apply {
            if (state != CapturerState.PAUSED)
                return this

            configure?.invoke(this)

            if (!resumeAudio && !resumeVideo) {
                core.logger?.warn(16, message = "The capturer will not be resumed. Please resume at least one of the controllers.")
                return this
            }

            if (resumeVideo) {
                // The enabled flag is restored before start, so the controller restarts as it was
                // before the pause.
                video?.videoEnabled = videoWasEnabled
                video?.start()
            }

            if (resumeAudio) {
                audio?.audioEnabled = audioWasEnabled
                audio?.start()
            }

            state = CapturerState.RUNNING
            observable.onCapturerResumed(this@CapturerImpl)
        }

    /**
     * Starts the video and audio controllers
     */
    override fun start() {
        // start is accepted only from DESTROYED, which is also the state after destroy(). Calling
        // start after destroy() therefore runs init on the controllers again.
        if (state != CapturerState.DESTROYED) return

        core.logger?.info(16, message = "Starting capturer")

        // The observer is attached before init and start so state changes raised while starting
        // are seen.
        video?.observers?.add(this)
        video?.init()
        video?.start()

        audio?.init()
        audio?.start()

        core.logger?.info(16, message = "Capturer started")

        // RUNNING is set only after both controllers have started, and the event fires after it.
        state = CapturerState.RUNNING
        observable.onCapturerStarted(this, stream)
    }

    /**
     * Used for DISCONNECTED. It only clears pauseAudio and leaves pauseVideo at its default.
     */
    private object PauseAudioDisabler : (Capturer.PauseOptions) -> Unit {
        override fun invoke(options: Capturer.PauseOptions) {
            options.pauseAudio = false
        }
    }
}

package com.privator.core_av.capturer.video

import app.capture.video.StreamVideoController
import com.privator.android_common.FieldProperty
import com.privator.core_av.Stream
import com.privator.core_av.capturer.video.VideoController.State.DISPOSED
import com.privator.core_av.capturer.video.VideoController.State.FAILED
import com.privator.core_av.capturer.video.VideoController.State.INITIALIZED
import com.privator.core_av.capturer.video.VideoController.State.INITIALIZING
import com.privator.core_av.capturer.video.VideoController.State.STARTED
import com.privator.core_av.capturer.video.VideoController.State.STOPPED
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider
import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.observer.BaseObserverCollection
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.util.HashMap
import java.util.concurrent.Executors

/**
 * Video controller
 *
 * @param P
 * @param D
 */
interface VideoController<P : FrameProvider, D : FrameDispatcher> {

    /**
     * State
     *
     */
    enum class State {
        DISPOSED,
        FAILED,
        INITIALIZING,
        INITIALIZED,
        STARTED,
        STOPPED
    }

    /**
     * Frame dispatcher
     *
     */
    val frameDispatcher: D?

    /**
     * Frame provider
     *
     */
    val frameProvider: P

    var videoEnabled: Boolean

    /**
     * Gets current [VideoController]'s lifecycle [State]
     */
    val state: State
        get() = mState

    /**
     * On initialize
     *
     */
    fun onInit()

    /**
     * On start
     *
     */
    fun onStart()

    /**
     * On stop
     *
     */
    fun onStop()

    /**
     * On dispose
     *
     */
    fun onDispose()

    /**
     * On failure
     *
     */
    fun onFailure()

    companion object {

        // Values are weak references, so this cache never keeps a controller alive by itself.
        private val videoControllers = HashMap<String, WeakReference<VideoController<*, *>>>()

        /**
         * Get video controller
         *
         * @param frameProvider
         * @param frameDispatcher
         * @param stream
         * @return the cached VideoController if started, otherwise a new VideoController
         */
        fun get(frameProvider: FrameProvider, frameDispatcher: FrameDispatcher?, stream: Stream): VideoController<*, *> {
            // Provider class simple name plus stream hash. For example, class Foo on a stream
            // hashing to 42 gives Foo42, so same-class providers on one stream share a slot.
            val id = frameProvider.javaClass.simpleName + stream.hashCode()
            // A cached controller is reused only while STARTED, and then the passed provider and
            // dispatcher are ignored. Any other state, or a collected reference, builds a new
            // controller.
            val videoController = videoControllers[id]?.get().takeIf { it?.state == STARTED }
                    ?: StreamVideoController(frameProvider, frameDispatcher, stream)
            // Removing first and then putting replaces the entry stored for this id.
            videoControllers.remove(id)
            videoControllers[id] = WeakReference(videoController)
            return videoController
        }
    }
}

private var VideoController<*, *>.mState: VideoController.State by FieldProperty { DISPOSED }

/**
 * Observer calls go through a dynamic proxy backed by BaseObserverCollection, with a main-looper
 * handler and a single-thread executor for each collection.
 */
var VideoController<*, *>.observers: VideoControllerObserverCollection by FieldProperty {
    val handler = WeakHandler(Looper.getMainLooper())
    val service = Executors.newSingleThreadExecutor()
    // proxy dispatching every collection call to the registered observers
    if (service != null)
        Proxy.newProxyInstance(
                VideoControllerObserverCollection::class.java.classLoader,
                arrayOf<Class<*>>(VideoControllerObserverCollection::class.java),
                BaseObserverCollection<VideoControllerObserverCollection>(handler, service)) as VideoControllerObserverCollection
    else
        Proxy.newProxyInstance(
                VideoControllerObserverCollection::class.java.classLoader,
                arrayOf<Class<*>>(VideoControllerObserverCollection::class.java),
                BaseObserverCollection<VideoControllerObserverCollection>(handler)) as VideoControllerObserverCollection
}

/**
 * Initialize the [VideoController]. Can be called only if the state is [VideoController.State.DISPOSED],
 * otherwise [init] will have no effect.
 */
fun VideoController<*, *>.init() {
    // Runs only from DISPOSED, so a FAILED controller must be disposed before it can be
    // initialized again.
    if (mState != DISPOSED) return
    mState = INITIALIZING
    observers.onStateChanged(mState)
    // Observers see INITIALIZING before onInit(). If onInit() throws, the state stays
    // INITIALIZING.
    onInit()
    mState = INITIALIZED
    observers.onStateChanged(mState)
}

/**
 * Start capturing frames. If already started, will have no effect
 */
fun VideoController<*, *>.start() {
    if (mState != STOPPED && mState != INITIALIZED) return
    mState = STARTED
    onStart()
    observers.onStateChanged(mState)
}

/**
 * Stop capturing frames. Call [start] to restart the capture from this point
 */
fun VideoController<*, *>.stop() {
    if (mState != STARTED) return
    mState = STOPPED
    onStop()
    observers.onStateChanged(mState)
}

/**
 * Dispose the [VideoController], all observers will be removed.
 */
fun VideoController<*, *>.dispose() {
    if (mState == DISPOSED) return
    mState = DISPOSED
    onDispose()
    observers.onStateChanged(mState)
    // Cleared after the last notification so observers still receive DISPOSED, and they must
    // register again after a new init().
    observers.clear()
}

/**
 * Fail
 *
 */
fun VideoController<*, *>.fail() {
    if (mState == FAILED) return
    mState = FAILED
    onFailure()
    observers.onStateChanged(mState)
    observers.clear()
}

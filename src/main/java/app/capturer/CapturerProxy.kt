package app.capturer

import androidx.appcompat.app.AppCompatActivity
import com.privator.core_av.Stream
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.CapturerException
import com.privator.core_av.capturer.CapturerObserver
import com.privator.core_av.capturer.CapturerState
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import java.lang.reflect.Proxy
import kotlin.reflect.KClass

/**
 * Wraps a CapturerImpl behind a java.lang.reflect.Proxy and passes the capturer events it raises
 * on to observer.
 */
class CapturerProxy<T : Any>(
    clazz: KClass<T>,
    context: AppCompatActivity,
    stream: Stream,
    video: VideoController<*, *>?,
    audio: AudioController?,
    private val observer: CapturerObserver<VideoController<*, *>, AudioController>?
) : Capturer<VideoController<*, *>, AudioController>, CapturerObserver<VideoController<*, *>, AudioController> {

    /**
     * Every call on proxy goes to the CapturerImpl handler. clazz must be an interface, because
     * Proxy only accepts interfaces, and it must extend Capturer or the cast fails. The handler's
     * observer is this, so its events come back through the callbacks below. The properties that
     * follow are read from proxy once, at construction, except state, which is read on each access.
     */
    internal val proxy: Capturer<VideoController<*, *>, AudioController> =
        Proxy.newProxyInstance(
            clazz.java.classLoader,
            arrayOf(clazz.java),
            CapturerImpl<VideoController<*, *>, AudioController>(
                context = context,
                stream = stream,
                video = video,
                audio = audio,
                observer = this
            )
        ) as Capturer<VideoController<*, *>, AudioController>

    /**
     * Defines capturer objects that will be associated with the call to apply your custom configuration settings
     */
    override val video: VideoController<*, *>? = proxy.video

    /**
     * Defines capturer objects that will be associated with the call to apply your custom configuration settings
     */
    override val audio: AudioController? = proxy.audio

    /**
     * The unique Id of the capturer
     */
    override val id: String = proxy.id

    /**
     * Capturer state
     */
    override val state: CapturerState get() = proxy.state

    /**
     * The stream associated with this capturer
     */
    override val stream: Stream = proxy.stream

    /**
     * Adds a listener that will receive capturer events
     * @param observer a capturer observer
     */
    override fun addCapturerObserver(observer: CapturerObserver<VideoController<*, *>, AudioController>) =
        proxy.addCapturerObserver(observer)

    /**
     * Destroys the capturer and its underlying video and audio controllers.
     */
    override fun destroy(): Unit = proxy.destroy()

    /**
     * Fire when the capturer video view component has been destroyed
     */
    override fun onCapturerDestroyed(capturer: Capturer<VideoController<*, *>, AudioController>) {
        // This and the callbacks below pass proxy to observer instead of the received capturer, so
        // observers never see the CapturerImpl instance directly.
        observer?.onCapturerDestroyed(proxy)
    }

    /**
     * Fire if the capturer video view component fails
     */
    override fun onCapturerError(
        capturer: Capturer<VideoController<*, *>, AudioController>,
        error: CapturerException
    ) {
        observer?.onCapturerError(proxy, error)
    }

    /**
     * Fire when the capturer video view component has been paused
     */
    override fun onCapturerPaused(capturer: Capturer<VideoController<*, *>, AudioController>) {
        observer?.onCapturerPaused(proxy)
    }

    /**
     * Fire when the capturer video view component has been resumed
     */
    override fun onCapturerResumed(capturer: Capturer<VideoController<*, *>, AudioController>) {
        observer?.onCapturerResumed(proxy)
    }

    /**
     * Fire when the capturer video view component has been started and streaming.
     * This is the event you should use to attach a video view to your view hierarchy
     */
    override fun onCapturerStarted(
        capturer: Capturer<VideoController<*, *>, AudioController>,
        stream: Stream
    ) {
        observer?.onCapturerStarted(proxy, stream)
    }

    /**
     * Pause the capturer.
     * A pause operation is possible only if the [CapturerState] is [CapturerState#RUNNING]
     * You can pass a delegate to set the controller you want to pause
     * @param configure a delegate in which you can set which controller you want to pause.
     * @return options used to pause
     */
    override fun pause(configure: ((Capturer.PauseOptions) -> Unit)?): Capturer.PauseOptions =
        proxy.pause(configure)

    /**
     * Remove all listeners that are receiving capturer events
     */
    override fun removeAllObservers(): Unit = proxy.removeAllObservers()

    /**
     * Removes a listener that will receive capturer events
     * @param observer a capturer observer
     */
    override fun removeCapturerObserver(observer: CapturerObserver<VideoController<*, *>, AudioController>) =
        proxy.removeCapturerObserver(observer)

    /**
     * Resume the capturer. An resume operation is possible only if the [CapturerState] is [CapturerState#PAUSED]
     * You can pass a delegate to set the controller you want to resume.
     * @param configure a delegate in which you can set which controller you want to resume.
     * @return options used to resume
     */
    override fun resume(configure: ((Capturer.ResumeOptions) -> Unit)?): Capturer.ResumeOptions =
        proxy.resume(configure)

    /**
     * Starts the video and audio controllers
     */
    override fun start(): Unit = proxy.start()
}

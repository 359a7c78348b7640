/*
 * Fans each capturer event out to every registered observer, and is itself an observer, so it can
 * be handed wherever one is expected. Each event hands its notification loop to executeOnMain with
 * coreAV.executor instead of calling observers directly, and the loop visits the observers in the
 * registry's iteration order.
 */
package com.privator.core_av.capturer

import app.observers.ObserverRegistry
import app.util.executeOnMain
import com.privator.core_av.Stream
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController

class CapturerObservable<V : VideoController<*, *>, A : AudioController> : ObserverRegistry<CapturerObserver<V, A>>(), CapturerObserver<V, A> {

    override fun onCapturerPaused(capturer: Capturer<V, A>) {
        executeOnMain(coreAV.executor) {
            for (o in observers) o.onCapturerPaused(capturer)
        }
    }

    override fun onCapturerError(capturer: Capturer<V, A>, error: CapturerException) {
        executeOnMain(coreAV.executor) {
            for (o in observers) o.onCapturerError(capturer, error)
        }
    }

    override fun onCapturerDestroyed(capturer: Capturer<V, A>) {
        executeOnMain(coreAV.executor) {
            for (o in observers) o.onCapturerDestroyed(capturer)
        }
    }

    override fun onCapturerResumed(capturer: Capturer<V, A>) {
        executeOnMain(coreAV.executor) {
            for (o in observers) o.onCapturerResumed(capturer)
        }
    }

    /**
     * The stream is forwarded as given; this is the only event that carries one.
     */
    override fun onCapturerStarted(capturer: Capturer<V, A>, stream: Stream) {
        executeOnMain(coreAV.executor) {
            for (o in observers) o.onCapturerStarted(capturer, stream)
        }
    }
}

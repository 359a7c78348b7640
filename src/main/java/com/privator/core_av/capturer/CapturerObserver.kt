/*
 * Declares the lifecycle callbacks a capturer's listeners receive: start with its stream, pause,
 * resume, error with a CapturerException, and destruction, each naming the capturer.
 */
package com.privator.core_av.capturer

import com.privator.core_av.Stream
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController

interface CapturerObserver<V : VideoController<*, *>, A : AudioController> {

    fun onCapturerPaused(capturer: Capturer<V, A>)

    fun onCapturerError(capturer: Capturer<V, A>, error: CapturerException)

    fun onCapturerDestroyed(capturer: Capturer<V, A>)

    fun onCapturerResumed(capturer: Capturer<V, A>)

    fun onCapturerStarted(capturer: Capturer<V, A>, stream: Stream)
}

package com.privator.core_av.capturer

import com.privator.core_av.Stream
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController

/**
 * Provides a common interface to manage custom video/audio capturer.
 * It takes care of video and audio streams collaborating each other.
 */
interface Capturer<V : VideoController<*,*>, A : AudioController> {
  /**
   * The stream
   */
  val stream: Stream
  /**
   * The audio source
   */
  val audio: A?

  /**
   * The video source
   */
  val video: V?

  /**
   * The id of the video capturer
   */
  val id: String

  /**
   * The video capturer state
   */
  val state: CapturerState

  /**
   * Checks whether the capturer is running or it is in pause state
   *
   * @return True if the capturer is running, false otherwise
   */
  fun isRunning(): Boolean = state == CapturerState.RUNNING

  /**
   * Start the stream capturing
   */
  fun start()

  /**
   * Stops the current streams.
   *
   * @param options the pause options to pause only Video or audio of the stream. By default both audio and vide are paused.
   */
  fun pause(options: ((PauseOptions) -> Unit)? = null): PauseOptions

  /**
   * Resumes the current stream. The capturer state must be [CapturerState.PAUSED]
   *
   * @param options the resume options to resume only Video or audio of the stream. By default both audio and vide are resumed.
   */
  fun resume(options: ((ResumeOptions) -> Unit)? = null): ResumeOptions

  /**
   * Removes the provided [CapturerObserver]
   *
   * @param observer a previously added [CapturerObserver]
   */
  fun removeCapturerObserver(observer: CapturerObserver<V, A>): Capturer<V, A>

  /**
   * Adds an observer upon the capturer
   *
   * @param observer a instance of a [CapturerObserver] to be notified upon capturer actions
   */
  fun addCapturerObserver(observer: CapturerObserver<V, A>): Capturer<V, A>

  /**
   * Removes all observers upon the capturer
   */
  fun removeAllObservers()

  /**
   * Destroy the capturer
   */
  fun destroy()

  /**
   * The pause options
   */
  data class PauseOptions(var pauseVideo: Boolean = true, var pauseAudio: Boolean = true)

  /**
   * The resume options
   */
  data class ResumeOptions(var resumeVideo: Boolean = true, var resumeAudio: Boolean = true)
}

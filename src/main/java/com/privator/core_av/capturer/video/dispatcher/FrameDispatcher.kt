/*
 * Contract for a component that takes YuvFrame objects through dispatch, exposes a Handler and a
 * SurfaceTexture, carries a FrameQuality, and reports its lifecycle as a State.
 */
package com.privator.core_av.capturer.video.dispatcher

import android.graphics.SurfaceTexture
import android.os.Handler
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.YuvFrame
import com.privator.core_av.capturer.video.provider.FrameQuality

interface FrameDispatcher {

  val handler: Handler

  val surfaceTexture: SurfaceTexture

  var frameQuality: FrameQuality

  val state: State

  fun init()

  fun start()

  fun stop()

  fun dispose()

  fun dispatch(frame: YuvFrame)

  fun captureFrame(onCaptureFrameListener: CaptureFrameListener)

  /**
   * These are the lifecycle values reported through state.
   */
  enum class State {
    UNINITIALIZED, INITIALIZED, STARTED, STOPPED, DISPOSED
  }

}

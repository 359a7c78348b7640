/*
 * A frame source's lifecycle, kept as a state machine in extension properties. The internal init,
 * start, stop, dispose and fail functions each check the current state, set the new state, and
 * then call the matching hook. The default onStop, onDispose and onFailure hooks recheck that
 * state, so they notify observers only when reached through those transitions. Observers live in a
 * proxied collection that is cleared after dispose and after failure.
 */
package com.privator.core_av.capturer.video.provider

import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.FieldProperty
import com.privator.android_common.observer.BaseObserverCollection
import app.capture.frame.FrameProviderObservers
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider.State.*
import java.lang.reflect.Proxy
import java.util.concurrent.Executors

interface FrameProvider {

  var frameQuality: FrameQuality

  val state: State
    get() = mState

  fun addObserver(observer: FrameProviderObserver) {
    observers.add(observer)
  }

  fun removeObserver(observer: FrameProviderObserver) {
    observers.remove(observer)
  }

  fun onInit(frameDispatcher: FrameDispatcher) {}

  /**
   * Unlike the other hooks, this one notifies observers without checking state; the start
   * extension calls it only after setting STARTED.
   */
  fun onStart(width: Int, height: Int, fps: Int) {
    observers.onStart(this)
  }

  fun onDispose() {
    if (state != State.DISPOSED) return
    observers.onDispose(this)
  }

  fun onFailure(exception: Exception) {
    if (state != State.FAILED) return
    observers.onFailure(this, exception)
  }

  fun onStop() {
    if (state != State.STOPPED) return
    observers.onStop(this)
  }

  fun captureFrame(onCaptureFrameListener: CaptureFrameListener)

  open class Exception(message: String) : RuntimeException(message)

  enum class State {
    DISPOSED, FAILED, INITIALIZING, INITIALIZED, STARTED, STOPPED
  }
}

/**
 * The state starts as DISPOSED, so start, stop and fail have no effect before init.
 */
private var FrameProvider.mState: FrameProvider.State by FieldProperty { DISPOSED }

internal var FrameProvider.observers: FrameProviderObservers by FieldProperty {
  val handler = WeakHandler(Looper.getMainLooper())
  val service = Executors.newSingleThreadExecutor()
  // Calls on the collection are forwarded through a dynamic proxy to the registered observers
  val proxy = if (service != null) {
    Proxy.newProxyInstance(
      FrameProviderObservers::class.java.classLoader,
      arrayOf(FrameProviderObservers::class.java),
      BaseObserverCollection<FrameProviderObserver>(handler, service)
    )
  } else {
    Proxy.newProxyInstance(
      FrameProviderObservers::class.java.classLoader,
      arrayOf(FrameProviderObservers::class.java),
      BaseObserverCollection<FrameProviderObserver>(handler)
    )
  }
  proxy as FrameProviderObservers
}

/**
 * Only a DISPOSED provider can initialize, so a FAILED one must be disposed first: FAILED, then
 * dispose to DISPOSED, then init to INITIALIZED.
 */
internal fun FrameProvider.init(frameDispatcher: FrameDispatcher) {
  if (state != DISPOSED) return
  mState = INITIALIZING
  onInit(frameDispatcher)
  mState = INITIALIZED
}

/**
 * This also allows a restart after stop. STARTED is set before onStart, and the hook receives the
 * frameQuality values, e.g. 640, 480 and 30 by default.
 */
internal fun FrameProvider.start() {
  if (state != STOPPED && state != INITIALIZED) return
  mState = STARTED
  onStart(frameQuality.width, frameQuality.height, frameQuality.fps)
}

internal fun FrameProvider.stop() {
  if (state != STARTED) return
  mState = STOPPED
  onStop()
}

/**
 * This works from any state other than DISPOSED, including FAILED. Observers are cleared only
 * after the onDispose call, so they still get that notification.
 */
internal fun FrameProvider.dispose() {
  if (state == DISPOSED) return
  mState = DISPOSED
  onDispose()
  observers.clear()
}

/**
 * After failure, start, stop and init are all ignored until dispose resets the state to DISPOSED.
 */
internal fun FrameProvider.fail(exception: FrameProvider.Exception) {
  if (state == FAILED) return
  mState = FAILED
  onFailure(exception)
  observers.clear()
}

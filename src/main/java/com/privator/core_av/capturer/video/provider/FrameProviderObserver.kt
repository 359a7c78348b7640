/*
 * These are the callbacks a FrameProvider's observers receive as it starts, stops, fails or is
 * disposed.
 */
package com.privator.core_av.capturer.video.provider

interface FrameProviderObserver {

  fun onStart(provider: FrameProvider)

  fun onDispose(provider: FrameProvider)

  fun onFailure(provider: FrameProvider, error: FrameProvider.Exception)

  fun onStop(provider: FrameProvider)
}

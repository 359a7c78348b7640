/*
 * Groups a collection of frame provider observers with the observer interface, so one object can
 * hold observers and take their callbacks.
 */
package app.capture.frame

import com.privator.android_common.observer.ObserverCollection
import com.privator.core_av.capturer.video.provider.FrameProviderObserver

interface FrameProviderObservers : ObserverCollection<FrameProviderObserver>, FrameProviderObserver

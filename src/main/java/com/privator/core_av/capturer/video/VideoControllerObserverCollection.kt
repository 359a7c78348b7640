package com.privator.core_av.capturer.video

import com.privator.android_common.observer.ObserverCollection

/**
 * A collection of video controller observers that can itself be registered as a single observer.
 */
interface VideoControllerObserverCollection : ObserverCollection<VideoControllerObserver>, VideoControllerObserver

package com.privator.core_av.subscriber

/**
 * Holds info about [VideoResolutionQuality] and [VideoFpsQuality]
 */
interface VideoQuality

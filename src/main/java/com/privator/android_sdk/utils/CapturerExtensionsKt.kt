package com.privator.android_sdk.utils

import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.video.provider.camera.CameraFrameProvider
import com.privator.core_av.capturer.video.provider.camera.CameraVideoFeeder

/**
 * Checks if the current selected camera feeder is the front camera.
 *
 * @receiver Capturer<*, *>?
 * @return Boolean
 */
fun Capturer<*, *>?.isFrontCameraSelected() = (this?.video?.frameProvider as? CameraFrameProvider)?.currentCameraFeeder is CameraVideoFeeder.FRONT_CAMERA

/**
 * The kind of [capturer], camera, screen or application: the interface its proxy stands for.
 */
fun getCapturerType(capturer: Capturer<*, *>?): Class<*>? = capturer?.javaClass?.interfaces?.firstOrNull()

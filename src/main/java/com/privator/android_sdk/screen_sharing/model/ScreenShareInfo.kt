package com.privator.android_sdk.screen_sharing.model

/**
 * Media size used to configure the screen sharing capture output.
 *
 * @param width requested screen capture width in pixels.
 * @param height requested screen capture height in pixels.
 */
data class ScreenShareInfo(val width: Int, val height: Int)

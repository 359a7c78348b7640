/*
 * Holds the requested capture width, height and frame rate. The defaults are 640 by 480 at 30 fps,
 * and the screen-share constants describe a portrait 720 by 1280 frame at 15 fps.
 */
package com.privator.core_av.capturer.video.provider

data class FrameQuality(val width: Int = DEFAULT_CAMERA_WIDTH, val height: Int = DEFAULT_CAMERA_HEIGHT, val fps: Int = DEFAULT_CAMERA_FPS) {
  companion object {
    /**
     * Default capture resolution
     */
    const val DEFAULT_CAMERA_WIDTH = 640
    const val DEFAULT_CAMERA_HEIGHT = 480
    const val DEFAULT_CAMERA_FPS = 30

    /**
     * Capture resolution
     */
    const val DEFAULT_SCREEN_SHARE_WIDTH = 720
    const val DEFAULT_SCREEN_SHARE_HEIGHT = 1280
    const val DEFAULT_SCREEN_SHARE_FPS = 15
  }
}

package com.privator.android_sdk.utils.renderer

import com.privator.android_sdk.utils.transform.TextureViewZoomController

/**
 * Sets the frame size and fills the view with it, whatever the zoom applied before.
 */
internal fun TextureViewZoomController.setFrameSizeForced(width: Int, height: Int) = setFrameSizeWithAutoFill(width, height, true)

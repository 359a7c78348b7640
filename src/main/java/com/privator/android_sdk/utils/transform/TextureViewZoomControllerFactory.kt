package com.privator.android_sdk.utils.transform

import android.view.TextureView

/**
 * Hands out the zoom controller of a texture view, the one [TextureViewCache] keeps for it.
 */
internal object TextureViewZoomControllerFactory {

    fun create(textureView: TextureView): TextureViewZoomController = TextureViewCache.getOrCreate(textureView)
}

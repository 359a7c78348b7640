package com.privator.android_sdk.call.streams

/**
 * Callbacks reporting the preview being shown or hidden.
 */
interface OnPreviewVisibilityListener {

    fun onPreviewShown()

    fun onPreviewHidden()
}

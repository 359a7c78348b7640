package com.privator.android_sdk.call.streams

/**
 * What the streams' layout tells the call screen as the local preview and the full screen preview come and go.
 */
interface PreviewStateListener {

    fun onStreamsRestored()

    fun onLocalPreviewRestored()

    fun onLocalPreviewRendered()

    fun onFullScreenPreviewShown()

    fun onFullScreenPreviewDismissed()

    fun onStreamClicked()
}

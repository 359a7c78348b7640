/*
 * Callback for when the preview has been dismissed.
 */
package com.privator.android_sdk.call.streams

interface OnPreviewDismissedListener {

    fun onPreviewDismissed()
}

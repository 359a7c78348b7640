/*
 * Callback fired when a swap is requested.
 */
package com.privator.android_sdk.call.streams

interface OnSwapRequestedListener {

    fun onSwapRequested()
}

/*
 * Callback fired on a single tap.
 */
package com.privator.android_sdk.call.streams

interface OnSingleTapListener {

    fun onSingleTap()
}

/*
 * Callback when a publisher is removed, passed with the leftAlone flag.
 */
package com.privator.android_sdk.call.streams

import com.privator.core_av.publisher.Publisher

interface OnPublisherRemovedListener {

    fun onPublisherRemoved(leftAlone: Boolean, publisher: Publisher)
}

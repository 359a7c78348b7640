/*
 * Holds client options made through Builder, where background event listening stays false unless
 * keepListeningForEventsInBackground(true) is called before build().
 */
package com.privator.android_sdk.client

class PrivatorSDKClientOptions private constructor(var keepListeningForIncomingCallsInBackground: Boolean) {

    class Builder {
        private var keepListeningForEventsInBackground: Boolean = false

        fun build() = PrivatorSDKClientOptions(keepListeningForEventsInBackground)
        fun keepListeningForEventsInBackground(enable : Boolean) = apply { this.keepListeningForEventsInBackground = enable }
    }
}

package com.privator.android_sdk.intent.call

import android.os.Bundle

/**
 * Add configuration options to the call
 */
interface BaseCallIntentOptions<C: CallCapabilities, O: BaseCallOptions<*>, T> {

    val _bundle: Bundle

    /**
     * Add capabilities to the call
     */
    fun withCapabilities(capabilities: C): T {
        // Copies every key of the capabilities bundle into this one; a key already present is
        // overwritten and none are removed.
        _bundle.putAll(capabilities._bundle)
        @Suppress("UNCHECKED_CAST")
        return this as T
    }

    /**
     * Add options to the call
     */
    fun withOptions(options: O): T {
        _bundle.putAll(options._bundle)
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}

/*
 * Outgoing-call intent options that merge capability and option bundles into the intent bundle,
 * returning this for chaining without the interface's unchecked cast.
 */
package com.privator.android_sdk.intent.call

import android.content.Context
import android.os.Bundle
import com.privator.android_sdk.intent.PrivatorBaseIntentOptions
import com.privator.android_sdk.intent.PrivatorIntent

/**
 * Contains the configuration options used by Intent
 *
 */
open class CallIntentOptions internal constructor(context: Context?, bundle: Bundle, privatorIntent: PrivatorIntent) : PrivatorBaseIntentOptions<CallIntentOptions>(context, bundle, privatorIntent), BaseCallIntentOptions<CallCapabilities, CallOptions, CallIntentOptions> {

    companion object {
        private const val TAG: String = "Privator CallIntentOptions"
    }

    /**
     * Add capabilities to the call
     */
    override fun withCapabilities(capabilities: CallCapabilities): CallIntentOptions {
        // putAll overwrites same-named keys, so the latest merge wins; capabilities built from
        // flags only write true entries, so a later merge never clears an earlier flag.
        _bundle.putAll(capabilities._bundle)
        return this
    }

    /**
     * Add options to the call
     */
    override fun withOptions(options: CallOptions): CallIntentOptions {
        _bundle.putAll(options._bundle)
        return this
    }
}

/*
 * Incoming-call intent options that merge capability and incoming-option bundles into the intent
 * bundle, returning this for chaining.
 */
package com.privator.android_sdk.intent.call

import android.content.Context
import android.os.Bundle
import com.privator.android_sdk.intent.PrivatorBaseIntentOptions
import com.privator.android_sdk.intent.PrivatorIntent

class IncomingCallIntentOptions internal constructor(
    context: Context?,
    bundle: Bundle,
    privatorIntent: PrivatorIntent
) : PrivatorBaseIntentOptions<IncomingCallIntentOptions>(context, bundle, privatorIntent),
    BaseCallIntentOptions<CallCapabilities, IncomingCallOptions, IncomingCallIntentOptions> {

    companion object {
        private const val TAG: String = "Privator IncomingCallIntentOptions"
    }

    /**
     * Add capabilities to the call
     */
    override fun withCapabilities(capabilities: CallCapabilities): IncomingCallIntentOptions {
        // Same-named keys are overwritten by putAll, so repeated merges keep the latest values.
        _bundle.putAll(capabilities._bundle)
        return this
    }

    /**
     * Add options to the call
     */
    override fun withOptions(options: IncomingCallOptions): IncomingCallIntentOptions {
        // Auto-answer set on the options reaches the intent only through this merge.
        _bundle.putAll(options._bundle)
        return this
    }
}

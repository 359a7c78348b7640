/*
 * Incoming-call options: the base camera and proximity settings plus an auto-answer flag stored
 * only in the bundle.
 */
package com.privator.android_sdk.intent.call

import android.os.Bundle
import java.io.Serializable

class IncomingCallOptions(
    bundle: Bundle?,
    backCameraAsDefault: Boolean = false,
    disableProximitySensor: Boolean = false
) : BaseCallOptions<IncomingCallOptions>(bundle, backCameraAsDefault, disableProximitySensor),
    Serializable {

    constructor() : this(false, false)

    constructor(backCameraAsDefault: Boolean, disableProximitySensor: Boolean) :
        this(null, backCameraAsDefault, disableProximitySensor)

    /**
     * Auto answer to the call
     */
    fun withAutoAnswer(): IncomingCallOptions {
        // No property tracks auto-answer, and the bundle is transient and not serialized, so
        // serialization loses this flag.
        _bundle.putBoolean("CALL_INCOMING_AUTOANSWER", true)
        return this
    }

}

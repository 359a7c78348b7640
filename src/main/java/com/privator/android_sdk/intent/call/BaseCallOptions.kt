package com.privator.android_sdk.intent.call

import android.os.Bundle
import java.io.Serializable

abstract class BaseCallOptions<T>(
    mBundle: Bundle?,
    var backCameraAsDefault: Boolean,
    var disableProximitySensor: Boolean
) : Serializable {

    @Transient // WARNING! This field isn't serializable, every serializable field must be declared outside of this class
    internal val _bundle: Bundle = mBundle ?: Bundle()

    /**
     * Must stay below _bundle, since initializers and init blocks run in declaration order. A
     * false flag writes no key, so a value already in the given bundle is kept.
     */
    init {
        if (backCameraAsDefault)
            withBackCameraAsDefault()
        if (disableProximitySensor)
            withProximitySensorDisabled()
    }
    
    /**
     * Set the back camera as default to join the call
     */
    fun withBackCameraAsDefault(): T {
        backCameraAsDefault = true
        _bundle.putBoolean("CALL_WITH_BACK_CAMERA_AS_DEFAULT", true)
        @Suppress("UNCHECKED_CAST")
        return this as T
    }

    /**
     * Disable proximity sensor on devices with front camera, to avoid the screen turning off when putting the phone close to the head
     */
    fun withProximitySensorDisabled(): T {
        disableProximitySensor = true
        _bundle.putBoolean("CALL_WITH_PROXIMITY_SENSOR_DISABLED", true)
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}

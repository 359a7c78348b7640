/*
 * Outgoing-call options that add a recording flag to the base camera and proximity settings, all
 * written into one bundle.
 */
package com.privator.android_sdk.intent.call

import android.os.Bundle
import java.io.Serializable

/**
 * Add options to the call
 */
open class CallOptions(
    bundle: Bundle?,
    var recordingEnabled: Boolean = false,
    backCameraAsDefault: Boolean = false,
    disableProximitySensor: Boolean = false
) : BaseCallOptions<CallOptions>(bundle, backCameraAsDefault, disableProximitySensor), Serializable {

  /**
   * Runs after the base class init, so the camera and proximity keys are already in the bundle
   * when the recording key is added.
   */
  init {
    if (recordingEnabled)
      withRecordingEnabled()
  }

  constructor() : this(null, false, false, false)

  constructor(recordingEnabled: Boolean, backCameraAsDefault: Boolean, disableProximitySensor: Boolean) :
      this(null, recordingEnabled, backCameraAsDefault, disableProximitySensor)

  /**
   * Enable cloud recording capability
   */
  fun withRecordingEnabled(): CallOptions {
    _bundle.putBoolean("CALL_RECORDING_CAPABILITY", true)
    recordingEnabled = true
    return this
  }
}

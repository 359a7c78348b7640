package com.privator.core_av.capturer.video.provider.camera

/**
 * The interface to implement to get the currently selected camera.
 */
public fun interface CameraFeederChangeListener {
    /**
     * Called with the currently selected camera feeder after a feeder change request.
     * @param feeder The currently selected camera feeder.
     * @param switched A boolean value to indicate if the feeder was switched.
     */
    public fun onFeederChanged(feeder: CameraVideoFeeder, switched: Boolean)
}

package com.privator.core_av.capturer.video.provider.camera

import com.privator.core_av.capturer.video.provider.FrameQuality

/**
 * The entry point for the camera feeder.
 * @param device The device name.
 * @param supportedFormats  The supported capture formats.
 */
public sealed class CameraVideoFeeder(public open val device: String, public open val supportedFormats: List<FrameQuality>) {

    /**
     * The front camera.
     * @param device The device name.
     * @param supportedFormats  The supported capture formats.
     */
    public data class FRONT_CAMERA(override val device: String, override val supportedFormats: List<FrameQuality>) : CameraVideoFeeder(device, supportedFormats)

    /**
     * The back camera.
     * @param device The device name.
     * @param supportedFormats  The supported capture formats.
     */
    public data class BACK_CAMERA(override val device: String, override val supportedFormats: List<FrameQuality>) : CameraVideoFeeder(device, supportedFormats)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CameraVideoFeeder) return false

        /**
         * Only device is compared; feeders with the same device but different supportedFormats
         * pass this check.
         */
        return device == other.device
    }

    override fun hashCode(): Int {
        // Built from device alone to stay consistent with the device-only comparison in equals.
        return device.hashCode()
    }
}

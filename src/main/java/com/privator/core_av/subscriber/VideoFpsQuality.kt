package com.privator.core_av.subscriber

import com.google.gson.annotations.SerializedName

/**
 * The video quality frame rate per second values.
 *
 * @property quality The frame rate.
 */
enum class VideoFpsQuality(val quality: Int = -1) : VideoQuality {
    /**
     * Auto quality
     */
    @SerializedName("-1")
    AUTO(-1),

    /**
     * Low frame rate
     */
    @SerializedName("0")
    LOW_FPS(0),

    /**
     * Medium frame rate
     */
    @SerializedName("1")
    MEDIUM_FPS(1),

    /**
     * High frame rate
     */
    @SerializedName("2")
    HIGH_FPS(2)
}

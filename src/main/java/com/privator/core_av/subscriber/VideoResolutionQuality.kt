package com.privator.core_av.subscriber

import com.google.gson.annotations.SerializedName

/**
 * The video quality resolution values.
 *
 * @property quality The resolution.
 */
enum class VideoResolutionQuality(val quality: Int = -1) : VideoQuality {
    /**
     * Auto quality
     */
    @SerializedName("-1")
    AUTO(-1),

    /**
     * Low resolution
     */
    @SerializedName("0")
    LOW(0),

    /**
     * High resolution
     */
    @SerializedName("1")
    HIGH(1)
}

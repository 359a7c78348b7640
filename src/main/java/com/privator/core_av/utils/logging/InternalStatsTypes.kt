package com.privator.core_av.utils.logging

/**
 * Enum containing the types of stats logged
 */
enum class InternalStatsTypes {
    /**
     * Keys of the stats map delivered through onStats.
     */
    ENCODER,
    SENDER,
    RECEIVER,
    CONNECTION,
    BANDWIDTH
}

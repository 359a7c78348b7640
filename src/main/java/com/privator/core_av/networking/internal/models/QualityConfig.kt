/*
 * Wraps one quality layer choice so it can be sent as a config.
 */
package com.privator.core_av.networking.internal.models

internal data class QualityConfig(
    var qualityLayer: QualityLayer
)

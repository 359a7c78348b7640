/*
 * Pairs a stream id with its StreamConfig flags, visible only inside this module.
 */
package com.privator.core_av.networking.internal.models

internal data class StreamUpdate(val streamId: String, val config: StreamConfig)

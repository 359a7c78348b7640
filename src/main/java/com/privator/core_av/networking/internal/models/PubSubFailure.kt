/*
 * Pairs a failed stream's id with its StreamType.
 */
package com.privator.core_av.networking.internal.models

internal data class PubSubFailure(var streamId: String, var type: StreamType)

/*
 * Request body that names the target of a stream to start.
 */
package com.privator.core_av.networking.internal.models

internal data class StartStreamRequest(val to: String,)

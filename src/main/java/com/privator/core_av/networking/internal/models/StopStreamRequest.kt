/*
 * Request body that names the id of a stream to stop.
 */
package com.privator.core_av.networking.internal.models

internal data class StopStreamRequest(val id: String)

/*
 * Carries active calls as dial call responses, defaulting to an empty list.
 */
package com.privator.communication_center.networking.models

internal data class ActiveCallsListResponse(val activeCalls: List<DialCallResponse> = emptyList())

/*
 * Mutable CallInfo implementation whose constructor fields all default to null.
 */
package com.privator.android_sdk.call.model

import java.util.UUID

internal data class CallInfoImpl(
    var remoteCallId: String? = null,
    override val direction: CallDirection? = null,
    override val type: CallType? = null,
    override var caller: String? = null,
    override var callees: List<String>? = null
) : CallInfo {

    /**
     * Declared in the body, so equals, hashCode and copy ignore it; each copy gets a fresh UUID.
     */
    override val callId = UUID.randomUUID().toString()

}

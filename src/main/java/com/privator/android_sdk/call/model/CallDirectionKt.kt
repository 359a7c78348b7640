/*
 * Converts communication-center call directions; anything other than INCOMING maps to OUTGOING.
 */
@file:JvmName("CallDirectionKt")

package com.privator.android_sdk.call.model

import com.privator.communication_center.call.Call

fun Call.Direction.toSDK() = when (this) {
    Call.Direction.INCOMING -> CallDirection.INCOMING
    else -> CallDirection.OUTGOING
}

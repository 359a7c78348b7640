package com.privator.android_sdk.call.networking.model

/**
 * Information regarding identity verification
 *
 * @param userId user unique id
 * @param verified is the user identity verified
 */
data class IdentityVerification(var userId: String, var verified: Boolean)

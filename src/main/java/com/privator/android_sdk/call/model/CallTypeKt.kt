/*
 * Maps a nullable communication-center call type to CallType case by case; null or any unmatched
 * value yields null.
 */
@file:JvmName("CallTypeKt")

package com.privator.android_sdk.call.model

import com.privator.communication_center.call.CallType as PrivatorCallType

fun PrivatorCallType?.toSDK() = when (this) {
    PrivatorCallType.AUDIO_VIDEO -> CallType.AUDIO_VIDEO
    PrivatorCallType.AUDIO_ONLY -> CallType.AUDIO_ONLY
    PrivatorCallType.AUDIO_UPGRADABLE -> CallType.AUDIO_UPGRADABLE
    else -> null
}

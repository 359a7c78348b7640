/*
 * Holds a stream's audio mute, video mute and screen flags.
 */
package com.privator.core_av.networking.internal.models

data class StreamConfig(val audioMuted: Boolean, val videoMuted: Boolean, val screen: Boolean)

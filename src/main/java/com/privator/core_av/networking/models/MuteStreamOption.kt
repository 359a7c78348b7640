/*
 * Mutable audio and video mute flags, both off by default.
 */
package com.privator.core_av.networking.models

data class MuteStreamOption(var audio: Boolean = false, var video: Boolean = false)

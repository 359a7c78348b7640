package com.privator.core_av.networking.models

import androidx.annotation.Keep

/**
 * muteStream is declared in the body, so equals, hashCode and copy ignore it.
 */
@Keep
data class PubSubOptions(
    var withAudio: Boolean = true,
    var withVideo: Boolean = true
) {

    /**
     * Use [MuteStreamOption] to set published stream mute options.
     * Default is `null`
     */
    var muteStream: MuteStreamOption? = null

}

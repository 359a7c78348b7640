/*
 * Models a published stream as read from JSON. Its id is resolved from streamId, to or a stored
 * value. Whether it has audio or video is worked out on each read from the raw JSON elements.
 */
package com.privator.core_av.networking.internal.models

import com.google.gson.JsonElement

data class PublishedStreamDescription(
    private var to: String? = null,
    private var streamId: String? = null,
    internal var data: JsonElement? = null,
    internal var audio: JsonElement? = null,
    internal var video: JsonElement? = null,
    var attributes: HashMap<String, Any>? = null
) {

    var state: String? = null
    var broadcast: Boolean = false
    var screen: Boolean = false
    var videoMuted: Boolean = false
    var audioMuted: Boolean = false

    // Prefers streamId, then to, then the stored id.
    var id: String? = null
        get() = (if (streamId.isNullOrBlank()) (if (to.isNullOrBlank()) field else to) else streamId)
        /**
         * Writing one value to all three fields keeps the getter's answer equal to what was set,
         * whichever field it prefers.
         */
        internal set(value) {
            streamId = value
            field = value
            to = value
        }

    /**
     * Gson skips transient fields by default, so this flag is never read from or written to JSON.
     */
    @Transient
    var hasAudio: Boolean = false
        get() {
            // This is true for a JSON boolean true or for any JSON object, so a null, a false or
            // an array gives false.
            return audio?.isJsonPrimitive == true && audio?.asBoolean == true || audio?.isJsonObject == true
        }
        private set

    @Transient
    var hasVideo: Boolean = false
        get() {
            return video?.isJsonPrimitive == true && video?.asBoolean == true || video?.isJsonObject == true
        }
        private set

}

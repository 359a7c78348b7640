package com.privator.android_sdk.intent.call

import android.os.Bundle
import java.io.Serializable

/**
 * Add capabilities to the call
 */
class CallCapabilities(var chat: Boolean,
                       var fileSharing: Boolean,
                       var screenSharing: Boolean,
                       var whiteboard: Boolean) : Serializable {

    /**
     * Map containing capabilities
     */
    @Transient
    var _bundle = Bundle()
        /**
         * Transient, so Java serialization writes only the four flags, not this bundle.
         */
        private set

    /**
     * Mirrors each true flag into the bundle; a false flag adds no key.
     */
    init {
        if (chat)
            withChat()
        if (fileSharing)
            withFileSharing()
        if (screenSharing)
            withScreenSharing()
        if (whiteboard)
            withWhiteboard()
    }

    constructor() : this(false, false, false, false)

    /**
     * Uses the given bundle as map of capabilities
     */
    constructor(bundle: Bundle) : this() {
        // Replaces the bundle filled by the primary constructor; the four flags stay false
        // whatever the given bundle holds.
        _bundle = bundle
    }

    /**
     * Add Chat functionality to in call experience
     */
    fun withChat(): CallCapabilities {
        chat = true
        _bundle.putBoolean("CALL_WITH_CHAT_CAPABILITY_KEY", true)
        return this
    }

    /**
     * Add file sharing functionality
     */
    fun withFileSharing(): CallCapabilities {
        fileSharing = true
        _bundle.putBoolean("CALL_WITH_FILE_SHARING_CAPABILITY_KEY", true)
        return this
    }

    /**
     * Add screen sharing functionality
     */
    fun withScreenSharing(): CallCapabilities {
        screenSharing = true
        _bundle.putBoolean("CALL_WITH_SCREEN_SHARING_CAPABILITY_KEY", true)
        return this
    }

    /**
     * Add whiteboard functionality
     */
    fun withWhiteboard(): CallCapabilities {
        whiteboard = true
        _bundle.putBoolean("CALL_WITH_WHITEBOARD_CAPABILITY_KEY", true)
        return this
    }

}

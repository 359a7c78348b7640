/*
 * Gathers the fixed, human-readable error messages the SDK reports for failed calls and chat
 * setup, as compile-time string constants.
 */
package com.privator.android_sdk.intent

/**
 * Error results
 *
 */
object PrivatorErrorResults {
    const val CALL_ERROR = "Call finished with unrecoverable error."
    const val CALL_ERROR_UNKNOWN = "Call finished with unknown error."
    const val CALL_ERROR_ALREADY_ACTIVE = "Call activity already displayed!"
    const val CALL_AUDIO_ERROR = "Call finished, the capturing audio has failed."
    const val CALL_CAMERA_ERROR = "Call finished, the capturing camera has failed."
    const val CALL_ERROR_NO_USER_TO_CALL = "No user to call found."
    /**
     * The module messages point to the PrivatorSDK options as the place where the call and chat
     * modules are set up.
     */
    const val CALL_MODULE_NOT_INITIALIZED = "The call module has not been initialized in the PrivatorSDK options."
    const val CALL_NETWORK_NOT_AVAILABLE = "Network not available, call cannot be created. Please check your connection before starting a call."
    const val CHAT_MODULE_NOT_INITIALIZED = "The chat module has not been initialized in the PrivatorSDK options."
    const val CHAT_NOT_AVAILABLE = "Error loading chat, not available."
    const val CHAT_MISSING_PARAMETERS = "Missing parameters to initialize chat."
}

/*
 * Attaches optional call capabilities to a chat intent's bundle, continuing the chain begun by
 * ChatIntentBuilder.with. Each method combines the given CallOptions and CallCapabilities bundles
 * into a fresh nested bundle, marks the call direction as outgoing, and stores it in _bundle under
 * a key naming the capability kind. The methods return the same instance for chaining; calling one
 * twice replaces its earlier nested bundle, while different kinds coexist under distinct keys.
 */
package com.privator.android_sdk.intent.chat

import android.content.Context
import android.os.Bundle
import com.privator.android_sdk.intent.PrivatorBaseIntentOptions
import com.privator.android_sdk.intent.PrivatorIntent
import com.privator.android_sdk.intent.call.CallCapabilities
import com.privator.android_sdk.intent.call.CallOptions
import com.privator.android_sdk.utils.mergeMissing
import com.privator.communication_center.call.Call

/**
 * ChatIntentOptions
 * Defines how a chat intent should be launched enable call capabilities.
 *
 * @param context application context use to start the activity
 */
class ChatIntentOptions internal constructor(context: Context?, bundle: Bundle, privatorIntent: PrivatorIntent) : PrivatorBaseIntentOptions<ChatIntentOptions>(context, bundle, privatorIntent) {
    /**
     * Audio-only capability; building a new callBundle on each call keeps the direction key out of
     * the caller's CallOptions and CallCapabilities bundles.
     */
    fun withAudioCallCapability(callCapabilities: CallCapabilities, callOptions: CallOptions): ChatIntentOptions {
        val callBundle = Bundle()
        callBundle.mergeMissing(callOptions._bundle)
        callBundle.mergeMissing(callCapabilities._bundle)
        // The direction is stored as the enum constant's name string, so a reader must compare by
        // name, not ordinal.
        callBundle.putString("CALL_DIRECTION_KEY", Call.Direction.OUTGOING.name)
        _bundle.putBundle("CHAT_WITH_AUDIO_CALL_CAPABILITY_KEY", callBundle)
        return this
    }

    /**
     * Same assembly as the audio method; only the outer key differs.
     */
    fun withAudioUpgradableCallCapability(callCapabilities: CallCapabilities, callOptions: CallOptions): ChatIntentOptions {
        val callBundle = Bundle()
        callBundle.mergeMissing(callOptions._bundle)
        callBundle.mergeMissing(callCapabilities._bundle)
        callBundle.putString("CALL_DIRECTION_KEY", Call.Direction.OUTGOING.name)
        _bundle.putBundle("CHAT_WITH_AUDIO_UPGRADABLE_CALL_CAPABILITY_KEY", callBundle)
        return this
    }

    /**
     * Same again under the audio-video key.
     */
    fun withAudioVideoCallCapability(callCapabilities: CallCapabilities, callOptions: CallOptions): ChatIntentOptions {
        val callBundle = Bundle()
        callBundle.mergeMissing(callOptions._bundle)
        callBundle.mergeMissing(callCapabilities._bundle)
        callBundle.putString("CALL_DIRECTION_KEY", Call.Direction.OUTGOING.name)
        _bundle.putBundle("CHAT_WITH_AUDIO_VIDEO_CALL_CAPABILITY_KEY", callBundle)
        return this
    }

    /**
     * ChatIntentOptions
     * Class variables and methods.
     */
    companion object {
        @Suppress("unused")
        private const val TAG = "Privator Chat Intent"
    }
}

/*
 * Defines an Intent subclass aimed at the SDK's call or chat activities, plus a Builder whose
 * entry points each seed a fresh Bundle with the call type or join URL. Each entry point pairs
 * that bundle with a new PrivatorIntent inside an options or builder object. Callers chain
 * settings on that object and finish with build, which copies the bundle onto the intent. Every
 * intent starts with the launcher-activity key set from the Context it was created with.
 */
package com.privator.android_sdk.intent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.PrivatorCallSingleInstanceActivity
import com.privator.android_sdk.chat.PrivatorChatActivity
import com.privator.android_sdk.intent.call.CallIntentBuilder
import com.privator.android_sdk.intent.call.CallIntentOptions
import com.privator.android_sdk.intent.chat.ChatIntentBuilder
import com.privator.android_sdk.utils.mergeMissing
import com.privator.communication_center.call.CallType

/**
 * The constructor is internal, so outside code gets instances only through Builder.
 */
class PrivatorIntent internal constructor(context: Context, cls: Class<*>) : Intent(context, cls) {

    init {
        putExtras(Bundle().apply {
            putString(PRIVATOR_LAUNCHER_ACTIVITY_KEY, if (context is Activity) context.javaClass.canonicalName else "")
        })
    }

    /**
     * When extras already exist and are not empty, the existing extras and then the new bundle are
     * merged into a blank Bundle via mergeMissing, and that result is put back. When there are
     * none, the bundle is added directly.
     */
    fun addExtras(bundle: Bundle) {
        if (extras != null && !extras!!.isEmpty) {
            Bundle().apply {
                mergeMissing(extras!!)
                mergeMissing(bundle)
                putExtras(this)
            }
        } else putExtras(bundle)
    }

    class Builder {

        companion object {
            private const val TAG = "PrivatorIntent Builder"
        }

        fun startFromJoinCallUrl(context: Context, joinUrl: String): CallIntentOptions {
            val bundle = Bundle()
            // An empty URL is only logged, and only if a logger is present. It is still stored, so
            // the options object is returned either way.
            if (joinUrl.isEmpty()) (PrivatorSDK.getInstance() as PrivatorSDK).logger?.error(TAG, "Privator Intent must be initialized with a not empty url!")
            bundle.putString(CALL_JOIN_URL_KEY, joinUrl)
            return CallIntentOptions(context, bundle, if (Build.VERSION.SDK_INT < 21) PrivatorIntent(context, PrivatorCallActivity::class.java) else PrivatorIntent(context, PrivatorCallSingleInstanceActivity::class.java))
        }

        //call builder

        fun startWithAudioCall(context: Context): CallIntentBuilder {
            val bundle = Bundle()
            // The three audio entry points differ only in the CallType string stored under
            // CALL_TYPE_KEY. Each picks the activity by API level, as the join-URL path does.
            bundle.putString(CALL_TYPE_KEY, CallType.AUDIO_ONLY.toString())
            return CallIntentBuilder(context, bundle, if (Build.VERSION.SDK_INT < 21) PrivatorIntent(context, PrivatorCallActivity::class.java) else PrivatorIntent(context, PrivatorCallSingleInstanceActivity::class.java))
        }

        fun startWithAudioUpgradableCall(context: Context): CallIntentBuilder {
            val bundle = Bundle()
            bundle.putString(CALL_TYPE_KEY, CallType.AUDIO_UPGRADABLE.toString())
            return CallIntentBuilder(context, bundle, if (Build.VERSION.SDK_INT < 21) PrivatorIntent(context, PrivatorCallActivity::class.java) else PrivatorIntent(context, PrivatorCallSingleInstanceActivity::class.java))
        }

        fun startWithAudioVideoCall(context: Context): CallIntentBuilder {
            val bundle = Bundle()
            bundle.putString(CALL_TYPE_KEY, CallType.AUDIO_VIDEO.toString())
            return CallIntentBuilder(context, bundle, if (Build.VERSION.SDK_INT < 21) PrivatorIntent(context, PrivatorCallActivity::class.java) else PrivatorIntent(context, PrivatorCallSingleInstanceActivity::class.java))
        }

        //chat builder
        fun startWithChat(context: Context): ChatIntentBuilder {
            val bundle = Bundle()
            // Chat starts with an empty bundle and always targets the chat activity, with no
            // API-level branch.
            return ChatIntentBuilder(context, bundle, PrivatorIntent(context, PrivatorChatActivity::class.java))
        }

    }
}

/*
 * Starts an outgoing call intent. Construction records the launching activity's name in the
 * bundle. with() then adds the target and initiator aliases and passes that same bundle to a
 * CallIntentOptions set up as an outgoing, new-task call.
 */
package com.privator.android_sdk.intent.call

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.client.PrivatorSDKClient
import com.privator.android_sdk.intent.PrivatorIntent

/**
 * Intent builder used to build the custom, not yet started, call from an [Activity] context
 *
 */
open class CallIntentBuilder internal constructor(private var context: Context?, private var bundle: Bundle = Bundle(), private var privatorIntent: PrivatorIntent) {

    companion object {
        private const val TAG: String = "Privator CallIntentBuilder"
    }

    init {
        // A null or non-Activity context stores an empty string; context is a mutable property, so
        // it cannot be smart-cast and needs the !!.
        val activityName = if (context is Activity) context!!.javaClass.canonicalName else ""
        bundle.putString("PRIVATOR_LAUNCHER_ACTIVITY_KEY", activityName)
    }

    /**
     * Configure call with aliases of remote users to call.
     */
    fun with(userAliases: ArrayList<String>): CallIntentOptions {

        // An empty list is only logged, not rejected, so the intent is still built with no
        // targets.
        if (userAliases.isEmpty())
            (PrivatorSDK.instance as PrivatorSDK).logger?.debug(TAG, "Privator Intent must be initialized with a not empty array of user aliases!")

        bundle.putStringArrayList("TARGET_USER_ALIASES_KEY", userAliases)
        bundle.putString("INITIATOR_USER_ALIAS_KEY", PrivatorSDKClient.getInstance().myAlias)
        // A null context throws here; the cast relies on _newTask returning a CallIntentOptions.
        return CallIntentOptions(context, bundle, privatorIntent)
            ._asOutgoingCall(context!!)
            ._newTask() as CallIntentOptions
    }
}

package com.privator.android_sdk.intent.chat

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.privator.android_sdk.client.PrivatorSDKClient
import com.privator.android_sdk.intent.PrivatorIntent

/**
 * ChatIntentBuilder.
 * Builds the options of a chat intent.
 *
 * @param context application context use to start the activity.
 */
class ChatIntentBuilder internal constructor(private val context: Context?, private val bundle: Bundle = Bundle(), private val privatorIntent: PrivatorIntent) {

    /**
     * Stores the launching Activity's canonical class name; a null or non-Activity context stores
     * an empty string instead.
     */
    init {
        val launcherActivity =
            if (context is Activity) context::class.java.canonicalName
            else ""

        bundle.putString("PRIVATOR_LAUNCHER_ACTIVITY_KEY", launcherActivity)
    }

    /**
     * @param userAlias Privator user alias
     * @return [ChatIntentOptions]
     */
    fun with(userAlias: String?): ChatIntentOptions {
        // A null alias gives a null list, so the target key is still written, holding null.
        val userList = userAlias?.let { arrayListOf(it) }
        bundle.putStringArrayList("TARGET_USER_ALIASES_KEY", userList)
        // The initiator is always the local client's own alias.
        bundle.putString("INITIATOR_USER_ALIAS_KEY", PrivatorSDKClient.getInstance().myAlias)

        return ChatIntentOptions(context, bundle, privatorIntent)
    }

    /**
     * Class variables and methods.
     */
    companion object {
        @Suppress("unused")
        private const val TAG = "Privator ChatIntentBuilder"
    }
}

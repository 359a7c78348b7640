/*
 * Holds a shared Bundle and a PrivatorIntent that subclasses fill through chained calls, each
 * returning the subclass as T, until build copies the bundle onto the intent and returns it. The
 * call-direction helpers hand the same bundle to a new call options object that has a fresh
 * intent, so bundle entries carry over while flags added earlier do not.
 */
package com.privator.android_sdk.intent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.PrivatorCallSingleInstanceActivity
import com.privator.android_sdk.intent.call.CallIntentOptions
import com.privator.android_sdk.intent.call.IncomingCallIntentOptions
import com.privator.android_sdk.utils.provider.UserDetails
import com.privator.communication_center.call.Call

abstract class PrivatorBaseIntentOptions<T>(private var context: Context?, val _bundle: Bundle = Bundle(), private var privatorIntent: PrivatorIntent) {

    init {
        // Records the launching Activity's canonical class name, or an empty string for any other
        // Context; build later writes this over the same key that PrivatorIntent sets itself.
        _bundle.putString(PRIVATOR_LAUNCHER_ACTIVITY_KEY, if (context is Activity) context?.javaClass?.canonicalName else "")
    }

    internal fun _asIncomingCall(context: Context): IncomingCallIntentOptions {
        _bundle.putString(CALL_DIRECTION_KEY, Call.Direction.INCOMING.name)
        // Below API 21 the plain call activity is targeted; otherwise the single-instance one is.
        return IncomingCallIntentOptions(context, _bundle, if (Build.VERSION.SDK_INT < 21) PrivatorIntent(context, PrivatorCallActivity::class.java) else PrivatorIntent(context, PrivatorCallSingleInstanceActivity::class.java))
    }

    internal fun _asOutgoingCall(context: Context): CallIntentOptions {
        _bundle.putString(CALL_DIRECTION_KEY, Call.Direction.OUTGOING.name)
        return CallIntentOptions(context, _bundle, if (Build.VERSION.SDK_INT < 21) PrivatorIntent(context, PrivatorCallActivity::class.java) else PrivatorIntent(context, PrivatorCallSingleInstanceActivity::class.java))
    }


    /**
     * The cast holds only when the subclass passes itself as T.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun _newTask(clearTop: Boolean? = null): T {
        if (Build.VERSION.SDK_INT < 21) {
            privatorIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        }
        privatorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Only a value of true adds CLEAR_TOP.
        if (clearTop == true) privatorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return this as T
    }

    internal fun _withUserDetails(userDetails: Iterable<UserDetails>?): T {
        // A null argument leaves the bundle unchanged, and the method still returns this.
        if (userDetails != null) {
            _bundle.putParcelableArray(USERS_DETAILS, userDetails.map { it }.toTypedArray())
        }
        return this as T
    }

    fun build(): PrivatorIntent {

        privatorIntent.putExtras(_bundle)
        // Drops the context reference. Calling build again puts the bundle onto the same intent
        // once more.
        context = null
        return privatorIntent
    }

}

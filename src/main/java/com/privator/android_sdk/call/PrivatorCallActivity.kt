package com.privator.android_sdk.call

import android.os.Bundle
import com.privator.android_sdk.activities.BaseActivity
import com.privator.android_sdk.intent.call.CallDisplayMode
import com.privator.android_sdk.utils.provider.UserDetails

/**
 * The call screen. For now only what the SDK's other parts reach: the current instance, the display mode and the
 * screen sharing stop; the screen itself (streams, controls, picture in picture) is built on it.
 */
open class PrivatorCallActivity : BaseActivity() {

    /** Whether the call is shown in picture in picture. */
    var isPipActive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onUsersChanged(users: Iterable<UserDetails>) = Unit

    /** Shows the call as [callDisplayMode] asks. */
    open fun onDisplayModeChanged(callDisplayMode: CallDisplayMode) = Unit

    /** Stops sharing the screen in the call. */
    open fun stopScreenSharing() = Unit

    companion object {
        /** The call screen shown, if any. */
        @get:JvmName("instance")
        var instance: PrivatorCallActivity? = null
            private set

        @JvmStatic
        fun getInstance(): PrivatorCallActivity? = instance
    }
}

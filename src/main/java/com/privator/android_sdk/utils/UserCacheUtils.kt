package com.privator.android_sdk.utils

import android.content.Context
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.utils.provider.CachedUserDetailsProvider

/**
 * Clears what the SDK keeps about users between sessions
 */
internal object UserCacheUtils {

    /** Forgets the user details cached by the SDK's details provider. */
    fun clearCache(context: Context) {
        ((PrivatorSDK.instance as? PrivatorSDK)?.userDetailsProvider as? CachedUserDetailsProvider)?.invalidate()
    }
}

package com.privator.android_sdk.utils.provider

import com.privator.android_sdk.FormatContext

/**
 * Lets callers decide how a user is named in the UI, depending on where the name appears.
 */
interface UserDetailsFormatter {
    /**
     * Format the [UserDetails] in order to generate a [String] to show in the UI.
     * @param userDetails the [UserDetails] of the user to show in the UI.
     * @param context the [FormatContext] where the [UserDetails] will be displayed
     * @return the formatted [String]
     */
    fun format(userDetails: UserDetails, context: FormatContext): String
}

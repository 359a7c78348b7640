/*
 * Formats user details into one comma-separated string, using the default formatter when none is
 * given.
 */
package com.privator.android_sdk.utils

import com.privator.android_sdk.FormatContext
import com.privator.android_sdk.utils.provider.UserDetails
import com.privator.android_sdk.utils.provider.UserDetailsFormatter
import com.privator.android_sdk.utils.provider.UserDetailsFormatterImpl

internal fun Iterable<UserDetails?>.joinUserDetails(userDisplayFormatter: UserDetailsFormatter?, context: FormatContext): String {

    val formatter = userDisplayFormatter ?: UserDetailsFormatterImpl()

    var count = 0
    val list = mutableListOf<String>()
    forEach {
        if (it == null) count++
        else list.add(formatter.format(it, context))
    }

    // All nulls collapse into a single trailing "..." wherever they occur, e.g. [A, null, B, null]
    // gives A and B formatted, then "...".
    if (count > 0) list.add("...")

   return list.joinToString()
}

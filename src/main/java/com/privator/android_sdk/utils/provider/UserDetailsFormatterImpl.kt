/*
 * Builds a display name from UserDetails. It prefers first and last name, then the nickname, then
 * the custom attribute's text, then the alias, and it does not read the FormatContext.
 */
package com.privator.android_sdk.utils.provider

import com.privator.android_sdk.FormatContext

internal class UserDetailsFormatterImpl : UserDetailsFormatter {

    override fun format(userDetails: UserDetails, context: FormatContext): String {
        val firstName = userDetails.firstName ?: ""
        val lastName = userDetails.lastName ?: ""
        val nickName = userDetails.nickName ?: ""
        val fallbackNickName = userDetails.nickName ?: ""
        val customAttribute = userDetails.customAttribute

        // With only firstName "Ann" set, the result is "Ann " with a trailing space.
        return if (firstName.isNotEmpty() || lastName.isNotEmpty()) "$firstName $lastName"
        else if (nickName.isNotEmpty()) nickName
        else if (fallbackNickName.isNotEmpty()) fallbackNickName
        else customAttribute?.toString() ?: userDetails.userAlias
    }
}

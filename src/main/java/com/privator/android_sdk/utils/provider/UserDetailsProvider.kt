package com.privator.android_sdk.utils.provider

/**
 * Results are delivered through the listener instead of returned, so an implementation can answer
 * asynchronously.
 */
interface UserDetailsProvider {
    /**
     * Returns the [UserDetails] information given a list of [userAliases].
     * @param userAliases the list of user aliases
     * @param onUserDetailsListener the listener to invoke when user details are ready
     */
    fun onUserDetailsRequested(userAliases: List<String>, onUserDetailsListener: OnUserDetailsListener)
}

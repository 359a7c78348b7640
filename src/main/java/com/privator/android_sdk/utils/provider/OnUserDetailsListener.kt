/*
 * Callback through which a UserDetailsProvider hands back the details it resolved.
 */
package com.privator.android_sdk.utils.provider

interface OnUserDetailsListener {
    fun provide(users: Iterable<UserDetails>)
}

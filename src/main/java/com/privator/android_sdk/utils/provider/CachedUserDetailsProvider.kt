/*
 * Memoizes another UserDetailsProvider by alias: it asks that provider only for aliases not yet
 * cached, and gives the caller's listener the cached details first and the fetched ones after.
 * invalidate empties the cache.
 */
package com.privator.android_sdk.utils.provider

internal class CachedUserDetailsProvider(private val userDetailsProvider: UserDetailsProvider) : UserDetailsProvider {

    var cachedUserDetails: HashMap<String, UserDetails> = hashMapOf()
    private var lock = Any()

    fun invalidate() {
        synchronized(lock) {
            cachedUserDetails.clear()
        }
    }

    override fun onUserDetailsRequested(userAliases: List<String>, onUserDetailsListener: OnUserDetailsListener) {
        synchronized(lock) {
            val missingAliases = mutableListOf<String>()
            val allUserDetails = mutableListOf<UserDetails>()
            userAliases.forEach {
                if (cachedUserDetails.containsKey(it))
                    allUserDetails.add(cachedUserDetails[it]!!)
                else
                    missingAliases.add(it)
            }
            // Example: for [a, b] with only a cached, the wrapped provider gets [b] and the
            // listener gets a's details, then b's.
            if (missingAliases.isEmpty())
                onUserDetailsListener.provide(allUserDetails)
            else
                userDetailsProvider.onUserDetailsRequested(missingAliases, object : OnUserDetailsListener {
                    override fun provide(users: Iterable<UserDetails>) {
                        users.forEach {
                            // Locks again because the callback may run after the outer block has
                            // returned; monitors are reentrant, so a callback made synchronously
                            // does not deadlock.
                            synchronized(lock) { cachedUserDetails[it.userAlias] = it }
                            allUserDetails.add(it)
                        }
                        onUserDetailsListener.provide(allUserDetails)
                    }
                })
        }
    }
}

package com.privator.android_sdk.utils.provider

import com.privator.android_sdk.PrivatorSDK
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object UserContactManager {

    const val TAG = "UserContactManager"

    private var listener: OnUserDetailsListener? = null

    private val sdk: PrivatorSDK by lazy { PrivatorSDK.getInstance() as PrivatorSDK }

    /**
     * Continuations waiting for a provider answer, keyed by job key; an entry leaves when answered
     * or cancelled.
     */
    private val pendingJobs: MutableMap<String, CancellableContinuation<*>> = mutableMapOf()

    /**
     * Fetch a list of user details providing the identifiers
     *
     * @param key the id of the job. This is used to call the cancel method [UserContactManager.cancelFetch] in order to cancel an existing job.
     * @param users the user ids.
     * @param timeout time to wait for user details to be fetched
     */
    suspend fun fetchUsersDetails(key: String, users: List<String>, timeout: Long): Iterable<UserDetails> {
        // Without a provider, each id maps straight to a UserDetails holding only that id.
        if (sdk.userDetailsProvider == null) {
            return users.map { UserDetails(it) }
        }

        // Null means the timeout passed first, and the same id-only fallback is then returned.
        val result = withTimeoutOrNull(timeout) {
            requestDetails(key) { sdk.userDetailsProvider?.onUserDetailsRequested(users, it) }
        }

        // cannot acquire the call details in time
        if (result == null) {
            sdk.logger?.error(TAG, "fetchUsersDetails failed: the fetch task did not complete in $timeout millis.")
            return users.map { UserDetails(it) }
        }

        return result
    }

    /**
     * Cancel jobs by id
     * @param key the id used to create the job
     */
    fun cancelFetch(key: String) {
        listener = null
        pendingJobs[key]?.cancel()
        pendingJobs.remove(key)
    }

    /**
     * Cancel all fetching jobs.
     */
    fun cancelAll() {
        listener = null
        // A copy, as a cancelled fetch removes its own entry.
        for (value in pendingJobs.values.toList()) {
            value.cancel()
        }
        pendingJobs.clear()
    }

    /**
     * Makes a request to fetch users details.
     *
     * @param key key to register the task
     * @param block the function executing code
     */
    internal suspend fun requestDetails(key: String, block: (OnUserDetailsListener) -> Unit): Iterable<UserDetails> = suspendCancellableCoroutine {

        // A key already pending registers nothing and calls no provider, so this call only ends by
        // timeout or cancellation.
        if (!pendingJobs.containsKey(key)) {

            pendingJobs[key] = it
            val continuation = it
            it.invokeOnCancellation { if (pendingJobs[key] === continuation) pendingJobs.remove(key) }

            listener = object : OnUserDetailsListener {
                override fun provide(users: Iterable<UserDetails>) {
                    // Late or repeated answers are dropped, so the continuation resumes at most
                    // once.
                    if (it.isCancelled) return
                    if (!pendingJobs.containsKey(key)) return
                    pendingJobs.remove(key)
                    it.resume(users)
                }
            }

            listener?.let(block)
        }
    }
}

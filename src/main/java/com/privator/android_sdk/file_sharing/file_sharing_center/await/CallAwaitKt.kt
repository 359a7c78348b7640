/*
 * Bridges an OkHttp Call into a suspending coroutine that resumes with the response body parsed by
 * Gson. Each await variant enqueues a callback that resumes the continuation, then registers a
 * handler so that cancelling the coroutine cancels the HTTP call. Network errors resume with the
 * IOException, and any parse failure resumes with null.
 */
package com.privator.android_sdk.file_sharing.file_sharing_center.await

import com.google.gson.Gson
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Response
import java.io.IOException

/**
 * Suspends until either response or error. Gracefully handles scope cancellation.
 *
 * @return the response body parsed as [clazz], or null if it could not be parsed
 * @throws IOException
 */
suspend inline fun <reified T : Any> Call.await(gson: Gson, clazz: Class<T>): T? = suspendCancellableCoroutine { cont: CancellableContinuation<T?> ->
    enqueue(AwaitResponseCallback(cont, this, gson, clazz))
    // Registered after enqueue, so cancelling the coroutine at any point while the request is in
    // flight also cancels the underlying call.
    cont.invokeOnCancellation(CallCancelListener(this, gson, clazz))
}

private suspend inline fun <reified T : Any> Call.awaitCall(gson: Gson, clazz: Class<T>): T? = suspendCancellableCoroutine { cont: CancellableContinuation<T?> ->
    enqueue(AwaitCallback(cont, this, gson, clazz))
    cont.invokeOnCancellation(CallCancelHandler(this, gson, clazz))
}

@PublishedApi
internal class AwaitCallback<T : Any>(private val continuation: CancellableContinuation<T?>, private val call: Call, private val gson: Gson, private val clazz: Class<T>) : okhttp3.Callback {

    override fun onFailure(call: Call, e: IOException) {
        // A call cancelled by the handler reports here, and the already-cancelled continuation is
        // not resumed again.
        if (continuation.isCancelled) return
        continuation.resumeWith(Result.failure(e))
    }

    override fun onResponse(call: Call, response: Response) {
        // The HTTP status is not checked, so an error body is parsed too; a missing body makes the
        // !! throw inside runCatching, which yields null.
        runCatching { gson.fromJson(response.body()!!.string(), clazz) }.onFailure { continuation.resumeWith(Result.success(null)) }.onSuccess { continuation.resumeWith(Result.success(it)) }
    }
}

@PublishedApi
internal class CallCancelHandler<T : Any>(private val call: Call, private val gson: Gson, private val clazz: Class<T>) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        try {
            // Exceptions are swallowed so the cancellation handler itself never throws.
            call.cancel()
        } catch (ex: Throwable) {
            //Ignore error
        }
    }
}

@PublishedApi
internal class AwaitResponseCallback<T>(private val continuation: CancellableContinuation<T?>, private val call: Call, private val gson: Gson, private val clazz: Class<T>) : okhttp3.Callback {

    override fun onFailure(call: Call, e: IOException) {
        if (continuation.isCancelled) return
        continuation.resumeWith(Result.failure(e))
    }

    override fun onResponse(call: Call, response: Response) {
        runCatching { gson.fromJson(response.body()!!.string(), clazz) }.onFailure { continuation.resumeWith(Result.success(null)) }.onSuccess { continuation.resumeWith(Result.success(it)) }
    }
}

@PublishedApi
internal class CallCancelListener<T>(private val call: Call, private val gson: Gson, private val clazz: Class<T>) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        try {
            call.cancel()
        } catch (ex: Throwable) {
            //Ignore error
        }
    }
}

package app.util

import com.privator.core_av.PrivatorCoreAV
import java.util.concurrent.ThreadPoolExecutor

/**
 * Hops through the executor, then posts to the main thread, so code never runs synchronously on
 * the caller.
 */
fun ThreadPoolExecutor.executeOnMain(code: () -> Unit) {
    val coreAV = PrivatorCoreAV.getInstance()!! as PrivatorCoreAV
    return execute { coreAV.mainThread.post { code() } }
}

/**
 * The same hop, for callers that name the executor as the first argument.
 */
@JvmName("executeOnMainOf")
fun executeOnMain(executor: ThreadPoolExecutor, code: () -> Unit) = executor.executeOnMain(code)

/*
 * Samples upstream at a fixed period, running onEach on each sampled value before forwarding it to
 * source.
 */
package app.torrivik.flow

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.sample

@ExperimentalCoroutinesApi
suspend fun <T> sampleWithTimeout(
    source: FlowCollector<T>,
    upstream: Flow<T>,
    timeout: Long?,
    onEach: (T) -> Unit
) {
    // a missing or non-positive timeout falls back to 1 ms
    val sample = timeout?.takeIf { it > 0 } ?: 1L
    // With timeout 500 and values at 100, 300 and 700 ms, the 300 value goes out at 500 and the
    // 700 value at 1000.
    upstream.sample(sample)
        .collect(
            object : FlowCollector<T> {
                override suspend fun emit(value: T) {
                    onEach(value)
                    source.emit(value)
                }
            }
        )
}

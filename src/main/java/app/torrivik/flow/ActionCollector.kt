/*
 * Wraps a callback as a FlowCollector that hands each emitted value to it.
 */
package app.torrivik.flow

import kotlinx.coroutines.flow.FlowCollector

class ActionCollector<T>(
    private val action: (T) -> Unit
) : FlowCollector<T> {

    @Suppress("EXPERIMENTAL_API_USAGE")
    override suspend fun emit(value: T) {
        action(value)
    }
}

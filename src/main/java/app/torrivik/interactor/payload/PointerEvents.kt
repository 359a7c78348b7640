/*
 * Turns a call's custom event into a PointerEvent with coordinates given as percentages of the
 * video size. It also drains a channel as a flow in two sampling stages. sampleWithTimeout feeds
 * each item to onEach, and a second sample at the idle interval passes values on to action.
 */
package app.torrivik.interactor.payload

import app.torrivik.flow.ActionCollector
import app.torrivik.flow.sampleWithTimeout
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.live_pointer.TorriVik
import com.privator.communication_center.live_pointer.model.PointerEvent
import com.privator.communication_center.live_pointer.model.PointerPosition
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.sample

internal fun CustomEvent.toPointerEvent(
    call: Call
): PointerEvent? {
    val gson = TorriVik.gson
    // Only the first element of data is parsed as JSON. The cast fails if data is not an array,
    // and indexing fails if it is empty.
    val commCenterPointerEvent = gson.fromJson(
        (data as Array<Any>)[0].toString(), CommunicationCenterPointerEvent::class.java
    )
    // An event from someone not (or no longer) in the call, or without a stream, points at nothing.
    val user = call.participants.getParticipant(commCenterPointerEvent.userAlias) ?: return null
    val streamId = commCenterPointerEvent.streamId ?: return null
    // Position as a percentage of the video size
    val positionX = (commCenterPointerEvent.relativeX * 100.0f / commCenterPointerEvent.videoWidth).coerceIn(0.0f, 100.0f)
    val positionY = (commCenterPointerEvent.relativeY * 100.0f / commCenterPointerEvent.videoHeight).coerceIn(0.0f, 100.0f)
    return PointerEvent(
        call,
        user,
        streamId,
        PointerPosition(positionX, positionY)
    )
}

internal suspend fun <T : Any> ReceiveChannel<T>.collectSampled(
    onEach: (T) -> Unit,
    action: (T) -> Unit,
    sampleIntervalMs: Long?,
    idleTimeoutMs: Long?
) {
    // consumeAsFlow allows only one collection, and the channel is cancelled when that collection
    // ends.
    consumeAsFlow().collectSampled(onEach, action, sampleIntervalMs, idleTimeoutMs)
}

private suspend fun <T : Any> Flow<T>.collectSampled(
    onEach: (T) -> Unit,
    action: (T) -> Unit,
    sampleIntervalMs: Long?,
    idleTimeoutMs: Long?
) {
    // Wraps sampleWithTimeout in a cold flow so that it emits through this flow's collector and
    // reads the source flow.
    val optionalSampledFlow = flow {
        sampleWithTimeout(
            this,
            this@collectSampled,
            sampleIntervalMs,
            onEach
        )
    }
    // Non-positive or missing timeouts fall back to 1 ms
    val sampledIdleFlow = optionalSampledFlow.sample(idleTimeoutMs?.takeIf { it > 0L } ?: 1L)
    // Suspends until the source completes or the coroutine is cancelled, with each sampled value
    // passed to action.
    sampledIdleFlow.collect(ActionCollector(action))
}

/*
 * Routes each pointer event of one call to a per-user pipeline and reports it to a
 * PointerEventListener. The observer keys events by the requester's user alias. The first event
 * from an alias creates an unbounded channel, plus a coroutine on the default dispatcher that
 * drains it through collectSampled. Forwarded events and idle signals hop to the main thread,
 * where the user's last forwarded event decides which idle reports go out.
 */
package app.torrivik.interactor

import app.torrivik.flow.PointerObserver
import app.torrivik.interactor.payload.collectSampled
import com.privator.communication_center.call.Call
import com.privator.communication_center.live_pointer.PointerEventListener
import com.privator.communication_center.live_pointer.model.PointerEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class CallAwarePointerInteractor(
    private val call: Call,
    private val pointerEventListener: PointerEventListener,
    private var sampleIntervalMs: Long?,
    private var idleTimeoutMs: Long?
) {

    /**
     * Listener callbacks and each read or write of lastEventReceived after its creation run here,
     * on the main thread.
     */
    private val mainScope = MainScope()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val listeners = mutableMapOf<String, Channel<PointerEvent>>()

    val eventObserver = object : PointerObserver(call) {
        override fun onPointerEvent(event: PointerEvent) {
            // An event whose requester has no user alias throws NullPointerException here.
            val userAlias = event.requester.user.userAlias!!
            var registeredJob = listeners.getOrElse(userAlias) {
                // One channel per user, sampled and watched for idleness
                val pointerEvents = Channel<PointerEvent>(Channel.UNLIMITED)
                var lastEventReceived: PointerEvent? = null
                scope.launch {
                    pointerEvents.collectSampled(
                        onEach = {
                            mainScope.launch {
                                // Switching stream ends the pointer on the previous one
                                if (lastEventReceived != null && lastEventReceived!!.streamId != it.streamId) {
                                    pointerEventListener.onPointerIdle(call, lastEventReceived!!)
                                }
                                lastEventReceived = it
                                pointerEventListener.onPointerEvent(call, it)
                            }
                        },
                        action = {
                            mainScope.launch {
                                // Idle is reported only if no newer event has been forwarded
                                // since; e.g. events e1 then e2, followed by an idle signal for
                                // e1, produce no idle call.
                                if (lastEventReceived == it) {
                                    pointerEventListener.onPointerIdle(call, it)
                                }
                            }
                        },
                        sampleIntervalMs = sampleIntervalMs,
                        idleTimeoutMs = idleTimeoutMs
                    )
                }
                pointerEvents
            }
            listeners[userAlias] = registeredJob
            registeredJob.trySend(event)
        }
    }
}

/*
 * Listens on a call for "stream:cursor:move" custom events, converts each to a PointerEvent on the
 * main dispatcher, and passes only non-null results to the subclass's onPointerEvent.
 */
package app.torrivik.flow

import app.torrivik.interactor.payload.toPointerEvent
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.OnCustomEventObserver
import com.privator.communication_center.live_pointer.model.PointerEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob

abstract class PointerObserver(var call: Call) : OnCustomEventObserver {

    /**
     * SupervisorJob keeps one failed conversion from cancelling later launches in this scope.
     */
    private val scope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main) }
    override val eventNames: List<String> = listOf("stream:cursor:move")

    init {
        // Registration happens in the base constructor, before any subclass initializer has run.
        call.addCustomEventObserver(this)
    }

    override fun onEventReceived(event: CustomEvent) {
        scope.launch { event.toPointerEvent(call)?.let { onPointerEvent(it) } }
    }

    abstract fun onPointerEvent(pointerEvent: PointerEvent)
}

package com.privator.communication_center.live_pointer

import com.privator.communication_center.call.Call
import com.privator.communication_center.live_pointer.model.PointerEvent

/**
 * Interface to be implemented to be able to respond to the laser pointer position changes
 */
interface PointerEventListener {

    /**
     * Called when the laser pointer position changes
     *
     * @param call the call the pointer event occurs
     * @param pointerEvent the new laser pointer position
     */
    fun onPointerEvent(call: Call, pointerEvent: PointerEvent)

    /**
     * Called when the laser pointer does not change position for the idle timeout
     *
     * @param call the call the pointer event occurs
     * @param lastPointerEvent the last detected laser pointer event
     */
    fun onPointerIdle(call: Call, lastPointerEvent: PointerEvent)
}

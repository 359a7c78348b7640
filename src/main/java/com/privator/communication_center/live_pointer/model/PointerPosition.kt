package com.privator.communication_center.live_pointer.model

/**
 * The position of the Laser Pointer
 *
 * @param horizontalPercent the horizontal position in percent
 * @param verticalPercent the vertical position in percent
 */
data class PointerPosition(val horizontalPercent: Float, val verticalPercent: Float)

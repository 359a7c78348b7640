package com.privator.communication_center.call

/**
 * [OnCallCreationObserver]
 */
interface OnCallCreationObserver {

    /**
     * Callback called on call success
     * @param call [Call]
     */
    fun onCallCreationSuccess(call: Call)

    /**
     * Callback called on call error
     * @param reason [CallCreationException]
     */
    fun onCallCreationError(reason: CallCreationException)
}

package com.privator.android_sdk.module

import com.privator.android_sdk.PrivatorComponent

/**
 * Privator Module contract
 *
 */
interface PrivatorModule : PrivatorComponent {

    /**
     * Requests a module reconnection
     */
    fun reconnect()

    /**
     * Module current status
     */
    val status: PrivatorModuleStatus

    /**
     * Get reconnection attempts
     *
     * @return number of reconnection attempts
     */
    val reconnectionAttempts: Int
}

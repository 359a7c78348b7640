package com.privator.android_sdk.module

import android.content.Context
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.exceptions.RecoverableComponent

/**
 * Base Privator Module implementation
 *
 */
abstract class BasePrivatorModule internal constructor(val context: Context, val userAlias: String, protected val privatorModuleObserver: PrivatorModuleObserver) : PrivatorModule, RecoverableComponent {

    protected val privatorSdk: PrivatorSDK = PrivatorSDK.getInstance() as PrivatorSDK

    /**
     * Current module status
     */
    override var status: PrivatorModuleStatus = PrivatorModuleStatus.DISCONNECTED


    /**
     * Starts module to make it ready for use
     */
    abstract fun startListening()

    /**
     * Stops module
     */
    abstract fun stopListening()

    /**
     * Call when need to pause the current module operations
     */
    abstract fun stop()

    /**
     * Resumes module that is paused
     */
    abstract fun resume()

    /**
     * Destroys the module
     */
    abstract fun destroy()

    /**
     * Returns true if module is ready, false otherwise
     *
     * @return true is ready, false otherwise
     */
    abstract val isReady: Boolean

    /**
     * Call to fail module
     *
     * @param error error
     */
    abstract fun fail(error: Throwable)

    protected fun failed(reason: Throwable) {
        statusChanged(PrivatorModuleStatus.FAILED)
        privatorModuleObserver.onModuleFailed(this, reason)
    }

    protected fun moduleReady() {
        statusChanged(PrivatorModuleStatus.READY)
        privatorModuleObserver.onModuleReady(this)
    }

    protected fun paused() {
        statusChanged(PrivatorModuleStatus.PAUSED)
        privatorModuleObserver.onModulePaused(this)
    }

    protected fun statusChanged(moduleStatus: PrivatorModuleStatus) {
        if (status != moduleStatus && status != PrivatorModuleStatus.FAILED) {
            status = moduleStatus
            privatorModuleObserver.onModuleStatusChanged(this, moduleStatus)
        }
    }

    /**
     * Get component can initialize
     *
     * @return true if it can, false otherwise
     */
    abstract val canInit: Boolean
}

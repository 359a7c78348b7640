package com.privator.android_sdk.module

/**
 * Privator Module observer
 */
interface PrivatorModuleObserver {
    /**
     * Called when module status change.
     *
     * @param module module changed status
     */
    fun onModuleStatusChanged(module: PrivatorModule, moduleStatus: PrivatorModuleStatus)

    /**
     * Called when module is ready.
     *
     * @param module ready module
     */
    fun onModuleReady(module: PrivatorModule)

    /**
     * Called when module has a failure.
     *
     * @param module failed module
     */
    fun onModuleFailed(module: PrivatorModule, throwable: Throwable)

    /**
     * Called when module pauses the operations.
     *
     * @param module paused module
     */
    fun onModulePaused(module: PrivatorModule)
}

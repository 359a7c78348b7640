package com.privator.android_sdk.exceptions

import android.app.Application
import android.content.Intent
import com.dravivik.firecrasher.FireCrasher

abstract class BaseExceptionHandler(internal val application: Application) {

    internal enum class ExceptionHandlerState {
        RUNNING,
        STOPPED
    }

    companion object {
        const val ACTION_UNHANDLED_EXCEPTION = "com.privator.android_sdk.PRIVATOR_UNHANDLED_EXCEPTION"
        const val EXTRA_THROWABLE_PAYLOAD = "throwable_payload"
    }

    internal var state: ExceptionHandlerState = ExceptionHandlerState.STOPPED

    private var fallbackExceptionHandler: Thread.UncaughtExceptionHandler? = null

    private val components = mutableListOf<RecoverableComponent>()

    /**
     * Starts the crash handling system
     *
     * @param fallbackExceptionHandler the fallback uncaught exception handler
     */
    internal fun start(fallbackExceptionHandler: Thread.UncaughtExceptionHandler? = null) {
        state = ExceptionHandlerState.RUNNING
        this.fallbackExceptionHandler = fallbackExceptionHandler
        installCrashHandler()
    }

    /**
     * Stops the crash handling system
     */
    internal fun stop() {
        state = ExceptionHandlerState.STOPPED
        // Reinstalls the fallback as the process default handler, then forgets it; with no
        // fallback the default handler is left unchanged.
        fallbackExceptionHandler?.let { Thread.setDefaultUncaughtExceptionHandler(it) }
        fallbackExceptionHandler = null
    }

    /**
     * Unregister an activity for recovery
     *
     * @param component the component to unregister
     */
    internal fun unregisterComponent(component: RecoverableComponent) = components.remove(component)

    /**
     * Register an activity for recovery
     *
     * @param component the component to register
     */
    internal fun registerComponent(component: RecoverableComponent) {
        // Duplicates are ignored, so each component is asked at most once per throwable.
        if (!components.contains(component)) components.add(component)
    }

    /**
     * Install the crash handler that will perform the exception handling
     */
    internal abstract fun installCrashHandler()

    /**
     * Perform the specified [failureRecoverStrategy]
     */
    abstract fun performRecoverStrategy(failureRecoverStrategy: RecoveryStrategy)

    /**
     * Handle an uncaught exception
     *
     * @param thread the thread that has thrown the exception
     * @param throwable the throwable
     */
    protected fun handleUncaughtException(thread: Thread, throwable: Throwable) {
        if (state == ExceptionHandlerState.STOPPED) {
            fallbackExceptionHandler?.uncaughtException(thread, throwable)
            return
        }
        var failedComponent: RecoverableComponent? = null
        // Components are asked in registration order; the first claiming the throwable handles it
        // and the rest are skipped.
        for (component in components) {
            if (component.hasFailedWithThrowable(throwable)) {
                failedComponent = component
                var failureRecoveryStrategy = component.getFailureRecoveryStrategy(throwable)

                // The broadcast goes out before onPreRecovery and the recovery step run.
                broadcastException(throwable)

                // A RESTART_CURRENT_ACTIVITY choice becomes CLOSE_CURRENT_ACTIVITY once the FireCrasher
                // retry count is 3 or more.
                if (FireCrasher.retryCount >= 3 && failureRecoveryStrategy == RecoveryStrategy.RESTART_CURRENT_ACTIVITY)
                    failureRecoveryStrategy = RecoveryStrategy.CLOSE_CURRENT_ACTIVITY

                // If onPreRecovery throws, that throwable is broadcast too and the strategy still
                // runs.
                runCatching { component.onPreRecovery(failureRecoveryStrategy, throwable) }
                        .onFailure { broadcastException(it) }
                performRecoverStrategy(failureRecoveryStrategy)
                break
            }
        }

        // Throwables no component claims go to the fallback, if one is set; otherwise nothing
        // further happens here.
        if (failedComponent == null) fallbackExceptionHandler?.uncaughtException(thread, throwable)
    }

    private fun broadcastException(throwable: Throwable) = application.sendBroadcast(Intent().apply {
        action = ACTION_UNHANDLED_EXCEPTION
        // setPackage limits delivery to receivers in this app's own package.
        setPackage(application.packageName)
        // Sent as a Serializable extra, which PrivatorUnhandledExceptionBroadcastReceiver reads
        // back under the same key.
        putExtra(EXTRA_THROWABLE_PAYLOAD, throwable)
    })
}

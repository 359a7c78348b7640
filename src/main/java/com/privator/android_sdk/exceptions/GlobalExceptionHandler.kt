/*
 * Connects the base crash handler to the Android activity lifecycle and to FireCrasher. Activities
 * that implement RecoverableComponent are registered when created and unregistered when destroyed,
 * so only live activities are checked for a failure. installCrashHandler sends every FireCrasher
 * crash callback into handleUncaughtException. performRecoverStrategy turns the chosen strategy
 * into a FireCrasher recovery level.
 */
package com.privator.android_sdk.exceptions

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.privator.android_sdk.PrivatorSDK
import com.dravivik.firecrasher.CrashLevel
import com.dravivik.firecrasher.CrashListener
import com.dravivik.firecrasher.FireCrasher

internal class GlobalExceptionHandler(application: Application) : BaseExceptionHandler(application) {

    /**
     * Read once at construction; the cast throws a ClassCastException if PrivatorSDK.instance is
     * not a PrivatorSDK.
     */
    val sdk = PrivatorSDK.instance as PrivatorSDK

    init {
        // Registered in init, so activities are tracked from construction onward, whether or not
        // start has been called.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
                if (activity is RecoverableComponent) registerComponent(activity)
            }

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                if (activity is RecoverableComponent) unregisterComponent(activity)
            }
        })
    }

    /**
     * Install the crash handler that will perform the exception handling
     */
    override fun installCrashHandler() {
        FireCrasher.install(application, object : CrashListener {
            override fun onCrash(throwable: Throwable) {
                // The thread that runs onCrash is reported as the failing thread.
                handleUncaughtException(Thread.currentThread(), throwable)
            }
        })
    }

    /**
     * Perform the specified [failureRecoverStrategy]
     */
    override fun performRecoverStrategy(failureRecoverStrategy: RecoveryStrategy) {
        // Nothing is logged when the logger is null.
        sdk.logger?.debug(TAG, "PERFORMING RECOVER STRATEGY $failureRecoverStrategy")
        when (failureRecoverStrategy) {
            // Does nothing. Because a component has already matched, the base handler also skips
            // the fallback handler, so the crash is left as it is.
            RecoveryStrategy.NO_OPERATION               -> {
            }
            // Each remaining strategy maps to one CrashLevel, always passed with null.
            RecoveryStrategy.RESTART_CURRENT_ACTIVITY   -> FireCrasher.recover(CrashLevel.LEVEL_ONE, null)
            RecoveryStrategy.CLOSE_CURRENT_ACTIVITY     -> FireCrasher.recover(CrashLevel.LEVEL_TWO, null)
            RecoveryStrategy.RESTART_APP                -> FireCrasher.recover(CrashLevel.LEVEL_THREE, null)
        }
    }

    companion object {

        const val TAG = "PrivatorGlobalExceptionHandler"
    }
}

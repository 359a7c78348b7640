package com.privator.android_sdk.exceptions

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.privator.android_sdk.PrivatorSDK
import com.dravivik.firecrasher.b_2
import com.dravivik.firecrasher.c_2
import com.dravivik.firecrasher.e_2

internal class GlobalExceptionHandler(application: Application) : BaseExceptionHandler(application) {

    val sdk = PrivatorSDK.getInstance() as PrivatorSDK

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
                // Only RecoverableComponent activities are tracked, added on create and removed on
                // destroy, so the handler asks only live activities.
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
        e_2.d.e(application, object : c_2 {
            override fun onCrash(throwable: Throwable) {
                // The crash is reported against the thread that runs onCrash.
                handleUncaughtException(Thread.currentThread(), throwable)
            }
        })
    }

    /**
     * Perform the specified [failureRecoverStrategy]
     */
    override fun performRecoverStrategy(failureRecoverStrategy: RecoveryStrategy) {
        sdk.logger?.debug(TAG, "PERFORMING RECOVER STRATEGY $failureRecoverStrategy")
        when (failureRecoverStrategy) {
            // Nothing more runs here; the broadcast and onPreRecovery have already happened in
            // handleUncaughtException.
            RecoveryStrategy.NO_OPERATION               -> {
            }
            // Each remaining strategy maps to one b_2 level, always passed with null.
            RecoveryStrategy.RESTART_CURRENT_ACTIVITY   -> e_2.d.f(b_2.LEVEL_ONE, null)
            RecoveryStrategy.CLOSE_CURRENT_ACTIVITY     -> e_2.d.f(b_2.LEVEL_TWO, null)
            RecoveryStrategy.RESTART_APP                -> e_2.d.f(b_2.LEVEL_THREE, null)
        }
    }

    companion object {

        const val TAG = "PrivatorGlobalExceptionHandler"
    }
}

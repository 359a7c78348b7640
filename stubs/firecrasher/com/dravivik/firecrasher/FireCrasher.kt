/*
 * Stand-in for FireCrasher (crash recovery library, not served by any registry): a small working replacement.
 * install() becomes the process's uncaught exception handler and keeps track of the activity on top; each uncaught
 * throwable counts one retry and goes to the listener, which may then recover() at a CrashLevel.
 */
package com.dravivik.firecrasher

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

object FireCrasher {

    /** Uncaught throwables since install. */
    @Volatile
    var retryCount = 0
        private set

    private var application: Application? = null
    private var topActivity: WeakReference<Activity>? = null

    fun install(application: Application, crashListener: CrashListener) {
        if (this.application !== application) application.registerActivityLifecycleCallbacks(tracker)
        this.application = application
        retryCount = 0
        Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
            retryCount++
            crashListener.onCrash(throwable)
        }
    }

    /** Recovers at [level] on [activity], or on the activity on top when it is null. */
    fun recover(level: CrashLevel, activity: Activity?) {
        val target = activity ?: topActivity?.get()
        Handler(Looper.getMainLooper()).post {
            when (LevelSwitchMap.`$SwitchMap$com$osama$firecrasher$CrashLevel`[level.ordinal]) {
                1 -> target?.let { it.startActivity(Intent(it.intent)); it.finish() }
                2 -> target?.finish()
                3 -> application?.let { app ->
                    app.packageManager.getLaunchIntentForPackage(app.packageName)?.let {
                        app.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    }
                }
            }
        }
    }

    private val tracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivityResumed(activity: Activity) { topActivity = WeakReference(activity) }
        override fun onActivityPaused(activity: Activity) = Unit
        override fun onActivityStopped(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) {
            if (topActivity?.get() === activity) topActivity = null
        }
    }
}

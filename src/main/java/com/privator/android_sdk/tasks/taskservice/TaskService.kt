package com.privator.android_sdk.tasks.taskservice

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager

/**
 * A IntentService running for the [ServiceTask] given as action parameter in the intent.
 * In order to have the results of the computed task in the caller, one needs to register
 * a broadcast receiver with the Action TaskService#BROADCAST_ACTION.
 */
class TaskService : IntentService(TaskService::class.java.simpleName) {
    companion object {
        /**
         * The broadcast action used to notify task results
         */
        const val BROADCAST_ACTION = "com.privator.android_sdk.taskservice"

        /**
         * The parameter attached to the broadcast Intent encoding the class executed by the task
         */
        const val PARAM_TASK_CLASS = "taskClass"

        /**
         * The parameter attached to the broadcast Intent upon task execution error
         */
        const val PARAM_EXCEPTION = "exception"

        /**
         * The parameter attached to the broadcast Intent encoding the result of the task execution
         */
        const val PARAM_STATUS = "status"

        /**
         * The parameter attached to the broadcast Intent encoding the task data
         */
        const val PARAM_DATA = "data"

        /**
         * The broadcast intent param value upon a task execution success
         */
        const val STATUS_SUCCESS = "taskSuccess"

        /**
         * The broadcast intent param value upon a task execution error
         */
        const val STATUS_ERROR = "taskError"
    }

    private var wakeLock: PowerManager.WakeLock? = null

    private fun broadcastResult(taskClass: String, data: Bundle?, status: String, exception: Throwable?) {
        val broadcastIntent = Intent(BROADCAST_ACTION)
                .putExtra(PARAM_TASK_CLASS, taskClass)
                .putExtra(PARAM_STATUS, status)
                .apply {
                    if(null != data) putExtra(PARAM_DATA, data)
                    if (null != exception) putExtra(PARAM_EXCEPTION, exception)
                }
        // Restricts delivery to receivers inside this app's package.
        broadcastIntent.setPackage(packageName)
        sendBroadcast(broadcastIntent)
    }

    override fun onCreate() {
        super.onCreate()
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TaskService::class.java.name)
        // Not reference counted, so the single release in onDestroy frees the lock however often
        // acquire ran.
        wakeLock!!.setReferenceCounted(false)
        // Acquired with no timeout, so it stays held until onDestroy.
        if (!wakeLock!!.isHeld) wakeLock!!.acquire()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (wakeLock != null && wakeLock!!.isHeld) wakeLock!!.release()
    }

    override fun onHandleIntent(intent: Intent?) {
        // The action holds the fully qualified task class name; intents without one are dropped
        // with no broadcast.
        if (intent == null || intent.action == null || intent.action!!.isEmpty()) return
        val className = intent.action
        // Starts true so that failures before a task exists, such as an unknown class or one not
        // extending ServiceTask, are still broadcast.
        var enabled = true
        try {
            val tClass = Class.forName(className!!)
            if (ServiceTask::class.java.isAssignableFrom(tClass)) {
                val task = tClass.newInstance() as ServiceTask
                enabled = task.isEnabled!!
                task.onIntentReceived(intent)
                val data = task.execute(this)
                broadcastResult(className, data, STATUS_SUCCESS, null)
            } else throw IllegalArgumentException(tClass.name + " must extend " + ServiceTask::class.java.name)
        } catch (e: Throwable) {
            // errors of disabled tasks are not broadcast
            if (!enabled) return@onHandleIntent
            var throwable = e
            // Unwraps a RuntimeException to its cause. The result is wrapped in Exception below,
            // and TaskResultReceiver takes its cause, so the receiver gets this throwable.
            if (e is RuntimeException && e.cause != null)
                throwable = e.cause!!
            // On error, the original intent extras are sent as data instead of task output.
            broadcastResult(className!!, intent.extras, STATUS_ERROR, Exception(throwable))
        }
    }
}

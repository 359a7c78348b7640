package com.privator.android_sdk.tasks.taskservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import com.privator.android_sdk.tasks.taskservice.TaskService.Companion.BROADCAST_ACTION
import com.privator.android_sdk.tasks.taskservice.TaskService.Companion.PARAM_DATA
import com.privator.android_sdk.tasks.taskservice.TaskService.Companion.PARAM_EXCEPTION
import com.privator.android_sdk.tasks.taskservice.TaskService.Companion.PARAM_STATUS
import com.privator.android_sdk.tasks.taskservice.TaskService.Companion.PARAM_TASK_CLASS
import com.privator.android_sdk.tasks.taskservice.TaskService.Companion.STATUS_ERROR
import com.privator.android_sdk.tasks.taskservice.TaskService.Companion.STATUS_SUCCESS

/**
 * Broadcast receiver for Intent filtered with the [TaskService.BROADCAST_ACTION] action
 *
 * @param mDelegate the [TaskResultCallback] to be notified when a task has been completed.
 */
class TaskResultReceiver(private val mDelegate: TaskResultCallback) : BroadcastReceiver() {

    /**
     * Register the receiver filtering the Intents with [TaskService.BROADCAST_ACTION] action
     *
     * @param context the context used to register the receiver
     */
    fun register(context: Context) {
        // Android 13 and later require an export flag; RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(this, IntentFilter(BROADCAST_ACTION), Context.RECEIVER_NOT_EXPORTED)
        else
            context.registerReceiver(this, IntentFilter(BROADCAST_ACTION))
    }

    /**
     * Unregister the receiver
     *
     * @param context the context used to unregister the receiver
     */
    fun unregister(context: Context) {
        // Throws IllegalArgumentException if this receiver is not currently registered.
        context.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null && intent.action != null && BROADCAST_ACTION == intent.action) {
            // TaskService.broadcastResult always sets status and task class.
            val state = intent.getStringExtra(PARAM_STATUS)!!
            val taskClass = intent.getStringExtra(PARAM_TASK_CLASS)!!
            val data = intent.getBundleExtra(PARAM_DATA) ?: Bundle()
            // Status values other than success and error are ignored.
            when (state) {
                // TaskService wraps the failure in an Exception, so cause returns the error the
                // task raised.
                STATUS_ERROR -> mDelegate.onError(context, taskClass, data, (intent.getSerializableExtra(PARAM_EXCEPTION) as Exception).cause!!)
                STATUS_SUCCESS -> mDelegate.onSuccess(context, taskClass, data)
            }
        }
    }

}

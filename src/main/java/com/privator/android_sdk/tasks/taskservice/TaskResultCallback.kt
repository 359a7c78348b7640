package com.privator.android_sdk.tasks.taskservice

import android.content.Context
import android.os.Bundle

/**
 * The delegate called when the [TaskService] has executed the task
 */
interface TaskResultCallback {

    /**
     * Called upon successful execution of the task intent
     *
     * @param context - the context used to start the task service
     * @param taskClass the class name of the task that has been executed successfully
     * @param data expected data
     */
    fun onSuccess(context: Context, taskClass: String, data: Bundle)

    /**
     * Called upon erroneous execution of the task intent
     *
     * @param context the context used to start the task service
     * @param taskClass the class name of the task that has failed the execution
     * @param data the  data used in the task
     * @param exc the exception thrown upon the execution of the task
     */
    fun onError(context: Context, taskClass: String, data: Bundle, exc: Throwable)

}

package com.calravik.retail.android.internal.util;

import android.os.AsyncTask;

/**
 * An AsyncTaskExecutor that runs tasks in parallel.
 */
public class AsyncTaskExecutor {

    /**
     * Each AsyncTask instance can be executed only once; passing one that has already run makes
     * the platform throw.
     */
    @SafeVarargs
    public static <Params, Progress, Result> void executeTask(AsyncTask<Params, Progress, Result> task, Params... params) {
        // Run tasks in parallel on API 11 and above; on older versions they are executed serially.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }
}

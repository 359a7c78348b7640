/*
 * Delivers a finished HMS Task to a callback. Depending on the synchronous flag, it either blocks
 * the current thread until the task completes or registers a completion listener.
 */
package com.calravik.retail.android.geofence;

import android.content.Context;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.ValueCallback;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

/**
 * Passes completed tasks to callbacks, either by waiting for them or by listening for their completion.
 */
public final class TaskAwaiter {

    public final BroadcastMarker tracker;
    /**
     * Starts false in the constructor. When set to true, both await and
     * AndroidXWorkScheduler.observeWork block instead of registering listeners.
     */
    public boolean synchronous;

    public TaskAwaiter(Context context, BroadcastMarker tracker) {
        this.synchronous = false;
        PlotUtils.checkNotNull(tracker);
        this.tracker = tracker;
    }

    public <T> void await(Task<T> task, final ValueCallback<Task<T>> callback) {
        Objects.requireNonNull(callback);

        if (synchronous) {
            try {
                // If Tasks.await throws ExecutionException, the callback is not called and the
                // caller gets a RuntimeException instead. An interrupt also restores the thread's
                // interrupt flag before the exception is thrown.
                Tasks.await(task);
                callback.accept(task);
            } catch (ExecutionException ex) {
                throw new RuntimeException("Failed to wait for task result", ex);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("Failed to wait for task result", ex);
            }
        } else {
            // The callback receives the task whether it succeeded or failed, on the thread the
            // task library uses for completion listeners.
            task.addOnCompleteListener(new OnCompleteListener<T>() {
                @Override
                public void onComplete(Task<T> task) {
                    callback.accept(task);
                }
            });
        }
    }
}

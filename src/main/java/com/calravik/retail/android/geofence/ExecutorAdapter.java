/*
 * An Executor that does not run tasks itself. Each runnable is wrapped in a NamedCancellable and
 * queued on the awaiter's tracker, which is cast to DatabaseThreadRunner. The wrapper's cancel()
 * is what runs the runnable, and getName labels the entry with the runnable's class name.
 */
package com.calravik.retail.android.geofence;

import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.context.DatabaseThreadRunner;
import com.calravik.retail.android.context.NamedCancellable;

import java.util.concurrent.Executor;

public class ExecutorAdapter implements Executor {
    public final TaskAwaiter awaiter;

    public ExecutorAdapter(TaskAwaiter awaiter) {
        this.awaiter = awaiter;
    }

    @Override
    public void execute(final Runnable runnable) {
        BroadcastMarker tracker = awaiter.tracker;
        NamedCancellable cancellable = new NamedCancellable() {
            @Override
            public String getName() {
                return "Executor:" + runnable.getClass().getName();
            }

            @Override
            public void cancel() {
                runnable.run();
            }
        };
        ((DatabaseThreadRunner) tracker).enqueue(cancellable);
    }
}

/*
 * Runs Google Play services API calls as Tasks and delivers their results to a ValueCallback.
 * runTask first checks that the API is available, then either calls the action or builds a Task
 * that has already failed. Every outcome, including an exception thrown by the action, reaches
 * runTaskCompletion as a Task. That method either blocks for the result when synchronous is set,
 * or waits for completion and queues the callback on the DatabaseThreadRunner held as
 * threadRunner.
 */
package com.calravik.retail.android.monitoring;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.context.DatabaseThreadRunner;
import com.calravik.retail.android.context.NamedCancellable;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.TaskAction;
import com.calravik.retail.android.internal.util.ValueCallback;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

public final class GoogleTaskRunner {

  /**
   * When true, runTaskCompletion blocks the calling thread instead of queuing the callback.
   */
  public boolean synchronous = false;
  public final Context context;
  public final BroadcastMarker threadRunner;

  public GoogleTaskRunner(final Context context,
      final BroadcastMarker threadRunner) {
    PlotUtils.checkNotNull(threadRunner);

    this.context = context;
    this.threadRunner = threadRunner;
  }

  public <A extends GoogleApi<?>, T> void runTask(final A api,
      final TaskAction<A, Task<T>> action,
      final ValueCallback<Task<T>> callback) {
    GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
    Task<Void> availability = gaa.checkApiAvailability(api);
    availability.addOnCompleteListener(new OnCompleteListener<Void>() {
      @Override
      public void onComplete(Task<Void> res) {
        Task<T> result;
        try {
          if (res.isSuccessful()) {
            result = action.requestUpdates(api);
          } else {
            Exception exception = res.getException();
            // A failed availability check with no exception still yields a failed Task, carrying
            // IllegalStateException.
            result = exception != null ? Tasks.<T>forException(
                exception) : Tasks.<T>forException(
                new IllegalStateException("Unexpected failure"));
          }
        } catch (Exception e) {
          PlotLog.logError(context, "GoogleThreadRunner", "Failed to run API task", e);
          result = Tasks.forException(e);
        }
        runTaskCompletion(result, callback);
      }
    });
  }

  public <T> void runTaskCompletion(final Task<T> gtask, final ValueCallback<Task<T>> callback) {
    Objects.requireNonNull(callback);
    // Tasks.await must not run on the main thread. It throws ExecutionException when the task
    // failed, so in this mode a failure surfaces as a RuntimeException and the callback is not
    // called.
    if (synchronous) {
      try {
        // Blocks the current thread until the task has completed.
        Tasks.await(gtask);
        callback.accept(gtask);
      } catch (ExecutionException e) {
        throw new RuntimeException("Failed to wait for task result", e);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new RuntimeException("Failed to wait for task result", e);
      }
      return;
    }
    // Completion listeners added without an executor run on the main thread; queuing moves the
    // callback onto the thread runner.
    gtask.addOnCompleteListener(new OnCompleteListener<T>() {
      @Override
      public void onComplete(final Task<T> t) {
        BroadcastMarker threads = threadRunner;
        ((DatabaseThreadRunner) threads).enqueue(new NamedCancellable() {
          @Override
          public String getName() {
            return "GoogleDatabaseThreadRunnerAdapter:" + callback.getClass().getName();
          }

          @Override
          public void cancel() {
            // The callback runs inside cancel(), so it runs when the DatabaseThreadRunner invokes
            // that method on the queued item.
            callback.accept(t);
          }
        });
      }
    });
  }
}

/*
 * Adapts the GoogleTaskRunner's thread runner to the Executor interface. Each Runnable is queued
 * on the DatabaseThreadRunner as a named item and runs when that item's cancel() is invoked.
 */
package com.calravik.retail.android.monitoring;

import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.context.DatabaseThreadRunner;
import com.calravik.retail.android.context.NamedCancellable;

import java.util.concurrent.Executor;

public class TaskExecutor implements Executor {

  public final GoogleTaskRunner runner;

  public TaskExecutor(GoogleTaskRunner runner) {
    this.runner = runner;
  }

  @Override
  public void execute(final Runnable t) {
    BroadcastMarker threads = runner.threadRunner;
    ((DatabaseThreadRunner) threads).enqueue(new NamedCancellable() {
      @Override
      public String getName() {
        // The prefix Executor: plus the runnable's class name identifies the queued item.
        return "Executor:" + t.getClass().getName();
      }

      @Override
      public void cancel() {
        t.run();
      }
    });
  }
}

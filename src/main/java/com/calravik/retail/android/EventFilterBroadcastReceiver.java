/*
 * Abstract receiver that lets an app drop events. onReceive stores the application context, looks
 * up a completion lock by the intent's lockIndex extra and marks it started, then takes the
 * NotificationStore from PlotRuntime.container. It passes all of this to a FilterTask on a
 * one-thread executor shared by every instance. For the package-qualified plot.FilterEvents action
 * only, the task builds an EventFilter from the intent, runs a copy of its events through the
 * subclass's filterEvents and hands the result back to that EventFilter. It then completes the
 * lock even when filtering throws.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.internal.bootstrap.EventFilter;
import com.calravik.retail.android.internal.bootstrap.PlotInstanceProvider;
import com.calravik.retail.android.internal.bootstrap.PlotRuntime;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.BroadcastLockFactory;
import com.calravik.retail.android.internal.util.PlotLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * You can extend this class to create a custom Broadcast Receiver that can filter the list of
 * events.
 * <p/>
 * Override the method {@link #filterEvents(java.util.List)} to return the list of events that
 * you wish to keep. The receiver handles the package qualified "plot.FilterEvents" action.
 */
public abstract class EventFilterBroadcastReceiver extends BroadcastReceiver {
  public Context context = null;

  public Context getContext() {
    return this.context;
  }

  /**
   * One worker thread serves all subclasses, so filter tasks run one at a time and off the thread
   * that calls onReceive.
   */
  public static ExecutorService executor = new ScheduledThreadPoolExecutor(1);

  /**
   * Override this method to filter the event list.
   * It should return the list of events to keep.
   */
  public abstract List<Event> filterEvents(final List<Event> events);

  @Override
  public final void onReceive(final Context context, final Intent intent) {
    try {
      this.context = context.getApplicationContext();
      // A missing extra gives -1. The lock returned for the index is null-checked here and in
      // FilterTask, so filtering still runs without the start and complete signals.
      final int lockIndex = intent.getIntExtra("lockIndex", -1);
      final BroadcastLockFactory lockFactory =
          (BroadcastLockFactory) PlotInstanceProvider.getInstance(context);
      final CallCompletion lock = lockFactory.getLock(lockIndex);
      if (lock != null) {
        lock.onStart("EventFilterReceiver");
      }

      // Called before PlotRuntime.container is read; its return value is not used.
      PlotRuntime.getInterface(context);
      final NotificationStore request = PlotRuntime.container.getLocationCollector();

      // post the task to the executor
      executor.execute(new FilterTask(this.context, lock, intent, request));
    } catch (final Exception e) {
      PlotLog.logError(context, "EventFilterReceiver", "Unhandled exception in onReceive", e);
    }
  }

  /**
   * Non-static so that run() can call the enclosing receiver's filterEvents, which keeps that
   * receiver instance reachable until the task ends.
   */
  public class FilterTask implements Runnable {
    public final Context context;
    public final CallCompletion resource;
    public final Intent intent;
    public final NotificationStore request;

    public FilterTask(final Context context, final CallCompletion resource,
        final Intent intent, final NotificationStore request) {
      this.context = context;
      this.resource = resource;
      this.intent = intent;
      this.request = request;
    }

    @Override
    public void run() {
      try {
        try {
          Context context = this.context;
          final Intent intent = this.intent;
          if (PlotUtils.packageQualifiedAction(context, "plot.FilterEvents").equals(intent.getAction())) {
            final Option<PlotContext> maybeContext = request.parseIntent(this.intent);
            final EventFilter eventFilter =
                PlotUtils.createEventFilter(intent, context, maybeContext);
            // The copy lets the subclass modify or return the list without touching
            // eventFilter.events directly.
            final List<Event> events = new ArrayList<>(eventFilter.events);

            eventFilter.filterEvents(filterEvents(events));
          } else {
            this.intent.getAction();
          }
        } finally {
          // Runs even when parsing or filtering throws, so the lock started in onReceive is
          // completed.
          if (resource != null) {
            resource.onComplete("EventFilterReceiver");
          }
        }
      } catch (final Exception e) {
        PlotLog.logError(context, "EventFilterReceiver",
            "Unhandled exception in EventFilter", e);
      }
    }
  }
}

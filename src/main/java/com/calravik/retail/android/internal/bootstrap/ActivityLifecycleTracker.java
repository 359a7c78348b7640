/*
 * Tracks which activity instances are currently resumed and turns changes in that set into app
 * foreground and background broadcasts. The constructor registers this instance for activity
 * callbacks on the Application. From then on onActivityResumed adds an instance key and
 * onActivityStopped removes it, and each hands its events to PlotUtils.handleBroadcastIntent
 * through sendEvent. The set and the configuration-change flag are shared by those two callbacks,
 * which must build identical keys.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calravik.retail.android.internal.util.LifecycleListener;
import com.calravik.retail.android.internal.util.PlotLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Manager of activity lifecycle. Receives activity lifecycle events and sends
 * "app_in_foreground" and "app_in_background" attribution events at the right time.
 */
public final class ActivityLifecycleTracker
        implements Application.ActivityLifecycleCallbacks, LifecycleListener {

  public final Context context;
  /**
   * Keys are package plus local class name, then "@" and the identity hash, so two live instances
   * of one activity class count separately; adding an instance that is already resumed changes
   * nothing.
   */
  public final Set<String> activeActivities = new HashSet<>();
  /**
   * Holds isChangingConfigurations from the most recent stop and is not reset on resume, so across
   * a rotation it suppresses both the background event and the foreground event that would follow.
   */
  public boolean changingConfigurations = false;

  public ActivityLifecycleTracker(Context context) {
    this.context = context;
    registerCallbacks();
  }

  /**
   * The activity name goes in a HashMap extra under item_id, the same shape
   * PlotSdkInterface.addProperty sends.
   */
  public final void sendEvent(String actionName, String activityName) {
    final Intent intent = new Intent("com.calravik.internal.send_attribution_event");
    intent.putExtra("actionName", actionName);

    final HashMap<String, String> extra = new HashMap<>();
    extra.put("item_id", activityName);
    intent.putExtra("extra", extra);

    PlotUtils.handleBroadcastIntent("ActivityLifecycle", context, intent);
  }

  public boolean hasActivities() {
    return !activeActivities.isEmpty();
  }

  public final void registerCallbacks() {
    // Registration happens only when the application context is an Application; otherwise no
    // callbacks arrive and no events are ever sent.
    Context applicationContext = context.getApplicationContext();
    if (applicationContext instanceof Application) {
      ((Application) applicationContext).registerActivityLifecycleCallbacks(this);
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle bundle) {
    // No-op.
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onActivityResumed(Activity activity) {
    try {
      // This must match the key built in onActivityStopped so add and remove pair up. Each
      // activity instance has its own entry.
      final String activityName = activity.getPackageName() + "." + activity.getLocalClassName();
      final String activityKey = activityName + "@" + System.identityHashCode(activity);

      // Example: on first launch the set is empty and the flag false, so foreground is sent; after
      // a rotation the stop left the flag true, so the recreated instance is added silently.
      final boolean firstActivity = !hasActivities() && !changingConfigurations;

      if (firstActivity) {
        sendEvent("app_in_foreground", activityName);

        // Notify the SDK that the app is in the foreground.
        Intent intent = new Intent("com.calravik.internal.foreground_update");
        PlotUtils.handleBroadcastIntent("ActivityLifecycle", context, intent);
      }

      activeActivities.add(activityKey);
    } catch (Exception e) {
      PlotLog.logError(context, "ActivityLifecycle", "Unhandled exception in onActivityResumed", e);
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    // No-op.
  }

  @Override
  public void onActivityStopped(Activity activity) {
    try {
      changingConfigurations = activity.isChangingConfigurations();
      final String activityName = activity.getPackageName() + "." + activity.getLocalClassName();
      activeActivities.remove(activityName + "@" + System.identityHashCode(activity));
      // The background event carries the name of the activity whose stop emptied the set.
      if (!hasActivities() && !changingConfigurations) {
        sendEvent("app_in_background", activityName);
      }
    } catch (Exception e) {
      PlotLog.logError(context, "ActivityLifecycle", "Unhandled exception in onActivityStopped", e);
    }
  }

  @Override
  public void onActivityStarted(Activity activity) {
    // No-op.
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    // No-op.
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // No-op.
  }
}

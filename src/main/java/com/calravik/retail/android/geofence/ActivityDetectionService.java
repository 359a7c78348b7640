/*
 * Registers with the HMS activity identification service for the activity transitions chosen in
 * settings, and routes the resulting broadcasts to a listener. onEnter reads the
 * transition-recognition setting and calls either register or onExit. Each of those hands the
 * service a task and reports through the CallCompletion: onStart and saveNotifications run before
 * the call, and the result handler's onComplete and deleteNotifications run once completionHandler
 * delivers the task. Registration and removal share one PendingIntent from getPendingIntent, so
 * the removal targets the same broadcast. handle turns the first conversion event into a name such
 * as ENTER-WALKING and passes it, with the matching stored notifications, to the listener set by
 * onRequest.
 */
package com.calravik.retail.android.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.ActivityConversionData;
import com.huawei.hms.location.ActivityConversionInfo;
import com.huawei.hms.location.ActivityConversionRequest;
import com.huawei.hms.location.ActivityConversionResponse;
import com.huawei.hms.location.ActivityIdentification;
import com.huawei.hms.location.ActivityIdentificationService;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.executor.Marker;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PermissionHelper;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.monitoring.EventHandler;
import com.calravik.retail.android.geofence2.GeofenceMatchService;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.storage.SettingsStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ActivityDetectionService implements EventHandler, IntentHandler {
  private static final String TAG = "BasicActivityDetectionService";
  private static final String INTENT_ACTIVITY_DETECTION = "INTENT_ACTIVITY_DETECTION";

  public final LogSource plotContext;
  public final NotificationStore dispatcher;
  public final Context context;
  public final TaskAwaiter completionHandler;
  public final PermissionProvider permissions;

  /**
   * Guards onEnter against registering twice. It turns true only after register ran while activity
   * recognition permission was held, and it is cleared whenever the setting is found off.
   */
  public boolean registered = false;

  /**
   * Built lazily by getPendingIntent and kept, so every PendingIntent wraps the same action and
   * target.
   */
  public Intent intent;
  /**
   * Receives transitions in handle. Until onRequest sets it, handle only logs and clears the
   * notifications.
   */
  public Marker listener;
  public ActivityIdentificationService activityService;

  public ActivityDetectionService(@NonNull final Context context,
                                  @NonNull final LogSource plotContext,
                                  @NonNull final NotificationStore dispatcher,
                                  @NonNull final PermissionProvider permissions,
                                  @NonNull final TaskAwaiter completionHandler) {
    // Fetched once here and used for both the create and the delete calls.
    activityService = ActivityIdentification.getService(context);
    this.context = context;
    this.plotContext = plotContext;
    this.dispatcher = dispatcher;
    this.permissions = permissions;
    this.completionHandler = completionHandler;
  }

  private void handleUnregisterResult(Option<PlotContext> plotContext,
                                      CallCompletion completion, Task<Void> task) {


    // A failed removal is only logged. Completion and cleanup still run, so the onStart and
    // saveNotifications issued in onExit are always closed.
    if (!task.isSuccessful()) {
      PlotLog.logDebug(context, plotContext, TAG,
          "Failed unregistering for transition updates with reason: %s",
          task.getException() != null ? task.getException().getMessage() : "Unknown");
    }

    completion.onComplete(TAG);
    dispatcher.deleteNotifications(plotContext);
  }

  /**
   * Same completion and cleanup as the unregister handler, paired with the onStart and
   * saveNotifications calls in register.
   */
  private void handleRegisterResult(Option<PlotContext> plotContext,
                                    CallCompletion completion, Task<Void> task) {
    if (task.isSuccessful()) {
      PlotLog.logDebug(context, plotContext, TAG, "Successfully registered for transition updates");
    } else {
      PlotLog.logDebug(context, plotContext, TAG,
          "Failed registering for transition updates with reason: %s",
          task.getException() != null ? task.getException().getMessage() : "Unknown");
    }
    completion.onComplete(TAG);
    dispatcher.deleteNotifications(plotContext);
  }

  @Override
  @NonNull public Collection<String> getTags() {
    // Same action that getPendingIntent sets, which is the action the transition broadcasts carry.
    return Collections.singleton(INTENT_ACTIVITY_DETECTION);
  }

  @Override
  public void onEnter(@NonNull CallCompletion completion, Option<PlotContext> plotContext) {
    // Registers at most once while the setting is on. The flag is set once permission is held, so
    // register is not called again until the setting goes off and the flag is cleared.
    if (!registered && ((SettingsStore) this.plotContext)
        .getBooleanSetting("PLOT_ENABLED_TRANSITION_RECOGNITION").orElse(false)) {
      register(completion, plotContext);
      // The flag follows the permission, not the outcome of register. With permission held but no
      // selected transition matching, register sends nothing and the flag still turns true.
      registered = ((PermissionHelper) permissions).hasActivityRecognitionPermission();
    }
    // Checked on every call. While the setting is off, onExit removes the updates (when permission
    // is held) and the flag is cleared, so switching the setting back on registers again.
    if (!((SettingsStore) this.plotContext)
        .getBooleanSetting("PLOT_ENABLED_TRANSITION_RECOGNITION").orElse(false)) {
      onExit(completion, plotContext);
      registered = false;
    }
  }

  @Override
  public void onExit(@NonNull CallCompletion completion, Option<PlotContext> plotContext) {
    final PermissionHelper permissionHelper = (PermissionHelper) permissions;
    // Without permission, nothing is removed and the completion step is never started.
    if (!permissionHelper.hasActivityRecognitionPermission()) {
      return;
    }
    // The service identifies the updates to delete by this PendingIntent, which equals the
    // registered one: same action, same target and request code 0.
    Task<Void> task = activityService.deleteActivityIdentificationUpdates(getPendingIntent());
    // Opened before awaiting so that handleUnregisterResult's onComplete and deleteNotifications
    // have something to close.
    completion.onStart(TAG);
    dispatcher.saveNotifications(plotContext);
    completionHandler.await(task, (res) -> handleUnregisterResult(plotContext, completion, res));
  }

  @Override
  public void onRequest(@NonNull Marker listener) {
    this.listener = listener;
  }

  @Override
  public void handle(@NonNull final Intent intent,
                     @NonNull final CallCompletion completion) {

    final Option<ActivityConversionData> data;
    // Intents with no conversion data, a null response or an empty list give an empty option and
    // are ignored. Only the first event of a batch is read.
    if (ActivityConversionResponse.containDataFromIntent(intent)) {
      ActivityConversionResponse res = ActivityConversionResponse.getDataFromIntent(intent);
      List<ActivityConversionData> events =
          res != null ? res.getActivityConversionDatas() : Collections.emptyList();
      data = events.isEmpty() ?
          EmptyOption.<ActivityConversionData>empty() : new SomeOption<>(events.get(0));
    } else {
      data = EmptyOption.<ActivityConversionData>empty();
    }
    if (data.isPresent()) {
      ActivityConversionData response = data.get();
      String transitionAction = getTransitionName(
          response.getConversionType(), response.getActivityType());

      // Stored notifications are looked up by trigger type, the transition name (for example
      // ENTER-WALKING) and this class.
      Option<PlotContext> context =
          dispatcher.getNotifications(TriggerType2.TRIGGER_TRANSITION, transitionAction,
              ActivityDetectionService.class);
      PlotLog.logDebug(ActivityDetectionService.this.context, context, TAG,
          "Triggered activity transition: %s", transitionAction);

      // The listener is cast to GeofenceMatchService, so onRequest must be given an instance of
      // that type.
      if (listener != null) {
        ((GeofenceMatchService) listener).onTransition(completion, context);
      }
      // Runs whether or not a listener was set.
      dispatcher.deleteNotifications(context);
    }
  }

  public final PendingIntent getPendingIntent() {
    if (intent == null) {
      intent = new Intent(context, PlotBroadcastHandler.class);
      intent.setAction(INTENT_ACTIVITY_DETECTION);
    }

    // For an equal intent and request code 0, FLAG_UPDATE_CURRENT returns the existing
    // PendingIntent with its extras replaced instead of creating another one.
    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public final void register(@NonNull final CallCompletion completion,
                             Option<PlotContext> plotContext) {
    final PermissionHelper permissionHelper = (PermissionHelper) permissions;
    if (!permissionHelper.hasActivityRecognitionPermission()) {
      PlotLog.logDebug(context, plotContext, TAG,
          "Cannot register for activity detection: no permission granted");
      return;
    }

    final List<ActivityConversionInfo> transitions = new ArrayList<>();
    final Option<List<String>> activities =
        ((SettingsStore) this.plotContext).getTransitionRecognitionActivities();
    List<String> transitionList = new ArrayList<>();
    // An absent list leaves transitions empty, so no request is sent.
    if (activities.isPresent()) {
      // These are the different activities that we can recognise.
      int activityTypes[] = new int[] {
          100, // vehicle
          101, // bicycle
          103, // still
          107, // walking
          108  // running
      };
      // And these are the two ways that the user can move between activities.
      int conversionTypes[] = new int[] {
          0, // enter
          1  // exit
      };

      // The loops walk 5 activity codes times 2 conversion codes, 10 candidates in all, and keep
      // each name the setting list contains. For example, the list EXIT-VEHICLE, ENTER-STILL
      // yields two infos, ordered by the arrays rather than by the list.
      for(final int activity : activityTypes) {
        for(final int conversion : conversionTypes) {
          String transitionName = getTransitionName(conversion, activity);
          if (activities.get().contains(transitionName)) {
            transitionList.add(transitionName);
            transitions.add(new ActivityConversionInfo.Builder()
                .setActivityType(activity)
                .setConversionType(conversion)
                .build());
          }
        }
      }
      PlotLog.logDebug(context, plotContext, TAG,
          "Adding transition to activity detection: %s",
          PlotUtils.collectionToString(transitionList));
    }

    // With nothing selected, no request is sent and the completion step is never started.
    if (!transitions.isEmpty()) {
      final ActivityConversionRequest request = new ActivityConversionRequest(transitions);

      completion.onStart(TAG);
      dispatcher.saveNotifications(plotContext);
      Task<Void> task = activityService.createActivityConversionUpdates(
              request, getPendingIntent());
      completionHandler.await(task, (res) -> handleRegisterResult(plotContext, completion, res));
    }
  }


  /**
   * Unknown codes map to EMPTY on either side: (0, 107) gives ENTER-WALKING and (2, 104) gives
   * EMPTY-EMPTY. register uses the same names to match settings, and handle uses them to look up
   * notifications.
   */
  public final String getTransitionName(int conversionType, int activityType) {
    StringBuilder sb = new StringBuilder();
    sb.append(conversionType == 0 ? "ENTER" :
        (conversionType == 1 ?  "EXIT" : "EMPTY"));
    sb.append("-");
    switch (activityType) {
      case 100:
        sb.append("VEHICLE"); break;
      case 101:
        sb.append("BICYCLE"); break;
      case 103:
        sb.append("STILL"); break;
      case 107:
        sb.append("WALKING"); break;
      case 108:
        sb.append("RUNNING"); break;
      default:
        sb.append("EMPTY");
    }
    return sb.toString();
  }
}

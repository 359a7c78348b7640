/*
 * Keeps the device subscribed to a Firebase messaging topic named after a token, and routes
 * incoming push messages to a handler. A refresh uses the given token, or the one stored under
 * PLOT_PUBLIC_KEY when the token is null, and it needs the gcm_defaultSenderId string resource. It
 * drops the topic of a stored token that differs and subscribes to the new one. handle() turns
 * push_service intents into a parsed Schedule for the handler set through handleResult, and
 * push_refresh intents into a refresh with the stored token.
 */
package com.calravik.retail.android.monitoring;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.executor.LocationResult2;
import com.calravik.retail.android.executor.LocationResultHandler;
import com.calravik.retail.android.geofence2.GeofenceMatchService;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.core.tables.Schedule;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PlotLog;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class GcmTopicManager implements LocationResultHandler, IntentHandler {

  public LocationResult2 pushHandler;
  public final Context context;
  public LogSource settings;

  public GcmTopicManager(final Context context,
      final LogSource settings) {
    this.context = context;
    this.settings = settings;
  }

  @Override
  public void handleError(String token) {
    // The stored token is read first because it serves both as the fallback and as the value
    // checked for a change.
    Option<String> previousToken = ((SettingsStore) settings).getSetting("PLOT_PUBLIC_KEY");
    try {
      String newToken = null;
      if (token != null) {
        newToken = token;
      } else {
        if (previousToken.isEmpty()) {
          return;
        }
        newToken = previousToken.get();
      }

      Option<String> senderIdOption = getSenderId();
      String senderId = "GCM Sender ID: " + senderIdOption.orElse("not available");

      // Without a sender id resource no topic is touched, neither unsubscribed nor subscribed.
      if (senderIdOption.isEmpty()) {
        return;
      }

      // Example: a passed token abc with stored xyz unsubscribes xyz_androidv2 and subscribes
      // abc_androidv2. A null token with stored xyz only resubscribes xyz_androidv2, since the two
      // tokens are equal.
      if (!previousToken.isEmpty() && !previousToken.get().equals(newToken)) {
        unsubscribeFromTopic2(previousToken);
      }

      subscribeToTopic2(newToken);

    } catch (Exception e) {
      PlotLog.logError(context, "Gcm", "Failed to complete gcm token refresh.", e);
    }
  }

  public void unsubscribeFromTopic2(Option<String> previousToken) {
    try {
      if (previousToken.isEmpty()) {
        return;
      }

      String token = previousToken.get();
      // The topic name is the token plus the suffix _androidv2, matching subscribeToTopic2;
      // failures are only logged at debug level.
      FirebaseMessaging.getInstance().unsubscribeFromTopic(token + "_androidv2");
      String message = "Unsubscribed from GCM topic " + token;
    } catch (Exception e) {
      PlotLog.logDebug(context, EmptyOption.empty(), "Gcm", "Failed to unsubscribe from topic: %s",
          e.getMessage());
    }
  }

  public final Option<String> getSenderId() {
    // get sender id from config file.
    try {
      Resources res = context.getResources();
      // The resource is looked up by name at run time. When it is absent, getIdentifier yields 0
      // and getString throws NotFoundException, which ends in an empty result.
      String senderId = res.getString(res.getIdentifier(
          "gcm_defaultSenderId", "string", context.getPackageName()));
      return new SomeOption<>(senderId);
    } catch (Resources.NotFoundException e) {
      PlotLog.logDebug(context, EmptyOption.empty(), "Gcm",
          "No config file found for GCM. QuickSync disabled.");
    } catch (Exception e) {
      PlotLog.logError(context, "Gcm",
          "Unhandled exception in getting sender id for QuickSync. You might not have a config file for GCM. QuickSync disabled.",
          e);
    }
    return EmptyOption.empty();
  }

  public void subscribeToTopic2(String token) {
    try {
      FirebaseMessaging.getInstance().subscribeToTopic(token + "_androidv2");
      String message = "Subscribed to GCM topic " + token;
    } catch (Exception e) {
      PlotLog.logDebug(context, EmptyOption.empty(), "Gcm", "Failed to subscribe to topic: %s",
          e.getMessage());
    }
  }

  @Override
  public void handle(Intent intent, CallCompletion callback) {
    if ("plot.internal.push_service".equals(intent.getAction())) {
      // The extra must hold a string map under data; its plot_v2 entry is the message that
      // PlotUtils.parseMessage turns into a Schedule.
      Map<String, String> data = (Map<String, String>) intent.getSerializableExtra("data");
      String msg = data.get("plot_v2");

      Option<Schedule> scheduleOption = PlotUtils.parseMessage(context, msg);
      // A message that does not parse is dropped. Otherwise pushHandler must already have been set
      // by handleResult and must be a GeofenceMatchService.
      if (!scheduleOption.isEmpty()) {
        ((GeofenceMatchService) pushHandler).onPush(scheduleOption.get(), callback);
      }
    } else if ("plot.internal.push_refresh".equals(intent.getAction())) {
      // A null token makes handleError fall back to the stored token.
      handleError(null);
    }
  }

  @Override
  public void handleResult(LocationResult2 handler) {
    this.pushHandler = handler;
  }

  @Override
  public Collection<String> getTags() {
    return Arrays.asList("plot.internal.push_refresh", "plot.internal.push_service");
  }
}

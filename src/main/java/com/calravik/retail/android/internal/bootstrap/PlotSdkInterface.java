/*
 * Implements the PlotApi entry points, mostly by building an explicit intent addressed to
 * PlotBroadcastHandler and passing it to PlotUtils.handleBroadcastIntent. createIntent supplies
 * the component and a default settings action, which most methods replace with their own; the
 * settings-style calls keep it and put a Bundle under "keys". List queries go through fetchList
 * and a CaptureReceiver, the contextual page goes through an AsynchronousBroadcastCaptureReceiver,
 * and user data and the device id are fetched through the DatabaseThreadRunner. The delay and the
 * service flag come from the SharedPreferences behind storage, and enable and disable also cache
 * the state in memory.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.calravik.retail.android.AsynchronousBroadcastCaptureReceiver;
import com.calravik.retail.android.BaseTrigger;
import com.calravik.retail.android.DebugLogProvider;
import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.RequestContextualPageCallback;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.core2.LogClock;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.model.TriggerData;
import com.calravik.retail.android.device.DeviceIdProvider;
import com.calravik.retail.android.device.ServicePreferences;
import com.calravik.retail.android.context.Cancellable;
import com.calravik.retail.android.context.DatabaseThreadRunner;
import com.calravik.retail.android.internal.util.CaptureReceiver;
import com.calravik.retail.android.internal.util.PlotLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PlotSdkInterface implements PlotApi {

  /**
   * Despite the field name, this is used here only to supply the device id in requestId.
   */
  public final DeviceIdProvider locationStore;
  public final Context context;
  /**
   * Cast to SettingsStore in requestUserData to read the stored properties.
   */
  public final LogSource dataStore;
  /**
   * Cast to DatabaseThreadRunner wherever work is queued, so any other implementation makes those
   * calls throw ClassCastException.
   */
  public final BroadcastMarker executor;
  public final boolean debugEnabled;
  /**
   * Must be a ServicePreferences, because setInterval, isReady and getDelay all cast it to reach
   * the underlying SharedPreferences.
   */
  public final LogClock storage;
  /**
   * Stays empty until enable or disable runs on this instance. Once set, isReady prefers it over
   * the persisted service flag.
   */
  public Option<Boolean> enabledState = EmptyOption.empty();

  public PlotSdkInterface(LogClock storage,
                           LogSource dataStore, DeviceIdProvider locationStore,
                           Context context, boolean debugEnabled, BroadcastMarker executor) {
    this.dataStore = dataStore;
    this.locationStore = locationStore;
    this.executor = executor;
    // Only storage and context are checked; the other references are stored as given.
    PlotUtils.checkNotNull(storage);
    PlotUtils.checkNotNull(context);
    this.storage = storage;
    this.context = context;
    this.debugEnabled = debugEnabled;
  }

  @Override
  public void setInterval(long delay) {
    final ServicePreferences preferences = (ServicePreferences) storage;
    final SharedPreferences.Editor editor = preferences.getPreferences().edit();
    // getDelay reads this same key, so setInterval(5000) makes getDelay return Some(5000). apply
    // updates the in-memory preferences at once and writes to disk later.
    editor.putLong("PLOT_DATE_LOCATION_SERVICES_REQUESTED", delay);
    editor.apply();
  }

  @Override
  public void addProperty(String name, String value) {
    final Intent intent = createIntent();
    intent.setAction("com.calravik.internal.send_attribution_event");
    intent.putExtra("actionName", name);
    // value must be non-null because isEmpty is called on it; an empty string sends the event
    // without the extra map.
    if (!value.isEmpty()) {
      HashMap<String, String> extra = new HashMap<>();
      extra.put("item_id", value);
      intent.putExtra("extra", extra);
    }
    PlotUtils.handleBroadcastIntent("BasicPlotInterface", context, intent);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void start() {
    // The test app package bypasses the debug requirement; any other caller with debug off only
    // gets a toast.
    if(!debugEnabled && !PlotUtils.isPackageName(context, "com.calravik.retail.android.testapp")) {
      Toast.makeText(context, "This feature is only available when debug is enabled.", Toast.LENGTH_LONG).show();
      return;
    }

    final Context context = this.context;
    boolean providerAppeared = false;
    final PackageManager packageManager = context.getPackageManager();
    try {
      // The provider is looked up by reflection and read through its public exported field, so a
      // missing method or field lands in the generic catch and counts as absent.
      Method getProviderInfo = PackageManager.class.getMethod("getProviderInfo",
              ComponentName.class, int.class);
      ComponentName componentName = new ComponentName(context, DebugLogProvider.class);

      Object providerInfo = getProviderInfo.invoke(packageManager,
              componentName, PackageManager.GET_META_DATA);
      if (providerInfo != null) {
        Field field = providerInfo.getClass().getField("exported");
        providerAppeared = field.getBoolean(providerInfo);
      }
    }
    catch (InvocationTargetException e) {
      // A NameNotFoundException from the reflected call arrives wrapped; it only means the
      // provider is not declared, so it is not logged.
      Throwable cause = e.getTargetException();
      if (!(cause instanceof PackageManager.NameNotFoundException)) {
        PlotLog.logError(context, "DebugSettingsHelper", "Cannot determine whether provider is available", e);
      }
    }
    catch (Exception e) {
      PlotLog.logError(context, "DebugSettingsHelper", "Cannot determine whether provider is available", e);
    }

    // The debug log broadcast is sent only when the provider was found and is exported.
    if (!providerAppeared) {
      String providerAction = PlotUtils.packageQualifiedAction(this.context, "plot.debuglogprovider");
      Toast.makeText(this.context, "Missing provider: " + providerAction, Toast.LENGTH_LONG).show();
      return;
    }

    final Intent intent = createIntent();
    intent.setAction("com.calravik.sendlog");

    PlotUtils.handleBroadcastIntent("BasicPlotInterface", this.context, intent);
  }

  @Override
  public Collection<BaseTrigger> getTriggers() {
    return fetchList("nearest notifications",
            "com.calravik.internal.list_nearest_notifications",
            "com.calravik.internal.list_nearest_notifications_response");
  }

  @Override
  public Collection<SentNotification> getSentNotifications() {
    return fetchList("sent notifications",
            "com.calravik.internal.list_sent_notifications",
            "com.calravik.internal.list_sent_notifications_response");
  }

  @Override
  public void enable() {
    // Sends "plot.addon.enable", then start_service, then records true in memory. disable mirrors
    // this with "plot.addon.disable", stop_service and false.
    Plot.executeWhenReady(new AddonActionBroadcast(context, "plot.addon.enable"));

    final Intent intent = createIntent();
    intent.setAction("com.calravik.internal.start_service");
    PlotUtils.handleBroadcastIntent("BasicPlotInterface", context, intent);

    enabledState = new SomeOption<>(true);
  }

  @Override
  public void disable() {
    Plot.executeWhenReady(new AddonActionBroadcast(context, "plot.addon.disable"));

    final Intent intent = createIntent();
    intent.setAction("com.calravik.internal.stop_service");
    PlotUtils.handleBroadcastIntent("BasicPlotInterface", context, intent);

    enabledState = new SomeOption<>(false);
  }

  @Override
  public Collection<SentGeotrigger> getSentGeotriggers() {
    return fetchList("sent geotriggers",
            "com.calravik.internal.list_sent_geotriggers",
            "com.calravik.internal.list_sent_geotriggers_response");
  }

  @Override
  public boolean isReady() {
    // Precedence is in-memory state, then the stored service flag, then false. For example, after
    // disable this returns false even if the stored flag is true.
    return enabledState.orElse(((ServicePreferences) storage).isServiceEnabled().orElse(false));
  }

  @Override
  public void updateLocation(Location location) {
    final Intent intent = createIntent();
    intent.setAction("com.calravik.test_location");
    intent.putExtra("location", location);

    PlotUtils.handleBroadcastIntent("BasicPlotInterface", context, intent);
  }

  @Override
  public void requestContextualPage(final RequestContextualPageCallback requestContextualPageCallback) {
    final Intent intent = createIntent();
    intent.setAction("com.calravik.internal.get_contextual_page");
    final AsynchronousBroadcastCaptureReceiver.AsynchronousBroadcastCaptureReceiverCallback callback =
            new AsynchronousBroadcastCaptureReceiver.AsynchronousBroadcastCaptureReceiverCallback() {
              @Override
              public void handle(Object result) {
                Option<String> content = EmptyOption.empty();
                // Only a non-empty String counts as a page; null, other types and "" all lead to
                // handleContextualPageNotFound.
                if(result instanceof  String && !String.valueOf(result).equals("")) {
                  content = new SomeOption<>(String.valueOf(result));
                }

                if (content.isEmpty()) {
                  requestContextualPageCallback.handleContextualPageNotFound();
                } else {
                  requestContextualPageCallback.handleContextualPageResponse(content.get());
                }
              }
            };

    // Nothing is returned here; the caller hears back only through requestContextualPageCallback.
    new AsynchronousBroadcastCaptureReceiver(
            context, "com.calravik.internal.get_contextual_page_response", intent, callback)
            .registerReceiverAndSendIntent();
  }

  @Override
  public void handleTrigger(Collection<Map<String, String>> triggers, TriggerType type, Map<String, String> customData) {
    final Intent intent = createIntent();
    intent.setAction("com.calravik.internal.external-region-trigger");

    // The trigger maps, type and custom data travel together as one TriggerData extra under
    // "request".
    final TriggerData request =
            new TriggerData(triggers, type, customData, false);
    intent.putExtra("request", request);
    PlotUtils.handleBroadcastIntent("BasicPlotInterface", context, intent);
  }

  /**
   * The callback is invoked from the Cancellable's cancel method, so it runs only when the
   * DatabaseThreadRunner calls that method, on whatever thread the runner uses; requestId works
   * the same way.
   */
  @Override
  public void requestUserData(final Plot.PlotCallback<Map<String, String>> callback) {
    ((DatabaseThreadRunner) executor).enqueue(new Cancellable() {
      @Override
      public void cancel() {
        callback.apply(((SettingsStore) dataStore).getProperties());
      }
    });
  }

  @Override
  public void requestId(final Plot.PlotCallback<String> callback) {
    ((DatabaseThreadRunner) executor).enqueue(new Cancellable() {
      @Override
      public void cancel() {
        callback.apply(locationStore.getDeviceId());
      }
    });
  }

  @Override
  public void stop() {
    // Only the clear_sent_notifications broadcast is sent; no local state changes, and sync below
    // does the same with clear_sent_geotriggers.
    final Intent intent = createIntent();
    intent.setAction("com.calravik.internal.clear_sent_notifications");
    PlotUtils.handleBroadcastIntent("BasicPlotInterface", context, intent);
  }

  @Override
  public void sync() {
    final Intent intent = createIntent();
    intent.setAction("com.calravik.internal.clear_sent_geotriggers");
    PlotUtils.handleBroadcastIntent("BasicPlotInterface", context, intent);
  }

  @Override
  public void setFeatureEnabled(final String advertisingId, boolean optOut) {
    // A null id is logged as a warning and nothing is sent; optOut is sent as given.
    if (advertisingId == null) {
      PlotLog.logWarning(context, "Plot", "Advertising id cannot be null");
      return;
    }

    final Intent intent = createIntent();
    final Bundle bundle = new Bundle();
    bundle.putString("advertiser_id", advertisingId);
    bundle.putBoolean("advertiser_opt_out", optOut);
    // setFeatureEnabled, setProperty and configure keep the default "com.calravik.settings"
    // action and put their payload under "keys".
    intent.putExtra("keys", bundle);

    PlotUtils.handleBroadcastIntent("BasicPlotInterface", context, intent);
  }

  @Override
  public void setProperty(String name, String value) {
    // If either value is null, a warning is logged and nothing is sent; otherwise the pair travels
    // as the two-element array [name, value].
    if (name == null || value == null) {
      PlotLog.logWarning(context, "Plot", "Segmentation property and/or value is set to null");
      return;
    }

    final String[] property = new String[]{name, value};

    final Intent intent = createIntent();
    final Bundle bundle = new Bundle();
    bundle.putStringArray("property", property);
    intent.putExtra("keys", bundle);

    PlotUtils.handleBroadcastIntent("BasicPlotInterface", context, intent);
  }

  @Override
  public Option<Long> getDelay() {
    final SharedPreferences preferences = ((ServicePreferences) storage).getPreferences();
    // contains is checked first, so a stored 0 comes back as Some(0) and only a missing key yields
    // empty.
    if (preferences.contains("PLOT_DATE_LOCATION_SERVICES_REQUESTED")) {
      return new SomeOption<>(
              preferences.getLong("PLOT_DATE_LOCATION_SERVICES_REQUESTED", 0)
      );
    }
    return EmptyOption.empty();
  }

  @Override
  public void configure(String publicToken,
                        Option<Integer> smallIcon, Option<Integer> accentColor,
                        String smallIconResourceName, String accentColorResourceName,
                        String notificationChannelName, Integer maxGeofencesMonitored,
                        boolean forceUpdate,
                        boolean startPlot,
                        Boolean emulatorTesting,
                        Option<Boolean> enableCombinedMonitoring,
                        Option<Boolean> enableBackgroundLocation) {
    final Intent intent = createIntent();
    final Bundle bundle = new Bundle();

    if (publicToken != null) {
      bundle.putString("public_token", publicToken);
    }

    // An explicit Option value wins over the resource name, and smallIcon and accentColor must
    // themselves be non-null Options. With neither set, the key is left out of the bundle.
    if (smallIcon.isPresent()) {
      bundle.putInt("small_icon", smallIcon.get());
    } else if (smallIconResourceName != null) {
      bundle.putInt("small_icon", PlotUtils.getDrawableResId(context, smallIconResourceName));
    }

    if (accentColor.isPresent()) {
      bundle.putInt("accent_color", accentColor.get());
    } else if (accentColorResourceName != null) {
      // The 0 passed here is the fallback colour handed to parseColorOrResource.
      bundle.putInt("accent_color", PlotUtils.parseColorOrResource(context, accentColorResourceName, 0));
    }

    if (maxGeofencesMonitored != null) {
      bundle.putInt("max_geofences_monitored", maxGeofencesMonitored);
    }

    // force_update, start_plot and debug_enabled are always written; the other keys appear only
    // when supplied, so in the bundle an unset value differs from false.
    bundle.putBoolean("force_update", forceUpdate);
    bundle.putBoolean("start_plot", startPlot);

    if (notificationChannelName != null) {
      bundle.putString("notification_channel_name", notificationChannelName);
    }

    if (emulatorTesting != null) {
      bundle.putBoolean("emulator_testing", emulatorTesting);
    }

    if (enableBackgroundLocation.isPresent()) {
      bundle.putBoolean("enable_background_location", enableBackgroundLocation.get());
    }

    if (enableCombinedMonitoring.isPresent()) {
      bundle.putBoolean("enable_combined_monitoring", enableCombinedMonitoring.get());
    }

    bundle.putBoolean("debug_enabled", debugEnabled);

    intent.putExtra("keys", bundle);

    PlotUtils.handleBroadcastIntent("BasicPlotInterface", context, intent);
  }

  public final Intent createIntent() {
    // The explicit component makes these intents target PlotBroadcastHandler; the
    // "com.calravik.settings" action stays unless a caller calls setAction.
    return new Intent("com.calravik.settings", null, context, PlotBroadcastHandler.class);
  }

  @SuppressWarnings("unchecked")
  public final <T> Collection<T> fetchList(String description, String action, String resultAction) {
    try {
      final Intent intent = createIntent();
      intent.setAction(action);
      return Collections.unmodifiableList((List<T>) new CaptureReceiver(context, resultAction, intent).awaitResult());
    } catch (Exception e) {
      PlotLog.logError(context, "BasicPlotInterface", "Failed to retrieve " + description, e);
      return Collections.emptyList();
    }
  }
}

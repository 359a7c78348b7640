/*
 * Handles the seven intent actions listed by getTags: handle routes each one to applySettings,
 * startService, a stop branch, sendLog, a test-location branch or a foreground refresh. Settings
 * arrive in a "keys" bundle and are written to the SettingsStore held in settingsStore. Several
 * changes notify the EventListener in monitor, passing a PlotContext option fetched from
 * requestCallback and deleted right after the call. The monitor field is public and not set by the
 * constructor, so it must be assigned before any branch that calls it runs. After storing
 * settings, applySettings logs a phone_state event when stored app or device details differ from
 * the current ones.
 */
package com.calravik.retail.android.context;

import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.app.PendingIntent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.calravik.retail.android.EmulatorTestingService;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.core.files.LogArchiver;
import com.calravik.retail.android.core.files.LogExporter;
import com.calravik.retail.android.core.events.EventListener;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.device.AppInfo;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.device.NotificationSource;
import com.calravik.retail.android.device.StickyNotificationFactory;
import com.calravik.retail.android.core2.LogSink;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.LockFactory;
import com.calravik.retail.android.internal.util.ValueCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The action strings returned by getTags are the same literals that handle compares against
 * intent.getAction(). An intent with any other action falls through every branch and does nothing.
 */
public class SettingsService implements IntentHandler {
    /**
     * Stored in place of the caller's activity list when the running app's package name is the
     * test app package.
     */
    public static final String[] TRANSITION_ACTIVITIES = new String[]{"ENTER-STILL", "EXIT-STILL"};
    public final Context context;
    public final Clock clock;
    /**
     * Receives the enable_service and disable_service events, each logged with the current
     * foreground context.
     */
    public final EventStore tracker;
    public final LockFactory taskExecutor;
    /**
     * Declared as LogSource but cast to SettingsStore at every use. An instance of another
     * LogSource type fails with ClassCastException on first use.
     */
    public final LogSource settingsStore;
    /**
     * Cast to LogArchiver in sendLog, both for building the detailed archive and for reaching its
     * fileLister.
     */
    public final LogSink logExporter;
    /**
     * Cast to PhoneStateTracker at the end of applySettings to compare and report app and device
     * details.
     */
    public final NotificationListener serviceHolder;
    /**
     * Cast to StickyNotificationFactory wherever the fake-location notification is posted.
     */
    public final NotificationSource notificationFactory;
    /**
     * Cast to StickyNotificationHandler when emulator testing is switched on together with debug
     * mode.
     */
    public final Callbacks emulatorConnectorFactory;
    /**
     * Gates only the detailed path of sendLog. When false, a detailed request goes straight to the
     * "No log file" toast.
     */
    public final boolean logExportEnabled;
    /**
     * Fallback for max_geofences_monitored, used when that key is present but Bundle.getInt cannot
     * read it as an int.
     */
    public final int maxGeofences;
    /**
     * Supplies the foreground PlotContext option before each monitor call and deletes it
     * afterwards.
     */
    public NotificationStore requestCallback;
    public EventListener monitor;

    /**
     * Every reference argument is null-checked before any field is set; monitor is not a parameter
     * and stays null until assigned from outside.
     */
    public SettingsService(Context context, Clock clock, EventStore tracker, NotificationListener serviceHolder, LockFactory taskExecutor, LogSource settingsStore, LogSink logExporter, NotificationSource notificationFactory, Callbacks emulatorConnectorFactory, NotificationStore requestCallback, int maxGeofences, boolean logExportEnabled) {
        PlotUtils.checkNotNull(context);
        PlotUtils.checkNotNull(clock);
        PlotUtils.checkNotNull(tracker);
        PlotUtils.checkNotNull(serviceHolder);
        PlotUtils.checkNotNull(taskExecutor);
        PlotUtils.checkNotNull(settingsStore);
        PlotUtils.checkNotNull(logExporter);
        PlotUtils.checkNotNull(notificationFactory);
        PlotUtils.checkNotNull(emulatorConnectorFactory);
        PlotUtils.checkNotNull(requestCallback);
        this.context = context;
        this.clock = clock;
        this.tracker = tracker;
        this.serviceHolder = serviceHolder;
        this.taskExecutor = taskExecutor;
        this.settingsStore = settingsStore;
        this.logExporter = logExporter;
        this.maxGeofences = maxGeofences;
        this.notificationFactory = notificationFactory;
        this.emulatorConnectorFactory = emulatorConnectorFactory;
        this.logExportEnabled = logExportEnabled;
        this.requestCallback = requestCallback;
    }

    @Override
    public Collection<String> getTags() {
        return Arrays.asList("com.calravik.settings", "com.calravik.sendlog", "com.calravik.sendlog_detailed", "com.calravik.internal.stop_service", "com.calravik.internal.start_service", "com.calravik.test_location", "com.calravik.internal.foreground_update");
    }

    /**
     * Each recognised bundle key is handled independently, in a fixed order, and absent keys leave
     * their stored value untouched. restartMonitoring collects reasons to restart monitoring.
     * wasEnabled records that startService already ran in this call, which suppresses the later
     * start_plot and restart steps.
     */
    public final void applySettings(Bundle bundle, CallCompletion completion) {
        boolean restartMonitoring = false;
        // Read once, before any key is applied, so later checks see the state from the start of
        // the call. An empty option is treated as a first run.
        final Option<Boolean> serviceEnabled = ((SettingsStore) settingsStore).getBooleanSetting("PLOT_SERVICE_ENABLED");
        boolean wasEnabled = false;

        // First run with enable_on_first_run set: startService records the service as enabled and
        // notifies monitor itself.
        if (serviceEnabled.isEmpty() && bundle.getBoolean("enable_on_first_run", false)) {
            wasEnabled = true;
            startService(completion);
        }

        if (bundle.containsKey("small_icon")) {
            // Bundle.getInt returns the default 0 only when the present value is not an int.
            int icon = bundle.getInt("small_icon", 0);
            ((SettingsStore) settingsStore).putInt("PLOT_SMALL_ICON", icon);
        }

        if (bundle.containsKey("accent_color")) {
            int color = bundle.getInt("accent_color", 0);
            ((SettingsStore) settingsStore).putInt("PLOT_ACCENT_COLOR", color);
        }

        if (bundle.containsKey("max_geofences_monitored")) {
            // For example, a bundle holding 50 stores 50; a non-int value stores
            // this.maxGeofences.
            int max = bundle.getInt("max_geofences_monitored", this.maxGeofences);
            ((SettingsStore) settingsStore).putInt("PLOT_MAX_GEOFENCES_MONITORED", max);
        }

        if (bundle.containsKey("public_token")) {
            final Option<String> currentKey = ((SettingsStore) settingsStore).getSetting("PLOT_PUBLIC_KEY");
            final String newKey = bundle.getString("public_token");

            // Stored key "abc" with new token "abc" does nothing. With new token "xyz" the key is
            // replaced, and so is any key when none was stored. A null token never equals the
            // stored string, so it is written.
            if (currentKey.isEmpty() || !currentKey.get().equals(newKey)) {
                // Replacing an existing key refreshes monitoring immediately through onRefresh.
                // Setting the first key only marks a restart, which the final block performs only
                // if the service flag is true.
                if (!currentKey.isEmpty()) {
                    Option<PlotContext> currentContext = requestCallback.getNotificationsByType(TriggerType2.TRIGGER_FOREGROUND, SettingsService.class);
                    monitor.onRefresh(completion, currentContext);
                    requestCallback.deleteNotifications(currentContext);
                } else {
                    restartMonitoring = true;
                }

                ((SettingsStore) settingsStore).putString("PLOT_PUBLIC_KEY", newKey);
            }
        }

        if (bundle.containsKey("notification_channel_name")) {
            String channelName = bundle.getString("notification_channel_name");
            // The literal "*NULL*" is handled exactly like a null value: the stored channel name
            // is deleted instead of overwritten.
            if ("*NULL*".equals(channelName)) {
                channelName = null;
            }
            // This local variable shadows the field for the rest of the block, already cast to
            // SettingsStore.
            final SettingsStore settingsStore = (SettingsStore) this.settingsStore;
            if (channelName == null) {
                settingsStore.deleteSetting("PLOT_NOTIFICATION_CHANNEL_NAME");
            } else {
                settingsStore.putString("PLOT_NOTIFICATION_CHANNEL_NAME", channelName);
            }
        }

        if (bundle.containsKey("advertiser_id")) {
            final Option<String> currentId = ((SettingsStore) settingsStore).getSetting("PLOT_ADVERTISER_ID");
            final String newId = bundle.getString("advertiser_id");
            // Writes only when no id is stored or the new id differs, so an identical value causes
            // no store write.
            if (currentId.isEmpty() || !currentId.get().equals(newId)) {
                ((SettingsStore) settingsStore).putString("PLOT_ADVERTISER_ID", newId);
            }
        }

        if (bundle.containsKey("advertiser_opt_out")) {
            final Option<Boolean> currentOptOut = ((SettingsStore) settingsStore).getBooleanSetting("PLOT_ADVERTISER_OPT_OUT");
            // A present but non-boolean value reads as false. The flag is stored as the string
            // "true" or "false" and read back with getBooleanSetting.
            final Boolean newOptOut = bundle.getBoolean("advertiser_opt_out", false);
            if (currentOptOut.isEmpty() || !currentOptOut.get().equals(newOptOut)) {
                ((SettingsStore) settingsStore).putString("PLOT_ADVERTISER_OPT_OUT", newOptOut ? "true" : "false");
            }
        }

        if (bundle.containsKey("property")) {
            Map<String, String> properties = ((SettingsStore) settingsStore).getProperties();
            // Expects at least a two-element array, key first and value second. A shorter or
            // missing array throws here, and handle's catch logs the failure; every key processed
            // before this point has already been stored.
            String[] pair = bundle.getStringArray("property");
            String key = pair[0];
            String value = pair[1];
            PlotLog.logDebug(this.context, EmptyOption.empty(), "SettingsService", "Setting segmentation property: %s:%s", key, value);

            // A new or changed property is stored, the beacon notification version is cleared,
            // monitor.onEvent runs, a notification update is forced, and a restart is marked. An
            // identical pair changes nothing.
            if (!properties.containsKey(key) || !value.equals(properties.get(key))) {
                restartMonitoring = true;
                ((SettingsStore) settingsStore).putProperty(key, value, false);

                ((SettingsStore) settingsStore).deleteSetting("PLOT_BEACON_NOTIFICATION_VERSION");
                monitor.onEvent(completion);
                ((SettingsStore) settingsStore).setNotificationsForceUpdate(true);
            }
        }

        if (bundle.containsKey("force_update")) {
            // Combined with OR, so a false force_update never cancels a restart requested by an
            // earlier key.
            restartMonitoring |= bundle.getBoolean("force_update");
        }

        if (bundle.containsKey("debug_enabled")) {
            // Stored first, so the emulator_testing step further down reads the new value when
            // both keys arrive in the same bundle.
            final boolean enabled = bundle.getBoolean("debug_enabled");
            ((SettingsStore) settingsStore).putString("PLOT_DEBUG_ENABLED", enabled ? "true" : "false");

            final Option<Integer> smallIcon = ((SettingsStore) settingsStore).getIntSetting("PLOT_SMALL_ICON");
            // Turning debug on while a test location is stored posts the fake-location warning
            // under id 10000. The test_location branch uses the same id, so either post replaces
            // the other.
            if (enabled) {
                final Option<LocationWithAccuracy> testLocation = ((SettingsStore) settingsStore).getTestLocation();
                if (!testLocation.isEmpty()) {
                    StickyNotificationFactory stickyNotificationFactory = (StickyNotificationFactory) this.notificationFactory;
                    Option<String> appName = stickyNotificationFactory.getAppNameOrDefault();
                    final Notification notification = stickyNotificationFactory.createNotification(appName, EmptyOption.<PendingIntent>empty(), "You are using fake location testing (uses more battery)", smallIcon);
                    stickyNotificationFactory.notificationManager.notify(10000, notification);
                }
            }
        }

        if (bundle.containsKey("enable_background_location")) {
            final boolean enabled = bundle.getBoolean("enable_background_location");
            ((SettingsStore) settingsStore).putString("PLOT_BACKGROUND_LOCATION_ENABLED", enabled ? "true" : "false");
        }

        if (bundle.containsKey("emulator_testing")) {
            final boolean enabled = bundle.getBoolean("emulator_testing");
            ((SettingsStore) settingsStore).putString("PLOT_EMULATOR_TESTING", enabled ? "true" : "false");

            // The debug flag is read back from the store rather than from the bundle, so an
            // earlier debug_enabled key in this bundle counts, as does a value saved before this
            // call.
            final boolean debugEnabled = ((SettingsStore) settingsStore).getBooleanSetting("PLOT_DEBUG_ENABLED").orElse(false);
            if (debugEnabled && enabled) {
                // Created whether or not the permission check passes, but used only by the delayed
                // TimeoutCallback.
                TimerActionTask timerActionTask = new TimerActionTask(this);
                StickyNotificationHandler connector = (StickyNotificationHandler) emulatorConnectorFactory;
                // Without foreground permission, emulator testing is stored as enabled but no
                // service is started or bound.
                if (connector.hasForegroundPermission()) {
                    // The same intent both starts the sticky service and binds to it. The binding
                    // connection carries the stored small icon for the service's notification.
                    Intent intent = new Intent(null, null, connector.context, EmulatorTestingService.class);
                    connector.startStickyService(intent);
                    Option<Integer> smallIcon = ((SettingsStore) connector.eventLogger).getIntSetting("PLOT_SMALL_ICON");
                    connector.context.bindService(intent, new EmulatorNotificationConnection(connector, smallIcon), Context.BIND_AUTO_CREATE);
                    // The follow-up task is scheduled only once per connector
                    if (!connector.followUpScheduled) {
                        // The flag is set before enqueueing, so repeated calls on the same
                        // connector queue only one TimeoutCallback, which runs after a delay of
                        // 5000.
                        connector.followUpScheduled = true;
                        ((DatabaseThreadRunner) connector.settings).enqueueDelayed(new TimeoutCallback(connector, timerActionTask), 5000);
                    }
                }
            }
        }

        if (bundle.containsKey("enable_combined_monitoring")) {
            final boolean enabled = bundle.getBoolean("enable_combined_monitoring");
            ((SettingsStore) settingsStore).putString("PLOT_USE_AWARENESS", enabled ? "true" : "false");
        }

        // Acts only when startService did not run in this call, the service flag was already
        // stored, and start_plot is true. It then calls onUpdate with the foreground context.
        if (bundle.containsKey("start_plot") && !wasEnabled) {
            final boolean enabled = bundle.getBoolean("start_plot");
            if (!serviceEnabled.isEmpty() && enabled) {
                Option<PlotContext> currentContext = requestCallback.getNotificationsByType(TriggerType2.TRIGGER_FOREGROUND, SettingsService.class);
                monitor.onUpdate(completion, currentContext);
                requestCallback.deleteNotifications(currentContext);
            }
        }

        if (bundle.containsKey("add_main_activity_to_back_stack")) {
            final boolean enabled = bundle.getBoolean("add_main_activity_to_back_stack");
            ((SettingsStore) settingsStore).putString("PLOT_ADD_MAIN_ACTIVITY_TO_BACK_STACK", enabled ? "true" : "false");
        }

        if (bundle.containsKey("show_sticky_notification")) {
            final String stickyMode = bundle.getString("show_sticky_notification");
            ((SettingsStore) settingsStore).putString("PLOT_SHOW_STICKY_NOTIFICATION", stickyMode);
        }

        if (bundle.containsKey("sticky_notification_text")) {
            final String text = bundle.getString("sticky_notification_text");
            ((SettingsStore) settingsStore).putString("PLOT_STICKY_NOTIFICATION_TEXT", text);
        }

        if (bundle.containsKey("enable_transition_recognition")) {
            final boolean enabled = bundle.getBoolean("enable_transition_recognition");
            // In the test app package the flag is always stored as "true", whatever the bundle
            // says.
            if (PlotUtils.isPackageName(context, "com.calravik.retail.android.testapp")) {
                ((SettingsStore) settingsStore).putString("PLOT_ENABLED_TRANSITION_RECOGNITION", "true");
            } else {
                ((SettingsStore) settingsStore).putString("PLOT_ENABLED_TRANSITION_RECOGNITION", enabled ? "true" : "false");
            }
        }

        if (bundle.containsKey("transition_recognition_activities")) {
            final ArrayList<String> activities = bundle.getStringArrayList("transition_recognition_activities");
            if (PlotUtils.isPackageName(context, "com.calravik.retail.android.testapp")) {
                Arrays.asList(TRANSITION_ACTIVITIES);
                ((SettingsStore) settingsStore).setTransitionRecognitionActivities(Arrays.asList(TRANSITION_ACTIVITIES));
            } else {
                ((SettingsStore) settingsStore).setTransitionRecognitionActivities(activities);
            }
        }

        if (bundle.containsKey("private_mode")) {
            bundle.getBoolean("private_mode");
            final boolean enabled = bundle.getBoolean("private_mode");
            ((SettingsStore) settingsStore).putString("PLOT_PRIVATE_MODE", enabled ? "true" : "false");
        }

        // Restart example: a changed property sets restartMonitoring; if the service flag was true
        // and this was not a first run, onEnter2 runs once here with a fresh context, however many
        // keys asked for a restart.
        if (!wasEnabled && restartMonitoring && serviceEnabled.orElse(false)) {
            Option<PlotContext> currentContext = requestCallback.getNotificationsByType(TriggerType2.TRIGGER_FOREGROUND, SettingsService.class);
            monitor.onEnter2(completion, currentContext);
            requestCallback.deleteNotifications(currentContext);
        }

        // Report the phone state again when any stored app or device detail differs from the current one
        PhoneStateTracker reporter = (PhoneStateTracker) serviceHolder;
        // The reporter's own preferences are read here, not the settingsStore field, so every
        // comparison below uses the values that the reporter's store holds.
        SettingsStore reporterSettings = (SettingsStore) reporter.preferences;
        Option<String> storedAppName = reporterSettings.getSetting("PLOT_APP_NAME");
        Option<String> storedAppVersion = reporterSettings.getSetting("PLOT_APP_VERSION");
        Option<String> storedPlatform = reporterSettings.getSetting("PLOT_PLATFORM");
        Option<String> storedPlatformVersion = reporterSettings.getSetting("PLOT_PLATFORM_VERSION");
        Option<String> storedFramework = reporterSettings.getSetting("PLOT_FRAMEWORK");
        Option<String> storedFrameworkVersion = reporterSettings.getSetting("PLOT_FRAMEWORK_VERSION");
        Option<String> storedManufacturer = reporterSettings.getSetting("PLOT_HARDWARE_MANUFACTURER");
        Option<String> storedModel = reporterSettings.getSetting("PLOT_HARDWARE_MODEL");
        Option<String> storedPlotVersion = reporterSettings.getSetting("PLOT_PLOT_VERSION");
        Option<String> storedPublicKey = reporterSettings.getSetting("PLOT_PUBLIC_KEY");
        Option<Boolean> storedNotificationFilter = reporterSettings.getBooleanSetting("PLOT_NOTIFICATION_FILTER");
        Option<Boolean> storedCustomNotificationHandler = reporterSettings.getBooleanSetting("PLOT_CUSTOM_NOTIFICATION_HANDLER");
        Option<Boolean> storedCustomGeotriggerHandler = reporterSettings.getBooleanSetting("PLOT_CUSTOM_GEOTRIGGER_HANDLER");
        Option<Integer> storedPlayServicesVersion = reporterSettings.getIntSetting("PLOT_GOOGLE_PLAY_SERVICES_VERSION");
        Option<Boolean> storedEventFilter = reporterSettings.getBooleanSetting("PLOT_EVENT_FILTER");
        // Filled lazily from the stored public key on the first call, then compared with
        // storedPublicKey. A public key replaced earlier in this call makes them differ and forces
        // a report.
        if (reporter.cachedServicesEnabled == null) {
            reporter.cachedServicesEnabled = reporterSettings.getSetting("PLOT_PUBLIC_KEY");
        }
        AppInfo appInfo = (AppInfo) reporter.settings;
        String appName = appInfo.getAppName();
        String appVersion = appInfo.getAppVersion();
        String release = Build.VERSION.RELEASE;
        // A null release string is reported and stored as "unknown".
        String platformVersion = release == null ? "unknown" : release;
        String framework = appInfo.getPlatform();
        String frameworkVersion = appInfo.getPlatformVersion();
        String manufacturer = appInfo.getManufacturer();
        String model = appInfo.getModel();
        // Each flag records whether the app declares a receiver for the given action, or any
        // open-notification receiver, as looked up from the app's context.
        boolean hasNotificationFilter = !AppInfo.findReceiverClass("plot.FilterNotifications", EmptyOption.empty(), appInfo.context).isEmpty();
        boolean hasCustomNotificationHandler = PlotUtils.countOpenNotificationReceivers(appInfo.context) > 0;
        boolean hasCustomGeotriggerHandler = !AppInfo.findReceiverClass("plot.HandleGeotriggers", EmptyOption.empty(), appInfo.context).isEmpty();
        boolean combinedMonitoring = reporterSettings.getBooleanSetting("PLOT_USE_AWARENESS").orElse(false);
        boolean hasEventFilter = AppInfo.findReceiverClass("plot.FilterEvents", EmptyOption.empty(), appInfo.context).isPresent();
        // Any missing stored value or any mismatch triggers a report. Platform is compared with
        // the literal "Android" because that is the value stored. The Play Services version is
        // compared as Option objects, so two empty options count as equal. Combined monitoring is
        // reported but never compared, so changing it alone sends no report.
        if (storedAppName.isEmpty() || storedAppVersion.isEmpty() || storedPlatform.isEmpty() || storedPlatformVersion.isEmpty()
                || storedManufacturer.isEmpty() || storedModel.isEmpty() || storedFramework.isEmpty() || storedFrameworkVersion.isEmpty()
                || !storedAppName.get().equals(appName) || !storedAppVersion.get().equals(appVersion)
                || !storedPlatform.get().equals("Android") || !storedPlatformVersion.get().equals(platformVersion)
                || !storedManufacturer.get().equals(manufacturer) || !storedModel.get().equals(model)
                || storedPlotVersion.isEmpty() || !storedPlotVersion.get().equals(reporter.key)
                || !reporter.cachedServicesEnabled.equals(storedPublicKey) || !storedFramework.get().equals(framework)
                || !storedFrameworkVersion.get().equals(frameworkVersion)
                || !storedPlayServicesVersion.equals(reporter.lastLocationCount)
                || storedNotificationFilter.isEmpty() || storedNotificationFilter.get().booleanValue() != hasNotificationFilter
                || storedCustomNotificationHandler.isEmpty() || storedCustomNotificationHandler.get().booleanValue() != hasCustomNotificationHandler
                || storedCustomGeotriggerHandler.isEmpty() || storedCustomGeotriggerHandler.get().booleanValue() != hasCustomGeotriggerHandler
                || storedEventFilter.isEmpty() || storedEventFilter.get().booleanValue() != hasEventFilter) {
            // The cache is updated before logging, so the next call compares against the key that
            // was just reported.
            reporter.cachedServicesEnabled = storedPublicKey;
            HashMap<String, String> phoneState = new HashMap<>(14);
            phoneState.put("app_name", appName);
            phoneState.put("app_version", appVersion);
            phoneState.put("platform", "Android");
            phoneState.put("platform_version", platformVersion);
            phoneState.put("framework", framework);
            phoneState.put("framework_version", frameworkVersion);
            phoneState.put("plot_version", reporter.key);
            phoneState.put("hardware_manufacturer", manufacturer);
            phoneState.put("hardware_model", model);
            phoneState.put("has_notification_filter", reporter.toYesNo(hasNotificationFilter));
            phoneState.put("has_custom_notification_handler", reporter.toYesNo(hasCustomNotificationHandler));
            phoneState.put("has_custom_geotrigger_handler", reporter.toYesNo(hasCustomGeotriggerHandler));
            // An absent Play Services version is sent as the string "()"; otherwise the number is
            // converted to text.
            phoneState.put("google_play_services_version", reporter.lastLocationCount.isEmpty() ? "()" : "" + String.valueOf(reporter.lastLocationCount.get()));
            phoneState.put("combined_monitoring", reporter.toYesNo(combinedMonitoring));
            phoneState.put("has_event_filter", reporter.toYesNo(hasEventFilter));
            // The event is logged before the stored values are rewritten. If logging throws,
            // nothing is stored and the next call reports again.
            reporter.eventTracker.logEvent("phone_state", new Date(), phoneState);
            reporterSettings.putString("PLOT_APP_NAME", appName);
            reporterSettings.putString("PLOT_APP_VERSION", appVersion);
            reporterSettings.putString("PLOT_PLATFORM", "Android");
            reporterSettings.putString("PLOT_PLATFORM_VERSION", platformVersion);
            reporterSettings.putString("PLOT_FRAMEWORK", framework);
            reporterSettings.putString("PLOT_FRAMEWORK_VERSION", frameworkVersion);
            reporterSettings.putString("PLOT_HARDWARE_MANUFACTURER", manufacturer);
            reporterSettings.putString("PLOT_HARDWARE_MODEL", model);
            reporterSettings.putString("PLOT_PLOT_VERSION", reporter.key);
            reporterSettings.putString("PLOT_NOTIFICATION_FILTER", hasNotificationFilter ? "true" : "false");
            reporterSettings.putString("PLOT_EVENT_FILTER", hasEventFilter ? "true" : "false");
            reporterSettings.putString("PLOT_CUSTOM_NOTIFICATION_HANDLER", hasCustomNotificationHandler ? "true" : "false");
            reporterSettings.putString("PLOT_CUSTOM_GEOTRIGGER_HANDLER", hasCustomGeotriggerHandler ? "true" : "false");
            // An absent version deletes the stored setting, so the next comparison sees two empty
            // options and finds no change.
            Option<Integer> playServicesVersion = reporter.lastLocationCount;
            if (playServicesVersion.isEmpty()) {
                reporterSettings.deleteSetting("PLOT_GOOGLE_PLAY_SERVICES_VERSION");
            } else {
                reporterSettings.putInt("PLOT_GOOGLE_PLAY_SERVICES_VERSION", playServicesVersion.get().intValue());
            }
        }
        // Registered on every call, whether or not a phone_state report was sent.
        reporter.monitor.observePermission(new LocationServicesListener(reporter));
    }

    /**
     * Example: with the flag false, it logs enable_service, sets the flag, then calls both
     * onUpdate and onEnter2. With the flag already true, only onUpdate runs. In both cases the
     * context option is deleted afterwards.
     */
    public final void startService(final CallCompletion completion) {
        boolean wasEnabled = ((SettingsStore) settingsStore).getBooleanSetting("PLOT_SERVICE_ENABLED").orElse(false);
        Option<PlotContext> context = requestCallback.getNotificationsByType(TriggerType2.TRIGGER_FOREGROUND, SettingsService.class);
        if (!wasEnabled) {
            Date now = new Date();
            tracker.logEventWithContext("enable_service", now, new HashMap<String, String>(), context);
        }
        PlotLog.logDebug(this.context, context, "SettingsService", "Enabling Acme plugin.");
        ((SettingsStore) settingsStore).setServiceEnabled(true);
        monitor.onUpdate(completion, context);
        if (!wasEnabled) {
            monitor.onEnter2(completion, context);
        }
        requestCallback.deleteNotifications(context);
    }

    /**
     * The detailed path with export enabled archives plot.log synchronously and passes the result
     * to the callback. The detailed path with export disabled passes an empty option. The plain
     * path hands the callback to a LogExporter registered on the archiver's fileLister.
     */
    public final void sendLog(final boolean detailed) {
        final ValueCallback<Option<File>> callback = new ValueCallback<Option<File>>() {
            @Override
            public void accept(Option<File> fileOption) {
                // An empty option, from a disabled export or a failed archive, only shows a toast.
                if (fileOption.isEmpty()) {
                    Toast.makeText(context, "No log file is available.", Toast.LENGTH_LONG).show();
                } else {
                    File file = fileOption.get();
                    try {
                        // The content URI authority is the app-qualified form of
                        // "plot.debuglogprovider", followed by "/gzip/" and the archive's file
                        // name.
                        String provider = PlotUtils.packageQualifiedAction(SettingsService.this.context, "plot.debuglogprovider");
                        Intent intent = new Intent("android.intent.action.SEND");
                        if (detailed) {
                            intent.putExtra("android.intent.extra.SUBJECT", "AcmePlugin-DetailedLog.log.gz");
                            intent.putExtra("android.intent.extra.TEXT", "Hi,\nThis file contains the detailed log from your Android device.");
                        } else {
                            intent.putExtra("android.intent.extra.SUBJECT", "AcmePlugin-DebugLog.log.gz");
                            intent.putExtra("android.intent.extra.TEXT", "Hi,\nThis file contains the debug log from your Android device.\n\nKind Regards,\nAcme Labs");
                        }
                        intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://" + provider + "/gzip/" + file.getName()));
                        // Required because context may not be an Activity, and Android refuses to
                        // start an activity from a non-Activity context without
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setType("application/x-gzip");
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "Found no application to send file with.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        if (detailed && logExportEnabled) {
            // Compress the plain log file into a gzip archive in the cache directory
            LogArchiver archiver = (LogArchiver) logExporter;
            String cacheDir = String.valueOf(archiver.context.getCacheDir());
            String separator = File.separator;
            String archivePath = cacheDir + separator + "plot.log.gz";
            // Removes any earlier archive at the same path before the new one is written; the
            // result of delete is not checked.
            new File(archivePath).delete();
            ArrayList<File> logFiles = new ArrayList<>();
            logFiles.add(new File(archiver.context.getCacheDir() + separator + "plot.log"));
            Option<File> archive;
            try {
                // Archives the single cache file plot.log, with an empty first collection, into
                // plot.log.gz in the cache directory.
                archiver.writeArchive(Collections.emptyList(), logFiles, archivePath);
                archive = new SomeOption<>(new File(archivePath));
            } catch (IOException e) {
                PlotLog.logError(archiver.context, "PublicLogExporter", "Failed to mail log.", e);
                archive = EmptyOption.empty();
            }
            callback.accept(archive);
        } else if (detailed && !logExportEnabled) {
            callback.accept(EmptyOption.<File>empty());
        } else {
            ((LogArchiver) logExporter).fileLister.observePermission(new LogExporter((LogArchiver) logExporter, true, callback));
        }
    }

    /**
     * Only the settings and start_service branches catch and log exceptions. Exceptions from the
     * other branches reach the caller.
     */
    @Override
    public void handle(final Intent intent, CallCompletion completion) {
        if ("com.calravik.settings".equals(intent.getAction())) {
            // A missing "keys" extra gives a null bundle, whose first dereference inside
            // applySettings throws and is logged by the catch below.
            final Bundle settings = intent.getBundleExtra("keys");
            try {
                applySettings(settings, completion);
            } catch (Exception e) {
                PlotLog.logError(this.context, "SettingsService", "Failed to apply settings.", e);
            }
        } else if ("com.calravik.internal.start_service".equals(intent.getAction())) {
            try {
                startService(completion);
            } catch (Exception e) {
                PlotLog.logError(this.context, "SettingsService", "Failed to start service.", e);
            }
        } else if ("com.calravik.internal.stop_service".equals(intent.getAction())) {
            // Mirrors startService: disable_service is logged only when the flag was true, then
            // the flag is cleared and monitor.onExit runs. onExit is the only monitor call here
            // made without the context option.
            Option<PlotContext> currentContext = requestCallback.getNotificationsByType(TriggerType2.TRIGGER_FOREGROUND, SettingsService.class);
            boolean wasEnabled = ((SettingsStore) this.settingsStore).getBooleanSetting("PLOT_SERVICE_ENABLED").orElse(false);
            if (wasEnabled) {
                Date now = new Date();
                HashMap<String, String> fields = new HashMap<>();
                this.tracker.logEventWithContext("disable_service", now, fields, currentContext);
            }

            PlotLog.logDebug(this.context, currentContext, "SettingsService", "Disabling Acme plugin.");
            ((SettingsStore) settingsStore).setServiceEnabled(false);
            monitor.onExit(completion);
            requestCallback.deleteNotifications(currentContext);
        } else if ("com.calravik.sendlog".equals(intent.getAction())) {
            sendLog(false);
        } else if ("com.calravik.sendlog_detailed".equals(intent.getAction())) {
            sendLog(true);
        } else if ("com.calravik.test_location".equals(intent.getAction())) {
            // The extra must be a Location, whose latitude, longitude and accuracy are all read
            // before anything is stored.
            final Location location = intent.getParcelableExtra("location");

            Option<PlotContext> contextOption = requestCallback.getNotificationsByType(TriggerType2.TRIGGER_FOREGROUND, SettingsService.class);
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            float accuracy = location.getAccuracy();

            PlotLog.logDebug(this.context, contextOption, "SettingsService", "Registering fake location: %.2f,%.2f", location.getLatitude(), location.getLongitude());
            SettingsStore testSettings = (SettingsStore) this.settingsStore;
            testSettings.putDouble("PLOT_TEST_LOCATION_LATITUDE", lat);
            testSettings.putDouble("PLOT_TEST_LOCATION_LONGITUDE", lng);
            // Latitude and longitude are stored as doubles, but accuracy is stored as its decimal
            // string.
            testSettings.putString("PLOT_TEST_LOCATION_ACCURACY", "" + accuracy);

            Option<Boolean> debugEnabled = ((SettingsStore) settingsStore).getBooleanSetting("PLOT_DEBUG_ENABLED");
            // The location is always saved, but the warning notification and the onEnter2 call
            // happen only in debug mode.
            if (debugEnabled.orElse(false)) {
                final Option<Integer> smallIcon = ((SettingsStore) settingsStore).getIntSetting("PLOT_SMALL_ICON");

                StickyNotificationFactory stickyNotificationFactory = (StickyNotificationFactory) this.notificationFactory;
                Option<String> appName = stickyNotificationFactory.getAppNameOrDefault();
                final Notification notification = stickyNotificationFactory.createNotification(appName, EmptyOption.<PendingIntent>empty(), "You are using fake location testing (uses more battery)", smallIcon);
                stickyNotificationFactory.notificationManager.notify(10000, notification);

                monitor.onEnter2(completion, contextOption);
            }

            requestCallback.deleteNotifications(contextOption);
        } else if ("com.calravik.internal.foreground_update".equals(intent.getAction())) {
            // Unconditionally calls onEnter2 with a fresh foreground context and deletes that
            // context afterwards.
            Option<PlotContext> context = requestCallback.getNotificationsByType(TriggerType2.TRIGGER_FOREGROUND, SettingsService.class);
            monitor.onEnter2(completion, context);
            requestCallback.deleteNotifications(context);
        }
    }
}

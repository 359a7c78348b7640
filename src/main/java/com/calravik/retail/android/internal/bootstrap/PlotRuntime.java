/*
 * Builds one process-wide runtime that creates and wires the SDK's storage, location, matching,
 * notification and upload components, and hands them out through a bridge object and a connector
 * factory. getInterface first creates the singleton under instanceLock, then under interfaceLock
 * runs initialize(), which opens the database, registers schema migrations and creates the stores
 * before calling the lazy getters that build everything else. Each getter builds its component on
 * first call and caches it in a public field, and the getters call one another, so the order of
 * steps in initialize() decides which fields are still null when a constructor reads them. Every
 * component that handles intents is entered in clientRegistry under each of its tags.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.context.Bindable;
import com.calravik.retail.android.context.Callbacks;
import com.calravik.retail.android.context.ContextualPageService;
import com.calravik.retail.android.context.DataUpdater;
import com.calravik.retail.android.context.MatchRunHandler;
import com.calravik.retail.android.context.NotificationListener;
import com.calravik.retail.android.context.NotificationObserver;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.context.SettingsService;
import com.calravik.retail.android.context.StickyNotificationHandler;
import com.calravik.retail.android.core2.CompositeLogger;
import com.calravik.retail.android.core2.LogClock;
import com.calravik.retail.android.core2.LogListener;
import com.calravik.retail.android.core2.LogStatus;
import com.calravik.retail.android.device.AlarmScheduler;
import com.calravik.retail.android.device.AndroidLogger;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.internal.util.PermissionHelper;
import com.calravik.retail.android.geofence2.GeofenceMatchService;
import com.calravik.retail.android.executor.RegionMonitor;
import com.calravik.retail.android.core.files.FileLog;
import com.calravik.retail.android.monitoring.CrashlyticsErrorReporter;
import com.calravik.retail.android.monitoring.PerformanceMetrics;
import com.calravik.retail.android.http.HttpClient;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.storage.ContextualPageStore;
import com.calravik.retail.android.storage.CreateTableMigration;
import com.calravik.retail.android.storage.DatabaseSyncer;
import com.calravik.retail.android.storage.GeohashDao;
import com.calravik.retail.android.storage.GeohashReader;
import com.calravik.retail.android.storage.LocationHistory;
import com.calravik.retail.android.storage.NotificationRepository;
import com.calravik.retail.android.storage.NotificationStatusStore;

import com.calravik.retail.android.a.scheduling.LocationFallbackFactory;
import com.calravik.retail.android.context.AttributionEventHandler;
import com.calravik.retail.android.context.DataStoreListener;
import com.calravik.retail.android.context.DatabaseThreadRunner;
import com.calravik.retail.android.context.EventStore;
import com.calravik.retail.android.context.Marker;
import com.calravik.retail.android.context.NotificationBroadcastHandler;
import com.calravik.retail.android.context.PhoneStateTracker;
import com.calravik.retail.android.context.PlotContextStore;
import com.calravik.retail.android.context.ResultListenerHolder;
import com.calravik.retail.android.context.Service2;
import com.calravik.retail.android.context.ServiceHolder;
import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.core.events.EventListener;
import com.calravik.retail.android.core.files.LogArchiver;
import com.calravik.retail.android.core2.LogCallbacks;
import com.calravik.retail.android.core2.LogCloser;
import com.calravik.retail.android.core2.LogConfig;
import com.calravik.retail.android.core2.LogExportable;
import com.calravik.retail.android.core2.LogFormatter;
import com.calravik.retail.android.core2.LogLevelProvider;
import com.calravik.retail.android.core2.LogSink;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.core2.LogTagger;
import com.calravik.retail.android.core2.LogTarget;
import com.calravik.retail.android.core2.LogWriter;
import com.calravik.retail.android.device.AppContext;
import com.calravik.retail.android.device.AppInfo;
import com.calravik.retail.android.device.AppLinkLauncher;
import com.calravik.retail.android.device.ClickIntentFactory;
import com.calravik.retail.android.device.DeviceIdProvider;
import com.calravik.retail.android.device.NetworkComponents;
import com.calravik.retail.android.device.NotificationSource;
import com.calravik.retail.android.device.RegionLookup;
import com.calravik.retail.android.device.Sentinel;
import com.calravik.retail.android.device.ServicePreferences;
import com.calravik.retail.android.device.StickyNotificationFactory;
import com.calravik.retail.android.executor.CachingLocationProvider;
import com.calravik.retail.android.executor.LocationCalculator;
import com.calravik.retail.android.executor.LocationComponents;
import com.calravik.retail.android.executor.LocationController;
import com.calravik.retail.android.executor.LocationRequester;
import com.calravik.retail.android.executor.LocationResultHandler;
import com.calravik.retail.android.executor.LocationSetup;
import com.calravik.retail.android.executor.LocationStateListener;
import com.calravik.retail.android.executor.LocationTrigger;
import com.calravik.retail.android.executor.PermissionObserver;
import com.calravik.retail.android.executor.RegionListener;
import com.calravik.retail.android.geofence.HmsClientFactory;
import com.calravik.retail.android.geofence2.BeaconMatcher;
import com.calravik.retail.android.geofence2.BeaconMatcher2;
import com.calravik.retail.android.geofence2.BeaconService;
import com.calravik.retail.android.geofence2.CommonMatchingService;
import com.calravik.retail.android.geofence2.ExternalRegionHandler;
import com.calravik.retail.android.geofence2.GeofenceMatcher;
import com.calravik.retail.android.geofence2.HeartbeatManager;
import com.calravik.retail.android.geofence2.RegionMonitorConfig;
import com.calravik.retail.android.http.EventUploader;
import com.calravik.retail.android.internal.util.ConditionEvaluator;
import com.calravik.retail.android.internal.util.LockFactory;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.internal.util.Placeholder;
import com.calravik.retail.android.internal.util.Tracker;
import com.calravik.retail.android.launch.ActivityLauncher;
import com.calravik.retail.android.launch.LaunchContext;
import com.calravik.retail.android.monitoring.EventHandler;
import com.calravik.retail.android.monitoring.MonitoringComponents;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.storage.CampaignStore;
import com.calravik.retail.android.storage.CooldownGroupTable;
import com.calravik.retail.android.storage.CooldownStore;
import com.calravik.retail.android.storage.CustomRegionFieldsIndexMigration;
import com.calravik.retail.android.storage.DatabaseHelper;
import com.calravik.retail.android.storage.EventTable;
import com.calravik.retail.android.storage.GeohashNotificationTable;
import com.calravik.retail.android.storage.NotificationMigration;
import com.calravik.retail.android.storage.OpenedNotificationsStore;
import com.calravik.retail.android.storage.PlotLogger;
import com.calravik.retail.android.storage.RegionNotificationStore;
import com.calravik.retail.android.storage.SegmentationHistoryStore;
import com.calravik.retail.android.storage.SegmentationIndexMigration;
import com.calravik.retail.android.storage.SentEventStore;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.storage.TimespanTable;
import com.calravik.retail.android.storage.TriggerPropertiesIndexMigration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Responsible for initializing all components and managing runtime state. */
public final class PlotRuntime {
  // The Plot implementation
  public static volatile BaseBridge plotInterface;
  // The same bridge, as receivers read it to reach the runtime's components
  public static ContainerImpl container;
  /**
   * Created on the first getBasicInterface call; its create() builds the active Plot API at most
   * once for the runtime instance.
   */
  public static PlotConnectorFactory basicInterface;

  /**
   * getInterface takes instanceLock and then interfaceLock one after the other, never nested, so
   * building the instance and initializing it are guarded separately.
   */
  public static final Object interfaceLock = new Object();
  public static final Object instanceLock = new Object();

  /**
   * Set only by ensureInstance; every static entry point and both ContainerImpl getters
   * dereference it, so ensureInstance has to run before any of them.
   */
  @SuppressLint("StaticFieldLeak") // Always uses application context so we can avoid leaks here
  public static PlotRuntime instance;

  /**
   * Maps each tag from IntentHandler.getTags() to its handler; when two components report the same
   * tag, the one registered later replaces the earlier one.
   */
  public final Map<String, IntentHandler> clientRegistry = new HashMap<>();
  // Runs every dispatched intent on the database thread
  public DatabaseThreadRunner asyncRunner;

  /**
   * The application context taken in the constructor; almost every component receives this one
   * context.
   */
  public final Context appContext;

  /**
   * The plot folder inside the app's files directory, shared by FileLog in the constructor and
   * LogArchiver in initialize(), both with the .log suffix.
   */
  public final String filesDirectory;
  /**
   * Starts with the Android and Crashlytics listeners; the database ready listener in initialize()
   * later adds a PlotLogger by replacing the list.
   */
  public CompositeLogger compositeLogger;
  /**
   * Built with the test-app flag and passed to the matchers, the HTTP client, the uploader and the
   * location setup.
   */
  public final PerformanceMetrics deviceStore;

  /**
   * Never null after construction, because a failed configuration load is replaced with a
   * placeholder-token configuration.
   */
  public PlotConfiguration plotConfiguration;
  public LogTagger cooldownStore;
  public LogStatus logStatus;
  /**
   * One ActivityLauncher shared by mediaDownloader and notificationMediaLoader.
   */
  public ActivityLauncher mediaCache;
  public LaunchContext mediaDownloader;
  public AppLinkLauncher notificationMediaLoader;
  public LogConfig appInfoProvider;
  public NotificationListener notificationListener;
  public LogSink logSink;
  public LogCallbacks apiClient;
  /**
   * Set by the connector factory's create() the first time it runs; later create() calls return
   * this value.
   */
  public PlotApi activePlot;
  public LogClock settingsStore;
  public AlarmScheduler alarmScheduler;
  public LocationCalculator locationFilter;
  public SettingsService settingsService;
  public NotificationBroadcastHandler triggerBroadcastHandler;
  public AttributionEventHandler pageRequestHandler;
  public ServiceHolder beaconEventHandler;
  public RegionListener locationListener;
  /**
   * One Sentinel shared by getDeviceIdentifier and getNotificationHandler; whichever of them runs
   * first creates it.
   */
  public Sentinel randomizer;
  public LocationComponents providerFactory;
  public EventListener configurationListener;
  public GeofenceMatcher proximityMatcher;
  public GeofenceMatchService geofenceMatchService;
  public LocationController resultDispatcher;
  /**
   * One PermissionHelper shared by getProviderFactory and getGeofenceMatchService.
   */
  public PermissionProvider deviceStateSource;
  public BackgroundBroadcastReceiver systemEventReceiver;
  public NotificationSource ongoingNotificationFactory;
  public Callbacks callbacks;
  public HeartbeatManager notificationUpdater;
  /**
   * Stays null when NotificationManagerCompat.from throws, and HeartbeatManager then receives
   * null.
   */
  public NotificationManagerCompat notificationManagerCompat;
  /**
   * One Placeholder time source shared by the data update service and the delayed trigger handler.
   */
  public Placeholder timeSource;
  public DatabaseSyncer databaseSyncer;
  public LogWriter connectivityMonitor;
  public NotificationRepository notificationRepository;
  /**
   * One RegionLookup shared by the region monitor configuration and the data updater.
   */
  public RegionLookup deviceStatus;
  public SegmentationHistoryStore triggerDataDao;
  public NotificationObserver geoCache;
  public GeohashReader geohashReader;
  public Clock clock;
  public ConditionEvaluator triggerDataCleaner;
  public LogFormatter beaconStore;
  /**
   * Assigned only in initialize(); getters that pass this field along hand over whatever it holds
   * when they first run.
   */
  public DatabaseHelper database;
  public BroadcastMarker dataStore;
  public ContextualPageService contextualPageService;
  public DeviceIdProvider deviceIdentifier;
  public ContextualPageStore contextualPageStore;
  public LogTarget eventStore;
  public NotificationStatusStore notificationStatusStore;
  /**
   * The SettingsStore assigned in initialize(); getters read this field directly and never create
   * it themselves.
   */
  public LogSource settings;
  public MatchRunHandler matchRunHandler;
  public HttpClient httpClient;
  public NotificationStore notificationStore;
  public AppContext permissionHelper;
  public ActivityLifecycleTracker activityLifecycleTracker;
  public LogLevelProvider locationHistorySource;
  public LocationRequester locationSource;
  public Marker notificationHandler;
  public EventStore eventTracker;
  public BeaconService regionMatchHandler;
  public Service2 matchHandler;
  public BeaconMatcher triggerEvaluator;
  public LogCloser geofenceStore;
  public ExternalRegionHandler delayedTriggerHandler;
  public LogExportable notificationPresenter;
  public ResultListenerHolder dataUpdateService;

  /**
   * Returns the bridge, creating the runtime and then initializing it under interfaceLock while
   * plotInterface is still null. A second caller blocked on the lock finds plotInterface set and
   * skips initialize(). If initialize() throws, plotInterface stays null and the next call runs
   * initialize() again on the same instance.
   */
  public static BaseBridge getInterface(Context context) {
    Objects.requireNonNull(context, "context");

    ensureInstance(context);

    synchronized (interfaceLock) {
      if (plotInterface == null) {
        // Runs before the bridge is published, because the ContainerImpl getters read fields that
        // initialize() fills.
        instance.initialize();
        // Both static fields refer to this one bridge object.
        plotInterface = container = new ContainerImpl();
      }
    }

    return plotInterface;
  }

  /** Hands the runtime's components to the receivers that run outside it. */
  public static final class ContainerImpl extends BaseBridge {
    /**
     * Delegates to the lazy getter of the current instance, so the store is built here if nothing
     * has built it yet.
     */
    public NotificationStore getLocationCollector() {
      return instance.getNotificationStore();
    }

    public MatchRunHandler getTrackingService() {
      return instance.getMatchRunHandler();
    }
  }

  /**
   * The first caller's context creates the instance; the contexts of later callers are ignored,
   * since only the application context of the first one is kept.
   */
  public static void ensureInstance(Context context) {
    synchronized (instanceLock) {
      if (instance == null) {
        instance = new PlotRuntime(context);
      }
    }
  }

  /**
   * Sets up logging first so the later steps can log, then loads the configuration, metrics and
   * lifecycle tracker; the database and the other components wait for initialize().
   */
  public PlotRuntime(Context context) {
    appContext = context.getApplicationContext();

    AndroidLogger plotLog = new AndroidLogger();
    ArrayList<LogListener> logListeners = new ArrayList<>(3);

    logListeners.add(plotLog);
    logListeners.add(new CrashlyticsErrorReporter());

    compositeLogger = new CompositeLogger(logListeners);

    // From here on, PlotLog debug output reaches both listeners in the composite logger.
    PlotLog.setDebugSink(compositeLogger);

    // The folder path is getFilesDir() followed by the platform separator and plot.
    filesDirectory = appContext.getFilesDir() + File.separator + "plot";

    // getWorkerStorage creates the shared Clock here, so the file log and every later component
    // use the same clock.
    FileLog fileLog = new FileLog(getWorkerStorage(), appContext, filesDirectory, ".log");
    PlotLog.setRemoteSink(fileLog);

    // When loadConfiguration is empty because loading threw or returned null, a configuration with
    // a placeholder token is used so that reads of plotConfiguration never see null.
    plotConfiguration = loadConfiguration().orElse(new PlotConfiguration("NO TOKEN PROVIDED"));

    // isDebugMode reloads the configuration instead of using plotConfiguration, so the placeholder
    // fallback never decides the debug flag.
    PlotLog.setDebugEnabled(isDebugMode());
    boolean isRunningUnderTest = PlotUtils.isPlotTestApp(appContext);
    deviceStore = new PerformanceMetrics(isRunningUnderTest);

    // Built now instead of lazily, so the tracker already exists when getCallbacksBridge reads the
    // field.
    getActivityLifecycleTracker();
  }

  /**
   * Plain lazy creation with no locking; the constructor already calls it, so after construction
   * this returns the existing tracker.
   */
  public final ActivityLifecycleTracker getActivityLifecycleTracker() {
    if (activityLifecycleTracker == null) {
      activityLifecycleTracker = new ActivityLifecycleTracker(appContext);
    }

    return activityLifecycleTracker;
  }

  /**
   * A null component throws; a component that reports no tags is never entered; each tag it
   * reports points to this component afterwards.
   */
  public final void registerComponent(IntentHandler component) {
    Objects.requireNonNull(component);

    for (String action : component.getTags()) {
      clientRegistry.put(action, component);
    }
  }

  /** Implement basic interface features **/
  public static PlotConnectorFactory getBasicInterface(Context context) {
    // basicInterface is checked without a lock, and getInterface runs before create() can be
    // called, so settings and dataStore are set by the time create() reads them.
    Objects.requireNonNull(context, "context");

    if (basicInterface == null) {
      // Initialized first: create() hands the stores and the data store to the SDK interface
      getInterface(context);

      basicInterface = new PlotConnectorFactory() {
        @Override
        public PlotApi create(PlotConfiguration config) {
          // Builds the SDK interface only once per runtime; later calls return the first one and
          // ignore their configuration argument.
          if (instance.activePlot == null) {
            PlotSdkInterface plotSdk = new PlotSdkInterface(
                instance.getPrefsStore(),
                instance.settings,
                instance.getDeviceIdentifier(),
                instance.appContext,
                config.isDebug(),
                instance.dataStore);
            instance.activePlot = plotSdk;

            Context context = plotSdk.context;
            // The cloned configuration is what the addon broadcast receives; Plot.executeWhenReady
            // defers that broadcast until Plot is ready.
            PlotConfiguration configuration = config.clone();

            if (configuration != null) {
              Plot.executeWhenReady(new AddonInitBroadcast(context, configuration));
            }

            // The launch settings are copied from the configuration into a Bundle and sent as the
            // keys extra of the interface's own intent.
            Intent targetIntent = plotSdk.createIntent();
            Bundle payload = new Bundle();

            // When there is no public token the key is left out, so the receiver finds no
            // public_token entry at all.
            if (config.getPublicToken() != null) {
              payload.putString("public_token", config.getPublicToken());
            }
            payload.putBoolean("enable_on_first_run", config.getEnableOnFirstRun());
            payload.putBoolean("add_main_activity_to_back_stack", config.isAddMainActivityToBackStack());
            payload.putBoolean("enable_combined_monitoring", config.isEnableCombinedMonitoring());
            payload.putString("show_sticky_notification", config.getShowOnGoingNotification());
            payload.putString("sticky_notification_text", config.getOnGoingNotificationText());
            payload.putBoolean("enable_transition_recognition", config.isEnableTransitionRecognition());
            payload.putStringArrayList(
                "transition_recognition_activities", config.getTransitionRecognitionActivities());
            payload.putBoolean("private_mode", config.isPrivateMode());

            // When the preferences hold no service-enabled state, enabledState is seeded from
            // enableOnFirstRun; when a stored state exists, it is left unchanged.
            if (((ServicePreferences) plotSdk.storage).isServiceEnabled().isEmpty()) {
              // No enabled state stored yet
              plotSdk.enabledState = new SomeOption<>(config.getEnableOnFirstRun());
            }

            targetIntent.putExtra("keys", payload);
            // The intent goes through PlotUtils.handleBroadcastIntent under the BasicPlotInterface
            // tag instead of being sent as a system broadcast.
            PlotUtils.handleBroadcastIntent("BasicPlotInterface", plotSdk.context, targetIntent);
          }

          return instance.activePlot;
        }
      };
    }

    return basicInterface;
  }

  /**
   * Builds the BeaconService through a nested call. When matchHandler is null, this call creates
   * BeaconMatcher2 and then calls getGeofenceMatchService, which calls getRegionMatchHandler again
   * while building its listener list. In that nested call matchHandler is already set, so it skips
   * this block and builds regionMatchHandler. The outer call then finds the handler set, attaches
   * it to the match service and returns early.
   */
  public final BeaconService getRegionMatchHandler() {
    if (regionMatchHandler == null) {
      Option<RegionMonitor> regionMonitor = getProviderFactory().getRegionMonitor();
      LogSource currentSettings = settings;
      if (matchHandler == null) {
        matchHandler = new BeaconMatcher2(
            notificationRepository,
            geofenceStore,
            getNotificationHandler(),
            appContext,
            getSyncQueue(),
            deviceStore,
            getMatchRunHandler());
        GeofenceMatchService matchService = getGeofenceMatchService();
        // the nested call above has already created a region match handler
        BeaconService handler = regionMatchHandler;
        // Throws if the nested getGeofenceMatchService call left no region match handler.
        Objects.requireNonNull(handler);
        matchService.regionMatchHandler = handler;
      }
      // The nested build may already have created and attached the region match handler.
      if (regionMatchHandler != null) {
        return regionMatchHandler;
      }
      // Reached by the nested call, or by a direct call when matchHandler already exists.
      regionMatchHandler = new BeaconService(
          regionMonitor,
          currentSettings,
          matchHandler,
          getLocationSource(),
          appContext,
          getNotificationStore(),
          getSyncQueue());
      // Only a provider factory that offers a region monitor is told about the new handler; with
      // an empty option nothing is subscribed.
      if (!regionMonitor.isEmpty()) {
        regionMonitor.get().update(regionMatchHandler);
      }
    }

    return regionMatchHandler;
  }

  /**
   * Every getter takes its clock from here, so all components share one Clock instance.
   */
  public final Clock getWorkerStorage() {
    if (clock == null) {
      clock = new Clock();
    }

    return clock;
  }

  /**
   * Java evaluates the arguments left to right, so getNotificationStore runs before eventTracker
   * is read. Either that call creates the event tracker, or the tracker was created when the store
   * was first built, so the field is set when it is read. The assignment inside the argument sets
   * the field before the service is registered.
   */
  public final Bindable getSyncQueue() {
    if (contextualPageService == null) {
      registerComponent(contextualPageService =
          new ContextualPageService(
              appContext,
              contextualPageStore,
              getWorkerStorage(),
              900,
              getNotificationStore(),
              eventTracker));
    }

    return contextualPageService;
  }

  /**
   * Builds the location stack in two steps. First it collects the shared scheduler, filter, region
   * monitor configuration and permission helper into a LocationSetup. Then it picks Google Play
   * Services, then HMS, then the fallback factory. Each trigger that the chosen factory returns is
   * registered as an intent handler.
   */
  public final LocationComponents getProviderFactory() {
    if (providerFactory == null) {
      Context context = appContext;
      Clock workerClock = getWorkerStorage();
      if (alarmScheduler == null) {
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmScheduler = new AlarmScheduler(alarmManager, getWorkerStorage());
      }
      AlarmScheduler scheduler = alarmScheduler;
      AppContext helper = getPermissionHelper();
      LogSource currentSettings = settings;
      BroadcastMarker currentDataStore = dataStore;
      // Emulator testing raises the maximum age to Integer.MAX_VALUE; otherwise it is 180000. Only
      // the first call matters, because locationFilter is created once.
      int maxLocationAge = plotConfiguration.isEmulatorTesting() ? Integer.MAX_VALUE : 180000;
      if (locationFilter == null) {
        locationFilter = new LocationCalculator(getWorkerStorage(), false, 100, maxLocationAge);
      }
      LocationCalculator filter = locationFilter;
      if (geoCache == null) {
        Context sentinelContext = appContext;
        LogLevelProvider history = locationHistorySource;
        NotificationRepository repository = notificationRepository;
        if (deviceStatus == null) {
          deviceStatus = new RegionLookup(sentinelContext);
        }
        // Receives deviceStatus, which getDataUpdateService reuses if it runs later.
        geoCache = new RegionMonitorConfig(sentinelContext, history, repository, deviceStatus, beaconStore,
            getWorkerStorage(), geofenceStore, 5000, 600000, 50.0, 2000.0, 1.5);
      }
      NotificationObserver observer = geoCache;
      if (deviceStateSource == null) {
        deviceStateSource = new PermissionHelper(appContext);
      }
      LocationSetup selector = new LocationSetup(
          context, workerClock, scheduler, helper, currentSettings, currentDataStore, filter, observer,
          deviceStateSource, deviceStore, getNotificationStore(), false, 15, 2000);

      // Reloads the configuration instead of using plotConfiguration, so a missing configuration
      // counts as not using the fallback. For example, with no configuration file, usingFallback
      // is false and Google Play Services is tried first.
      Option<PlotConfiguration> configuration = loadConfiguration();
      boolean usingFallback = !configuration.isEmpty() && configuration.get().usingFallback();

      LocationComponents factory;
      if (!usingFallback && selector.isGoogleServicesAvailable()) {
        PlotLog.logDebug(selector.context, EmptyOption.empty(), "FrameworkDetection", "Using Google Play Services");
        factory = new MonitoringComponents(
            selector.context, selector.permissionObserver, selector.settings, selector.locationSource, selector.calculator,
            selector.executor, selector.logger, selector.jobQueue,
            selector.updateIntervalMs);
      } else if (!usingFallback && selector.isHuaweiServicesAvailable()) {
        PlotLog.logDebug(selector.context, EmptyOption.empty(), "FrameworkDetection", "Using HMS Services");
        factory = new HmsClientFactory(
            selector.context, selector.permissionObserver, selector.settings, selector.locationSource, selector.calculator,
            selector.executor, selector.logger, selector.jobQueue,
            selector.updateIntervalMs);
      } else {
        // Reached when the configuration asks for the fallback, even if Google or HMS services are
        // present, or when neither service is available.
        PlotLog.logWarning(selector.context, "FrameworkDetection",
            "Google Play Service dependencies unavailable. Some features are unavailable in fallback mode. Check the integration guide for more information.");
        factory = new LocationFallbackFactory(
            selector.context, selector.locationSource, selector.locationSettings, selector.geofenceSource,
            selector.settings, selector.calculator, selector.permissionObserver, selector.scheduler,
            selector.logger, selector.jobQueue, selector.backgroundEnabled,
            selector.maxAgeMs);
      }
      // providerFactory is assigned before the triggers are registered, so a repeated call returns
      // this factory instead of building a new one.
      providerFactory = factory;
      // getTriggers receives the database field, which initialize() sets before it first reaches
      // this getter.
      for (IntentHandler handler : factory.getTriggers(database)) {
        registerComponent(handler);
      }
    }

    return providerFactory;
  }

  /**
   * Passes the settings field as it stands on the first call, and the Sentinel shared with the
   * notification handler.
   */
  public final DeviceIdProvider getDeviceIdentifier() {
    if (deviceIdentifier == null) {
      if (randomizer == null) {
        randomizer = new Sentinel();
      }
      deviceIdentifier = new DeviceIdProvider(randomizer, settings);
    }

    return deviceIdentifier;
  }

  /**
   * Registered as an intent handler. It reads eventStore and settings directly, so it relies on
   * initialize() having set them first.
   */
  public final EventStore getEventTracker() {
    if (eventTracker == null) {
      registerComponent(eventTracker =
          new EventStore(
              appContext, eventStore, getAppInfoProvider(), PlotInstanceProvider.getInstance(appContext), settings));
    }

    return eventTracker;
  }

  /**
   * Never throws: any exception, including the null check on the loader's result, gives an empty
   * option. Each call loads the configuration again; nothing is cached.
   */
  public final Option<PlotConfiguration> loadConfiguration() {
    try {
      PlotConfiguration configuration = Objects.requireNonNull(PlotUtils.loadPlotConfiguration(appContext));
      return new SomeOption<>(configuration);
    } catch (Exception e) {
      return EmptyOption.empty();
    }
  }

  /**
   * Builds GeofenceMatchService from the matcher, location source, dispatcher, update service and
   * tracker, then registers it. After that it wires the service as the provider's result handler,
   * as the trigger's store and as an observer of the geofence monitor. It also adds the service to
   * a composite listener on the dispatcher, stores it in the page service and passes it to the
   * permission handler. The field is assigned during registration, before the wiring, so the
   * recursive calls below return it instead of building a second service.
   */
  public final GeofenceMatchService getGeofenceMatchService() {
    if (geofenceMatchService == null) {
      LocationStateListener geofenceMonitor = getProviderFactory().wrapListener(database);
      Option<LocationResultHandler> beaconScanner = getProviderFactory().getSource();
      if (proximityMatcher == null) {
        NotificationRepository repository = notificationRepository;
        LogCloser matcherGeofenceStore = geofenceStore;
        LogSource matcherSettings = settings;
        Marker handler = notificationHandler;
        PerformanceMetrics matcherMetrics = deviceStore;
        MatchRunHandler runHandler = getMatchRunHandler();
        Bindable matcherSyncQueue = getSyncQueue();
        proximityMatcher = new GeofenceMatcher(repository, matcherGeofenceStore, matcherSettings, handler,
            200.0F, matcherMetrics, runHandler, matcherSyncQueue, appContext);
      }
      GeofenceMatcher matcher = proximityMatcher;
      LocationRequester source = getLocationSource();
      if (resultDispatcher == null) {
        // The provider factory's controller is created once and serves both as the dispatcher
        // argument and inside the ServiceHolder.
        resultDispatcher = getProviderFactory().getController();
      }
      LocationController dispatcher = resultDispatcher;
      LogCloser currentGeofenceStore = geofenceStore;
      if (beaconEventHandler == null) {
        Clock handlerClock = getWorkerStorage();
        if (resultDispatcher == null) {
          resultDispatcher = getProviderFactory().getController();
        }
        LocationController handlerDispatcher = resultDispatcher;
        LogCloser handlerGeofenceStore = geofenceStore;
        beaconEventHandler = new ServiceHolder(handlerClock, handlerDispatcher, handlerGeofenceStore);
      }
      ServiceHolder beaconHandler = beaconEventHandler;
      ResultListenerHolder updateService = getDataUpdateService();
      LogSource currentSettings = settings;
      Clock workerClock = getWorkerStorage();
      EventStore tracker = getEventTracker();
      LogLevelProvider history = locationHistorySource;
      DeviceIdProvider identifier = getDeviceIdentifier();
      LocationTrigger triggerMonitor = getProviderFactory().createTrigger(database);
      if (deviceStateSource == null) {
        deviceStateSource = new PermissionHelper(appContext);
      }
      PermissionProvider stateSource = deviceStateSource;
      BroadcastMarker currentDataStore = dataStore;
      Context context = appContext;
      PerformanceMetrics metrics = deviceStore;
      MatchRunHandler runHandler = matchRunHandler;
      NotificationStore store = getNotificationStore();
      EventHandler transitionRecognizer = getProviderFactory().getPermission();
      Bindable syncQueue = getSyncQueue();
      // The field is set inside the registration call, before any of the wiring steps below read
      // it.
      registerComponent(geofenceMatchService = new GeofenceMatchService(
          matcher, geofenceMonitor, source, dispatcher, currentGeofenceStore, beaconHandler, updateService,
          currentSettings, workerClock, tracker, history, beaconScanner, identifier, triggerMonitor, stateSource,
          currentDataStore, context, 5000, 5000, metrics, runHandler, store, transitionRecognizer, syncQueue));
      // With no result source from the provider, this link is skipped.
      if (!beaconScanner.isEmpty()) {
        beaconScanner.get().handleResult(geofenceMatchService);
      }
      LocationController listenerDispatcher = resultDispatcher;
      if (locationListener == null) {
        // The listeners are called in this order: region match handler, this match service,
        // heartbeat manager.
        RegionListener[] listeners = new RegionListener[3];
        // This may start the nested build in getRegionMatchHandler, which comes back here and
        // receives the service already stored in the field.
        listeners[0] = getRegionMatchHandler();
        listeners[1] = getGeofenceMatchService();
        if (notificationUpdater == null) {
          EventStore updaterTracker = getEventTracker();
          Clock updaterClock = getWorkerStorage();
          if (notificationManagerCompat == null) {
            try {
              // A failure is logged under the PLOT tag and the manager stays null instead of
              // stopping the build.
              notificationManagerCompat = NotificationManagerCompat.from(appContext);
            } catch (Exception e) {
              Log.e("PLOT", "Failed to instantiate NotificationManagerCompact", e);
            }
          }
          NotificationManagerCompat managerCompat = notificationManagerCompat;
          LogSource updaterSettings = settings;
          // Reads providerFactory directly, which is safe here because getProviderFactory already
          // ran earlier in this method.
          PermissionObserver locationStatus = providerFactory.getPermissionObserver();
          notificationUpdater = new HeartbeatManager(updaterTracker, updaterClock, managerCompat,
              updaterSettings, locationStatus, appContext);
        }
        listeners[2] = notificationUpdater;
        List<RegionListener> listenerList = Arrays.asList(listeners);
        locationListener = new RegionListener.CompositeRegionListener(listenerList);
      }
      RegionListener listener = locationListener;
      Objects.requireNonNull(listener);
      // Location results from the dispatcher now reach all three listeners.
      listenerDispatcher.listener = listener;
      LocationTrigger monitor = getProviderFactory().createTrigger(database);
      GeofenceMatchService matchService = geofenceMatchService;
      Objects.requireNonNull(matchService);
      monitor.store = matchService;
      geofenceMonitor.addObserver(matchService);
      ContextualPageService pageService = contextualPageService;
      GeofenceMatchService pageMatchService = geofenceMatchService;
      // getSyncQueue ran earlier in this method, so the page service exists; the null check turns
      // a broken order into an immediate failure.
      Objects.requireNonNull(pageService);
      pageService.geofenceService = new SomeOption<>(pageMatchService);
      // The transition handler that getPermission returns gets the match service as the target of
      // its requests.
      getProviderFactory().getPermission().onRequest(geofenceMatchService);
    }

    return geofenceMatchService;
  }

  public final LocationRequester getLocationSource() {
    // A platform source that also handles intents is registered so that its broadcasts reach it.
    // The source is then wrapped in CachingLocationProvider.
    if (locationSource == null) {
      LocationRequester platformSource = getProviderFactory().getTracker();
      if (platformSource instanceof IntentHandler) {
        registerComponent((IntentHandler) platformSource);
      }
      // The cache wraps the platform source and takes the settings field as it stands on the first
      // call.
      locationSource = new CachingLocationProvider(getWorkerStorage(), platformSource, settings, appContext);
    }

    return locationSource;
  }

  /**
   * Builds CommonMatchingService from the shared stores, the media launchers, the click-intent
   * presenter and the location source, then registers it. In initialize() the first call comes
   * after notificationRepository and triggerDataDao are assigned, so the stores read here are
   * already set.
   */
  public final Marker getNotificationHandler() {
    if (notificationHandler == null) {
      if (randomizer == null) {
        randomizer = new Sentinel();
      }
      Sentinel currentRandomizer = randomizer;
      NotificationRepository repository = notificationRepository;
      LogCloser currentGeofenceStore = geofenceStore;
      LogTagger currentCooldownStore = cooldownStore;
      LogStatus currentLogStatus = logStatus;
      // Downloader and media loader share one ActivityLauncher. It is created by whichever of the two is
      // built first.
      if (mediaDownloader == null) {
        if (mediaCache == null) {
          mediaCache = new ActivityLauncher(appContext, settings);
        }
        mediaDownloader = new LaunchContext(mediaCache, appContext);
      }
      LaunchContext downloader = mediaDownloader;
      if (notificationMediaLoader == null) {
        Context loaderContext = appContext;
        if (mediaCache == null) {
          mediaCache = new ActivityLauncher(loaderContext, settings);
        }
        notificationMediaLoader = new AppLinkLauncher(loaderContext, mediaCache);
      }
      AppLinkLauncher mediaLoader = notificationMediaLoader;
      // The presenter uses FilterableNotification.FACTORY, the same factory that is passed to the
      // matching service below.
      if (notificationPresenter == null) {
        NotificationManager notificationManager =
            (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationPresenter = new ClickIntentFactory(
            appContext, notificationManager, getPermissionHelper(), FilterableNotification.FACTORY);
      }
      LogExportable presenter = notificationPresenter;
      Clock workerClock = getWorkerStorage();
      LogSource currentSettings = settings;
      EventStore tracker = getEventTracker();
      LogConfig appInfo = getAppInfoProvider();
      LogFormatter currentBeaconStore = beaconStore;
      com.calravik.retail.android.internal.util.LogSink notificationFactory = FilterableNotification.FACTORY;
      Tracker geotriggerFactory = Geotrigger.FACTORY;
      LockFactory deviceInfo = PlotInstanceProvider.getInstance(appContext);
      Context context = appContext;
      SegmentationHistoryStore dataDao = triggerDataDao;
      MatchRunHandler runHandler = getMatchRunHandler();
      NotificationStore store = getNotificationStore();
      LocationRequester source = getLocationSource();
      CommonMatchingService handler = new CommonMatchingService(currentRandomizer, repository,
          currentGeofenceStore, currentCooldownStore, currentLogStatus, downloader, mediaLoader, presenter,
          workerClock, currentSettings, tracker, appInfo, currentBeaconStore, notificationFactory,
          geotriggerFactory, deviceInfo, context, dataDao, runHandler, store, source);
      // The field is assigned before registration, so getters that run later return this handler.
      notificationHandler = handler;
      registerComponent(handler);
    }

    return notificationHandler;
  }

  /**
   * Builds DataUpdater together with its upload client and connectivity monitor. hasRegionMonitor
   * is true only when the provider factory offers a region monitor. databaseSyncer and
   * geohashReader are read directly; the first call in initialize() comes from
   * getGeofenceMatchService, which runs after both are set.
   */
  public final ResultListenerHolder getDataUpdateService() {
    if (dataUpdateService == null) {
      boolean hasRegionMonitor = !getProviderFactory().getRegionMonitor().isEmpty();
      BroadcastMarker currentDataStore = dataStore;
      EventStore tracker = getEventTracker();
      if (apiClient == null) {
        if (httpClient == null) {
          httpClient = new HttpClient(appContext, 20, 10, "3.13.0", "ExampleVendor", deviceStore);
        }
        // The system property plot.server.url points the SDK at another server, e.g. on this machine
        apiClient = new EventUploader(httpClient, getWorkerStorage(), getDeviceIdentifier(),
            System.getProperty("plot.server.url", "https://client-api.examplevendor.example/v2/client"), deviceStore, settings);
      }
      // The uploader is built once, and the server address is read from the system property only
      // then.
      LogCallbacks client = apiClient;
      Clock workerClock = getWorkerStorage();
      LogSource currentSettings = settings;
      DatabaseSyncer syncer = databaseSyncer;
      GeohashReader reader = geohashReader;
      Callbacks currentCallbacks = getCallbacksBridge();
      if (timeSource == null) {
        timeSource = new Placeholder.PlotUtilsImpl();
      }
      Placeholder source = timeSource;
      Context context = appContext;
      if (deviceStatus == null) {
        deviceStatus = new RegionLookup(context);
      }
      RegionLookup status = deviceStatus;
      // The network callback is registered only when the monitor is first created, with a request
      // that sets no capabilities.
      if (connectivityMonitor == null) {
        NetworkComponents monitor = new NetworkComponents(appContext);
        connectivityMonitor = monitor;
        ((ConnectivityManager) monitor.context.getSystemService(Context.CONNECTIVITY_SERVICE))
            .registerNetworkCallback(new NetworkRequest.Builder().build(), monitor.networkMonitor);
      }
      LogWriter monitor = connectivityMonitor;
      PerformanceMetrics metrics = deviceStore;
      MatchRunHandler runHandler = getMatchRunHandler();
      dataUpdateService = new DataUpdater(currentDataStore, tracker, client, workerClock, currentSettings, syncer,
          reader, currentCallbacks, source, hasRegionMonitor, 300, 7200, 180, 0.7F, 100, 30, context, status,
          monitor, metrics, runHandler);
    }

    return dataUpdateService;
  }

  /**
   * Debug behavior is on when the configuration asks for debug or when the app is the test app.
   * The flag is fixed when the handler is built.
   */
  public final MatchRunHandler getMatchRunHandler() {
    if (matchRunHandler == null) {
      matchRunHandler = new MatchRunHandler(notificationStatusStore, settings, notificationRepository, logStatus,
          getWorkerStorage(), dataStore, appContext, geofenceStore,
          isDebugMode() || PlotUtils.isPlotTestApp(appContext));
    }

    return matchRunHandler;
  }

  public final AppContext getPermissionHelper() {
    if (permissionHelper == null) {
      permissionHelper = new AppContext(appContext);
    }
    return permissionHelper;
  }

  public final LogConfig getAppInfoProvider() {
    if (appInfoProvider == null) {
      // appContext is already the application context, so this passes the same context.
      appInfoProvider = new AppInfo(appContext.getApplicationContext());
    }

    return appInfoProvider;
  }

  /**
   * Creating the store also creates the event tracker through getEventTracker if nothing has
   * created it yet.
   */
  public final NotificationStore getNotificationStore() {
    if (notificationStore == null) {
      notificationStore = new PlotContextStore(getWorkerStorage(), getEventTracker(), appContext, 180000);
    }

    return notificationStore;
  }

  /**
   * getBasicInterface, getCallbacksBridge and initialize() all receive this one ServicePreferences
   * instance.
   */
  public final LogClock getPrefsStore() {
    if (settingsStore == null) {
      // The name "_plotSettings" matches the name given to SettingsStore in initialize().
      settingsStore = new ServicePreferences(appContext, "_plotSettings");
    }

    return settingsStore;
  }

  /**
   * One sticky notification factory shared by the callbacks bridge and the settings service.
   */
  public final NotificationSource getOngoingNotificationFactory() {
    if (ongoingNotificationFactory == null) {
      NotificationManager notificationManager =
          (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
      ongoingNotificationFactory =
          new StickyNotificationFactory(appContext, getPermissionHelper(), notificationManager);
    }

    return ongoingNotificationFactory;
  }

  /**
   * Builds the sticky notification handler from the sticky factory, preferences, settings and
   * lifecycle tracker, and registers it. dataStore is read directly and is set in initialize()
   * before this is reached.
   */
  public final Callbacks getCallbacksBridge() {
    if (callbacks == null) {
      Context context = appContext;
      NotificationSource ongoingFactory = getOngoingNotificationFactory();
      BroadcastMarker currentDataStore = dataStore;
      LogClock prefsStore = getPrefsStore();
      LogSource currentSettings = settings;
      // The constructor already created the tracker, so this branch only runs if the field was
      // cleared.
      if (activityLifecycleTracker == null) {
        activityLifecycleTracker = new ActivityLifecycleTracker(appContext);
      }
      ActivityLifecycleTracker tracker = activityLifecycleTracker;
      StickyNotificationHandler handler = new StickyNotificationHandler(
          context, ongoingFactory, currentDataStore, prefsStore, currentSettings, tracker);
      callbacks = handler;
      registerComponent(handler);
    }

    return callbacks;
  }

  /**
   * Opens the database and registers the migrations, creates the data stores and the database
   * runner, and registers the system receiver. It then builds the repository, the matching and
   * location stack, the settings service with its configuration listener, and the page and
   * broadcast handlers. The stores are created before any getter that reads their fields, so the
   * order of these steps matters.
   */
  public final void initialize() {
    DatabaseHelper db = database = new DatabaseHelper(appContext, "_plot", 29, false);
    LogClock prefsStore = getPrefsStore();
    // Uses the same _plotSettings name as the preferences store, together with the database.
    settings = new SettingsStore(db, prefsStore, appContext, "_plotSettings");
    eventStore = new EventTable(database, 30, 2000);
    cooldownStore = new OpenedNotificationsStore(database, 600L);
    geofenceStore = new RegionNotificationStore(getWorkerStorage(), database);
    locationHistorySource = new LocationHistory(database, getWorkerStorage(), 5, 10);

    // schema migrations
    DatabaseHelper migrationDb = database;
    // Migrations are added to the list in this order. Each CreateTableMigration uses IF NOT
    // EXISTS, so running its statement on a database that already has the table leaves the table
    // unchanged.
    CampaignStore.registerMigration(migrationDb);
    TimespanTable.registerMigrations(migrationDb);
    // Segmentation property rows are deleted with their campaign through ON DELETE Cascade.
    migrationDb.migrations.add(new CreateTableMigration("SegmentationProperty", "segmentation_property",
        "CREATE TABLE IF NOT EXISTS segmentation_property (campaignid integer(6) NOT NULL, \"key\" varchar(255), value varchar(255), property_type integer(1), operator integer(1), interval integer(10), occurrences integer(5), FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)",
        24));
    migrationDb.migrations.add(new SegmentationIndexMigration());
    GeohashNotificationTable.addMigration(migrationDb);
    GeohashDao.registerTable(migrationDb);
    migrationDb.migrations.add(new NotificationMigration());
    CooldownGroupTable.registerMigrations(migrationDb);
    // Custom region fields are deleted with their notification.
    migrationDb.migrations.add(new CreateTableMigration("CustomRegionFields", "custom_region_fields",
        "CREATE TABLE IF NOT EXISTS custom_region_fields (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)",
        24));
    migrationDb.migrations.add(new CustomRegionFieldsIndexMigration());
    migrationDb.migrations.add(new CreateTableMigration("TriggerProperties", "trigger_properties",
        "CREATE TABLE IF NOT EXISTS trigger_properties (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)",
        24));
    migrationDb.migrations.add(new TriggerPropertiesIndexMigration());
    SegmentationHistoryStore.registerMigration(migrationDb);
    // Unlike the tables above, polygon has no foreign key, so its rows are not cascade-deleted.
    migrationDb.migrations.add(new CreateTableMigration("PolygonDao", "polygon",
        "CREATE TABLE IF NOT EXISTS polygon (id INTEGER NOT NULL PRIMARY KEY, notification_internal_id integer NOT NULL, latitude real, longitude real, match_range integer);",
        22));

    contextualPageStore = new ContextualPageStore(database);
    notificationStatusStore = new NotificationStatusStore(database);
    databaseSyncer = new DatabaseSyncer(database, settings);
    logStatus = new SentEventStore(database);
    beaconStore = new CooldownStore(database);
    geohashReader = new GeohashReader(database);

    // One runner serves both as dataStore and as the asyncRunner that runs dispatched intents.
    DatabaseThreadRunner databaseDataStore = new DatabaseThreadRunner(database, appContext);
    dataStore = databaseDataStore;
    asyncRunner = databaseDataStore;
    // Once the database is ready, this adds a PlotLogger by copying the listener list and swapping
    // in the copy. Code still holding the old list keeps an unchanged one.
    DataStoreListener readyListener = new DataStoreListener() {
      @Override
      public void onReady() {
        PlotRuntime runtime = PlotRuntime.this;
        CompositeLogger logger = runtime.compositeLogger;
        PlotLogger eventLogListener =
            new PlotLogger(runtime.eventStore, runtime.dataStore, runtime.getWorkerStorage());
        Objects.requireNonNull(logger);
        ArrayList<LogListener> listeners = new ArrayList<>(logger.listeners);
        listeners.add(eventLogListener);
        logger.listeners = listeners;
      }
    };
    // The listener is added under the runner's listenerLock, the same lock that guards its
    // listener list.
    synchronized (databaseDataStore.listenerLock) {
      databaseDataStore.listeners.add(readyListener);
    }
    // Message 0 is sent only when the runner has a handler; with a null handler nothing is posted
    // from here.
    Handler handler = databaseDataStore.handler;
    if (handler != null) {
      handler.sendEmptyMessage(0);
    }

    BackgroundBroadcastReceiver receiver = systemEventReceiver = new BackgroundBroadcastReceiver();
    Context receiverContext = appContext;
    boolean registerSystemReceiver;
    try {
      // The receiver is registered only when both the app's target SDK and the device's SDK are at
      // least 26. Any exception while reading the application info leaves it unregistered.
      registerSystemReceiver = receiverContext.getApplicationInfo().targetSdkVersion >= 26
          && Build.VERSION.SDK_INT >= 26;
    } catch (Exception e) {
      registerSystemReceiver = false;
    }
    if (registerSystemReceiver) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
      filter.addAction("android.intent.action.AIRPLANE_MODE");
      receiverContext.registerReceiver(receiver, filter);
    }

    Clock repositoryClock = getWorkerStorage();
    DatabaseHelper repositoryDb = database;
    LogSource repositorySettings = settings;
    // The cleaner wraps the same SegmentationHistoryStore that getNotificationHandler later reads
    // through triggerDataDao.
    if (triggerDataCleaner == null) {
      Clock cleanerClock = getWorkerStorage();
      if (triggerDataDao == null) {
        triggerDataDao = new SegmentationHistoryStore(database);
      }
      triggerDataCleaner = new ConditionEvaluator(cleanerClock, triggerDataDao);
    }
    // Created before getNotificationHandler, which reads this field directly.
    notificationRepository =
        new NotificationRepository(repositoryClock, repositoryDb, repositorySettings, triggerDataCleaner);
    notificationHandler = getNotificationHandler();
    // getNotificationHandler has already built the provider factory through getLocationSource, so
    // this call returns that factory.
    getProviderFactory();

    if (settingsService == null) {
      Context serviceContext = appContext;
      Clock serviceClock = getWorkerStorage();
      EventStore serviceTracker = getEventTracker();
      if (notificationListener == null) {
        EventStore listenerTracker = getEventTracker();
        PermissionObserver listenerStatus = getProviderFactory().getPermissionObserver();
        LogConfig listenerAppInfo = getAppInfoProvider();
        LogSource listenerSettings = settings;
        Clock listenerClock = getWorkerStorage();
        // The provider's getMaxCount option is passed as the platform version to both the phone
        // state tracker and the log archiver.
        Option<Integer> platformVersion = getProviderFactory().getMaxCount();
        notificationListener = new PhoneStateTracker(listenerTracker, listenerStatus, listenerAppInfo,
            listenerSettings, listenerClock, "3.13.0", platformVersion);
      }
      NotificationListener listener = notificationListener;
      LockFactory deviceInfo = PlotInstanceProvider.getInstance(appContext);
      LogSource serviceSettings = settings;
      if (logSink == null) {
        Clock sinkClock = getWorkerStorage();
        LogConfig sinkAppInfo = getAppInfoProvider();
        PermissionObserver sinkStatus = getProviderFactory().getPermissionObserver();
        LogSource sinkSettings = settings;
        Context sinkContext = appContext;
        String directory = filesDirectory;
        Option<Integer> platformVersion = getProviderFactory().getMaxCount();
        logSink = new LogArchiver(sinkClock, sinkAppInfo, sinkStatus, sinkSettings, sinkContext, directory,
            ".log", platformVersion);
      }
      LogSink sink = logSink;
      NotificationSource ongoingFactory = getOngoingNotificationFactory();
      Callbacks serviceCallbacks = getCallbacksBridge();
      NotificationStore serviceStore = getNotificationStore();
      // The settings service is registered, and its monitor is attached below once the
      // configuration listener exists.
      registerComponent(settingsService = new SettingsService(serviceContext, serviceClock, serviceTracker,
          listener, deviceInfo, serviceSettings, sink, ongoingFactory, serviceCallbacks, serviceStore, 100, false));
      SettingsService service = settingsService;
      if (configurationListener == null) {
        // This is the first getRegionMatchHandler call in initialize(), so it also builds the
        // geofence match service through the nested path.
        BeaconService regionHandler = getRegionMatchHandler();
        GeofenceMatchService matchService = getGeofenceMatchService();
        if (delayedTriggerHandler == null) {
          Clock delayClock = getWorkerStorage();
          if (timeSource == null) {
            timeSource = new Placeholder.PlotUtilsImpl();
          }
          Placeholder source = timeSource;
          if (delayedTriggerHandler == null) {
            NotificationRepository evaluatorRepository = notificationRepository;
            LogCloser evaluatorGeofenceStore = geofenceStore;
            Bindable evaluatorSyncQueue = getSyncQueue();
            Marker evaluatorHandler = getNotificationHandler();
            Context evaluatorContext = appContext;
            // The evaluator is built from the repository, geofence store, sync queue and
            // notification handler, and is passed on to the delayed trigger handler.
            triggerEvaluator = new BeaconMatcher(evaluatorRepository, evaluatorGeofenceStore,
                evaluatorSyncQueue, evaluatorHandler, evaluatorContext, PlotInstanceProvider.getInstance(evaluatorContext));
          }
          BeaconMatcher evaluator = triggerEvaluator;
          NotificationStore delayStore = getNotificationStore();
          LocationRequester delaySource = getLocationSource();
          Bindable delaySyncQueue = getSyncQueue();
          LogSource delaySettings = settings;
          registerComponent(delayedTriggerHandler = new ExternalRegionHandler(delayClock, source, evaluator,
              delayStore, delaySource, delaySyncQueue, delaySettings, appContext));
        }
        // Configuration events reach the region handler, then the match service, then the delayed
        // trigger handler.
        List<EventListener> listeners =
            Arrays.asList(new EventListener[]{regionHandler, matchService, delayedTriggerHandler});
        configurationListener = new EventListener.CompositeEventListener(listeners);
      }
      service.monitor = configurationListener;
    }

    if (pageRequestHandler == null) {
      Context pageContext = appContext;
      // eventTracker is read directly; getNotificationHandler created it earlier in this method.
      EventStore pageTracker = eventTracker;
      NotificationStore pageStore = getNotificationStore();
      LocationRequester pageSource = getLocationSource();
      Clock pageClock = getWorkerStorage();
      registerComponent(pageRequestHandler =
          new AttributionEventHandler(pageContext, pageTracker, pageStore, pageSource, pageClock, settings));
    }

    if (triggerBroadcastHandler == null) {
      // Registered with the repository, the location source and the same notification and
      // geotrigger factories used by the matching service.
      registerComponent(triggerBroadcastHandler = new NotificationBroadcastHandler(appContext, notificationRepository,
          settings, FilterableNotification.FACTORY, Geotrigger.FACTORY, logStatus, getLocationSource(),
          geofenceStore, PlotInstanceProvider.getInstance(appContext)));
    }

    // Each of these returns the component already built earlier in this method or, if none was
    // built, builds it now.
    getDataUpdateService();
    getNotificationHandler();
    getSyncQueue();
    getGeofenceMatchService();
    getCallbacksBridge();
  }

  /**
   * With a configuration, its debug flag decides. Without one, the result is whether the app's
   * package name is the test-app package, so only the test app reports debug when no configuration
   * loads.
   */
  public final boolean isDebugMode() {
    Option<PlotConfiguration> configuration = loadConfiguration();
    if (configuration.isEmpty()) {
      return PlotUtils.isPackageName(appContext, "com.calravik.retail.android.testapp");
    }
    return configuration.get().isDebug();
  }
}

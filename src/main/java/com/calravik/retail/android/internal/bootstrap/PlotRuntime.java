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
import com.calravik.retail.android.internal.util.AndroidDeviceStateSource;
import com.calravik.retail.android.internal.util.DeviceInfoProvider;
import com.calravik.retail.android.internal.util.DeviceStateSource;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.NotificationFactory;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.TimeSource;
import com.calravik.retail.android.internal.util.TriggerDataCleaner;
import com.calravik.retail.android.sdk.DataStore;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.sdk.context.BeaconEventHandler;
import com.calravik.retail.android.context.Bindable;
import com.calravik.retail.android.context.Callbacks;
import com.calravik.retail.android.context.ContextualPageService;
import com.calravik.retail.android.sdk.context.DataStoreListener;
import com.calravik.retail.android.sdk.context.DataUpdateService;
import com.calravik.retail.android.context.DataUpdater;
import com.calravik.retail.android.sdk.context.DatabaseDataStore;
import com.calravik.retail.android.sdk.context.DefaultNotificationListener;
import com.calravik.retail.android.sdk.context.DefaultNotificationStore;
import com.calravik.retail.android.sdk.context.EventTracker;
import com.calravik.retail.android.sdk.context.MatchHandler;
import com.calravik.retail.android.context.MatchRunHandler;
import com.calravik.retail.android.sdk.context.NotificationHandler;
import com.calravik.retail.android.context.NotificationListener;
import com.calravik.retail.android.context.NotificationObserver;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.sdk.context.PageRequestHandler;
import com.calravik.retail.android.context.SettingsService;
import com.calravik.retail.android.context.StickyNotificationHandler;
import com.calravik.retail.android.sdk.context.TriggerBroadcastHandler;
import com.calravik.retail.android.sdk.core2.ApiClient;
import com.calravik.retail.android.sdk.core2.AppInfoProvider;
import com.calravik.retail.android.sdk.core2.BeaconStore;
import com.calravik.retail.android.core2.CompositeLogger;
import com.calravik.retail.android.sdk.core2.ConnectivityMonitor;
import com.calravik.retail.android.storage.CooldownStore;
import com.calravik.retail.android.context.EventStore;
import com.calravik.retail.android.sdk.core2.GeofenceStore;
import com.calravik.retail.android.sdk.core2.LocationHistorySource;
import com.calravik.retail.android.core2.LogClock;
import com.calravik.retail.android.core2.LogListener;
import com.calravik.retail.android.sdk.core2.LogSink;
import com.calravik.retail.android.core2.LogStatus;
import com.calravik.retail.android.sdk.core2.NotificationPresenter;
import com.calravik.retail.android.sdk.core2.Settings;
import com.calravik.retail.android.device.AlarmScheduler;
import com.calravik.retail.android.sdk.device.AndroidAppInfoProvider;
import com.calravik.retail.android.device.AndroidLogger;
import com.calravik.retail.android.sdk.device.AndroidOngoingNotificationFactory;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.sdk.device.DeviceIdentifier;
import com.calravik.retail.android.sdk.device.DeviceStatus;
import com.calravik.retail.android.sdk.device.LocalStore;
import com.calravik.retail.android.sdk.device.NetworkCallbackConnectivityMonitor;
import com.calravik.retail.android.sdk.device.NotificationMediaLoader;
import com.calravik.retail.android.sdk.device.OngoingNotificationFactory;
import com.calravik.retail.android.internal.util.PermissionHelper;
import com.calravik.retail.android.sdk.device.Randomizer;
import com.calravik.retail.android.sdk.device.SystemNotificationPresenter;
import com.calravik.retail.android.sdk.fallback.FallbackProviderFactory;
import com.calravik.retail.android.sdk.geofence2.DefaultMatchHandler;
import com.calravik.retail.android.sdk.geofence2.DefaultNotificationHandler;
import com.calravik.retail.android.sdk.geofence2.DefaultProximityMatcher;
import com.calravik.retail.android.sdk.geofence2.DelayedTriggerHandler;
import com.calravik.retail.android.geofence2.GeofenceMatchService;
import com.calravik.retail.android.sdk.geofence2.NotificationUpdater;
import com.calravik.retail.android.sdk.geofence2.ProximityMatcher;
import com.calravik.retail.android.sdk.geofence2.RegionMatchHandler;
import com.calravik.retail.android.device.Sentinel;
import com.calravik.retail.android.sdk.geofence2.TriggerEvaluator;
import com.calravik.retail.android.sdk.handler.ConfigurationListener;
import com.calravik.retail.android.sdk.hms.HmsProviderFactory;
import com.calravik.retail.android.sdk.location.BeaconScanner;
import com.calravik.retail.android.sdk.location.GeofenceMonitor;
import com.calravik.retail.android.sdk.location.LocationFilter;
import com.calravik.retail.android.sdk.location.LocationListener;
import com.calravik.retail.android.sdk.location.LocationSource;
import com.calravik.retail.android.sdk.location.LocationStatus;
import com.calravik.retail.android.sdk.location.LoggingLocationSource;
import com.calravik.retail.android.sdk.location.ProviderFactory;
import com.calravik.retail.android.sdk.location.ProviderSelector;
import com.calravik.retail.android.executor.RegionMonitor;
import com.calravik.retail.android.sdk.location.ResultDispatcher;
import com.calravik.retail.android.sdk.location.TriggerMonitor;
import com.calravik.retail.android.core.files.FileLog;
import com.calravik.retail.android.sdk.logging.LogFileSink;
import com.calravik.retail.android.sdk.media.MediaCache;
import com.calravik.retail.android.sdk.media.MediaDownloader;
import com.calravik.retail.android.monitoring.CrashlyticsErrorReporter;
import com.calravik.retail.android.sdk.monitoring.GooglePlayProviderFactory;
import com.calravik.retail.android.monitoring.PerformanceMetrics;
import com.calravik.retail.android.sdk.monitoring.TransitionRecognizer;
import com.calravik.retail.android.sdk.network.DefaultHttpClient;
import com.calravik.retail.android.sdk.network.HttpApiClient;
import com.calravik.retail.android.http.HttpClient;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.sdk.optional.Options;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.sdk.storage.CampaignDao;
import com.calravik.retail.android.sdk.storage.CampaignMigration;
import com.calravik.retail.android.storage.ContextualPageStore;
import com.calravik.retail.android.sdk.storage.CooldownDao;
import com.calravik.retail.android.storage.CreateTableMigration;
import com.calravik.retail.android.sdk.storage.Database;
import com.calravik.retail.android.sdk.storage.DatabaseSettings;
import com.calravik.retail.android.storage.DatabaseSyncer;
import com.calravik.retail.android.sdk.storage.EventDao;
import com.calravik.retail.android.sdk.storage.EventLogListener;
import com.calravik.retail.android.sdk.storage.GeofenceDao;
import com.calravik.retail.android.storage.GeohashDao;
import com.calravik.retail.android.storage.GeohashReader;
import com.calravik.retail.android.storage.LocationHistory;
import com.calravik.retail.android.sdk.storage.LogStatusDao;
import com.calravik.retail.android.sdk.storage.NotificationDao;
import com.calravik.retail.android.storage.NotificationRepository;
import com.calravik.retail.android.storage.NotificationStatusStore;
import com.calravik.retail.android.sdk.storage.PropertyDao;
import com.calravik.retail.android.sdk.storage.RegionDao;
import com.calravik.retail.android.sdk.storage.RegionFieldsMigration;
import com.calravik.retail.android.sdk.storage.SegmentationDao;
import com.calravik.retail.android.sdk.storage.SegmentationMigration;
import com.calravik.retail.android.sdk.storage.TriggerDataDao;
import com.calravik.retail.android.sdk.storage.TriggerPropertiesMigration;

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
  public static PlotConnectorFactory basicInterface;

  public static final Object interfaceLock = new Object();
  public static final Object instanceLock = new Object();

  @SuppressLint("StaticFieldLeak") // Always uses application context so we can avoid leaks here
  public static PlotRuntime instance;

  public final Map<String, IntentHandler> clientRegistry = new HashMap<>();

  public final Context appContext;

  public final String filesDirectory;
  public CompositeLogger compositeLogger;
  public final PerformanceMetrics deviceStore;

  public PlotConfiguration plotConfiguration;
  public CooldownStore cooldownStore;
  public LogStatus logStatus;
  public MediaCache mediaCache;
  public MediaDownloader mediaDownloader;
  public NotificationMediaLoader notificationMediaLoader;
  public AppInfoProvider appInfoProvider;
  public NotificationListener notificationListener;
  public LogSink logSink;
  public ApiClient apiClient;
  public PlotApi activePlot;
  public LogClock settingsStore;
  public AlarmScheduler alarmScheduler;
  public LocationFilter locationFilter;
  public SettingsService settingsService;
  public TriggerBroadcastHandler triggerBroadcastHandler;
  public PageRequestHandler pageRequestHandler;
  public BeaconEventHandler beaconEventHandler;
  public LocationListener locationListener;
  public Randomizer randomizer;
  public ProviderFactory providerFactory;
  public ConfigurationListener configurationListener;
  public ProximityMatcher proximityMatcher;
  public GeofenceMatchService geofenceMatchService;
  public ResultDispatcher resultDispatcher;
  public DeviceStateSource deviceStateSource;
  public SystemEventReceiver systemEventReceiver;
  public OngoingNotificationFactory ongoingNotificationFactory;
  public Callbacks callbacks;
  public NotificationUpdater notificationUpdater;
  public NotificationManagerCompat notificationManagerCompat;
  public TimeSource timeSource;
  public DatabaseSyncer databaseSyncer;
  public ConnectivityMonitor connectivityMonitor;
  public NotificationRepository notificationRepository;
  public DeviceStatus deviceStatus;
  public TriggerDataDao triggerDataDao;
  public NotificationObserver geoCache;
  public GeohashReader geohashReader;
  public Clock clock;
  public TriggerDataCleaner triggerDataCleaner;
  public BeaconStore beaconStore;
  public Database database;
  public DataStore dataStore;
  public ContextualPageService contextualPageService;
  public DeviceIdentifier deviceIdentifier;
  public ContextualPageStore contextualPageStore;
  public EventStore eventStore;
  public NotificationStatusStore notificationStatusStore;
  public Settings settings;
  public MatchRunHandler matchRunHandler;
  public HttpClient httpClient;
  public NotificationStore notificationStore;
  public PermissionHelper permissionHelper;
  public ActivityLifecycleTracker activityLifecycleTracker;
  public LocationHistorySource locationHistorySource;
  public LocationSource locationSource;
  public NotificationHandler notificationHandler;
  public EventTracker eventTracker;
  public RegionMatchHandler regionMatchHandler;
  public MatchHandler matchHandler;
  public TriggerEvaluator triggerEvaluator;
  public GeofenceStore geofenceStore;
  public DelayedTriggerHandler delayedTriggerHandler;
  public NotificationPresenter notificationPresenter;
  public DataUpdateService dataUpdateService;

  /**
   * Returns the shared bridge, creating the runtime and running initialize() on the first call.
   */
  public static BaseBridge getInterface(Context context) {
    Objects.requireNonNull(context, "context");

    ensureInstance(context);

    // The volatile field lets callers skip the lock after the first success. initialize() runs
    // under the lock, so it runs at most once as long as it completes. If it throws, plotInterface
    // stays null and the next caller runs initialize() again.
    synchronized (interfaceLock) {
      if (plotInterface == null) {
        instance.initialize();
        plotInterface = new BaseBridge() {
        };
      }
    }

    return plotInterface;
  }

  /**
   * The first context passed in wins. Later contexts are ignored once the instance exists.
   */
  public static void ensureInstance(Context context) {
    synchronized (instanceLock) {
      if (instance == null) {
        instance = new PlotRuntime(context);
      }
    }
  }

  /**
   * Keeps only the application context, so this long-lived singleton never holds an Activity.
   * Logging is wired up first so that later set-up steps can already log.
   */
  public PlotRuntime(Context context) {
    appContext = context.getApplicationContext();

    AndroidLogger plotLog = new AndroidLogger();
    ArrayList<LogListener> logListeners = new ArrayList<>(3);

    logListeners.add(plotLog);
    logListeners.add(new CrashlyticsErrorReporter());

    compositeLogger = new CompositeLogger(logListeners);

    PlotLog.setDebugSink(compositeLogger);

    filesDirectory = appContext.getFilesDir() + File.separator + "plot";

    FileLog fileLog = new FileLog(getWorkerStorage(), appContext, filesDirectory, ".log");
    PlotLog.setRemoteSink(fileLog);

    // When the configuration cannot be read, a placeholder configuration with a dummy token is
    // used, so plotConfiguration is never null.
    plotConfiguration = loadConfiguration().orElse(new PlotConfiguration("NO TOKEN PROVIDED"));

    // isDebugMode() reads the configuration again rather than using plotConfiguration. That way
    // the placeholder never turns debug on.
    PlotLog.setDebugEnabled(isDebugMode());
    boolean isRunningUnderTest = PlotUtils.isPlotTestApp(appContext);
    deviceStore = new PerformanceMetrics(isRunningUnderTest);

    // The lifecycle tracker is created eagerly, before initialize(), so it exists from the moment
    // the runtime does.
    getActivityLifecycleTracker();
  }

  public final ActivityLifecycleTracker getActivityLifecycleTracker() {
    if (activityLifecycleTracker == null) {
      activityLifecycleTracker = new ActivityLifecycleTracker(appContext);
    }

    return activityLifecycleTracker;
  }

  /**
   * Maps every tag of the component to it. A tag that is already registered is overwritten by the
   * newer component, and a component with no tags is never stored.
   */
  public final void registerComponent(IntentHandler component) {
    Objects.requireNonNull(component);

    for (String action : component.getTags()) {
      clientRegistry.put(action, component);
    }
  }

  /** Implement basic interface features **/
  public static PlotConnectorFactory getBasicInterface(Context context) {
    Objects.requireNonNull(context, "context");

    if (basicInterface == null) {
      ensureInstance(context);

      basicInterface = new PlotConnectorFactory() {
        @Override
        public PlotApi create(PlotConfiguration config) {
          // Only the first create() builds the SDK object and sends the start-up broadcast. Later
          // calls return the same activePlot and ignore the configuration they pass.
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
            PlotConfiguration configuration = config.clone();

            // Add-on initialisation runs on a copy of the configuration and is skipped if clone()
            // returns null.
            if (configuration != null) {
              Plot.executeWhenReady(new AddonInitBroadcast(context, configuration));
            }

            Intent targetIntent = plotSdk.createIntent();
            Bundle payload = new Bundle();

            // public_token is left out of the bundle when the configuration has none.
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

            // When no enabled state has been stored yet, the in-memory state is seeded from
            // enableOnFirstRun. A value that is already stored always wins over the configuration.
            if (((LocalStore) plotSdk.storage).isServiceEnabled().isEmpty()) {
              // No enabled state stored yet
              plotSdk.enabledState = new SomeOption<>(config.getEnableOnFirstRun());
            }

            // All start-up options travel in a single bundle under the "keys" extra.
            targetIntent.putExtra("keys", payload);
            PlotUtils.handleBroadcastIntent("BasicPlotInterface", plotSdk.context, targetIntent);
          }

          return instance.activePlot;
        }
      };
    }

    return basicInterface;
  }

  public final RegionMatchHandler getRegionMatchHandler() {
    if (regionMatchHandler == null) {
      Option<RegionMonitor> regionMonitor = getProviderFactory().getRegionMonitor();
      Settings currentSettings = settings;
      // matchHandler is assigned before getGeofenceMatchService is called. That service calls back
      // into this method, and the re-entrant call must see a non-null matchHandler so it skips
      // this branch instead of recursing without end.
      if (matchHandler == null) {
        matchHandler = new DefaultMatchHandler(
            notificationRepository,
            geofenceStore,
            getNotificationHandler(),
            appContext,
            getSyncQueue(),
            deviceStore,
            getMatchRunHandler());
        // This relies on geofenceMatchService not existing yet. Only then does the nested build
        // call back here and leave a region match handler in the field, which the next lines read
        // and hand to the match service.
        GeofenceMatchService matchService = getGeofenceMatchService();
        // the nested call above has already created a region match handler
        RegionMatchHandler handler = regionMatchHandler;
        Objects.requireNonNull(handler);
        matchService.regionMatchHandler = handler;
      }
      regionMatchHandler = new RegionMatchHandler(
          regionMonitor,
          currentSettings,
          matchHandler,
          getLocationSource(),
          appContext,
          getNotificationStore(),
          getSyncQueue());
      // The listener is attached only when the provider factory supplies a region monitor.
      if (!regionMonitor.isEmpty()) {
        regionMonitor.get().setListener(regionMatchHandler);
      }
    }

    return regionMatchHandler;
  }

  public final Clock getWorkerStorage() {
    if (clock == null) {
      clock = new Clock();
    }

    return clock;
  }

  public final Bindable getSyncQueue() {
    // The eventTracker field is passed as it stands, not through getEventTracker(). That getter
    // must already have run, or the page service receives null.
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

  public final ProviderFactory getProviderFactory() {
    if (providerFactory == null) {
      Context context = appContext;
      Clock workerClock = getWorkerStorage();
      if (alarmScheduler == null) {
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmScheduler = new AlarmScheduler(alarmManager, getWorkerStorage());
      }
      AlarmScheduler scheduler = alarmScheduler;
      PermissionHelper helper = getPermissionHelper();
      Settings currentSettings = settings;
      DataStore currentDataStore = dataStore;
      // Emulator testing raises the maximum location age to Integer.MAX_VALUE, so the age limit no
      // longer excludes any location.
      int maxLocationAge = plotConfiguration.isEmulatorTesting() ? Integer.MAX_VALUE : 180000;
      if (locationFilter == null) {
        locationFilter = new LocationFilter(getWorkerStorage(), false, 100, maxLocationAge);
      }
      LocationFilter filter = locationFilter;
      if (geoCache == null) {
        Context sentinelContext = appContext;
        LocationHistorySource history = locationHistorySource;
        NotificationRepository repository = notificationRepository;
        if (deviceStatus == null) {
          deviceStatus = new DeviceStatus(sentinelContext);
        }
        geoCache = new Sentinel(sentinelContext, history, repository, deviceStatus, beaconStore,
            getWorkerStorage(), geofenceStore, 5000, 600000, 50.0, 2000.0, 1.5);
      }
      NotificationObserver observer = geoCache;
      if (deviceStateSource == null) {
        deviceStateSource = new AndroidDeviceStateSource(appContext);
      }
      ProviderSelector selector = new ProviderSelector(
          context, workerClock, scheduler, helper, currentSettings, currentDataStore, filter, observer,
          deviceStateSource, deviceStore, getNotificationStore(), false, 15, 2000);

      // The configuration is read from disk again here. If it cannot be read, usingFallback is
      // false and detection proceeds normally. Google Play services is preferred over HMS, and the
      // fallback factory is used only when neither is available or the configuration requests it.
      Option<PlotConfiguration> configuration = loadConfiguration();
      boolean usingFallback = !configuration.isEmpty() && configuration.get().usingFallback();

      ProviderFactory factory;
      if (!usingFallback && selector.isGooglePlayAvailable()) {
        PlotLog.info(selector.context, Options.none(), "FrameworkDetection", "Using Google Play Services");
        factory = new GooglePlayProviderFactory(
            selector.context, selector.dataStore, selector.settings, selector.clock, selector.locationFilter,
            selector.performanceMetrics, selector.deviceStateSource, selector.notificationStore,
            selector.providerLimit);
      } else if (!usingFallback && selector.isHmsAvailable()) {
        PlotLog.info(selector.context, Options.none(), "FrameworkDetection", "Using HMS Services");
        factory = new HmsProviderFactory(
            selector.context, selector.dataStore, selector.settings, selector.clock, selector.locationFilter,
            selector.performanceMetrics, selector.deviceStateSource, selector.notificationStore,
            selector.providerLimit);
      } else {
        PlotLog.warning(selector.context, "FrameworkDetection",
            "Google Play Service dependencies unavailable. Some features are unavailable in fallback mode. Check the integration guide for more information.");
        factory = new FallbackProviderFactory(
            selector.context, selector.clock, selector.alarmScheduler, selector.permissionHelper,
            selector.settings, selector.locationFilter, selector.dataStore, selector.notificationObserver,
            selector.deviceStateSource, selector.notificationStore, selector.passiveMode,
            selector.fallbackLimit);
      }
      providerFactory = factory;
      // Intent handlers from the chosen factory are registered exactly once, inside the null
      // check. They take database, so this must run after initialize() has created it.
      for (IntentHandler handler : factory.createIntentHandlers(database)) {
        registerComponent(handler);
      }
    }

    return providerFactory;
  }

  public final DeviceIdentifier getDeviceIdentifier() {
    if (deviceIdentifier == null) {
      if (randomizer == null) {
        randomizer = new Randomizer();
      }
      deviceIdentifier = new DeviceIdentifier(randomizer, settings);
    }

    return deviceIdentifier;
  }

  public final EventTracker getEventTracker() {
    if (eventTracker == null) {
      registerComponent(eventTracker =
          new EventTracker(
              appContext, eventStore, getAppInfoProvider(), DeviceInfoProviders.of(appContext), settings));
    }

    return eventTracker;
  }

  /**
   * Reads the configuration on every call, without caching. Any exception, whether a missing or
   * malformed file, yields an empty option instead of propagating.
   */
  public final Option<PlotConfiguration> loadConfiguration() {
    try {
      PlotConfiguration configuration = PlotUtils.readConfiguration(appContext);
      return new SomeOption<>(configuration);
    } catch (Exception e) {
      return Options.none();
    }
  }

  public final GeofenceMatchService getGeofenceMatchService() {
    if (geofenceMatchService == null) {
      GeofenceMonitor geofenceMonitor = getProviderFactory().getGeofenceMonitor(database);
      Option<BeaconScanner> beaconScanner = getProviderFactory().getBeaconScanner();
      if (proximityMatcher == null) {
        NotificationRepository repository = notificationRepository;
        GeofenceStore matcherGeofenceStore = geofenceStore;
        Settings matcherSettings = settings;
        NotificationHandler handler = notificationHandler;
        PerformanceMetrics matcherMetrics = deviceStore;
        MatchRunHandler runHandler = getMatchRunHandler();
        Bindable matcherSyncQueue = getSyncQueue();
        proximityMatcher = new DefaultProximityMatcher(repository, matcherGeofenceStore, matcherSettings, handler,
            200.0F, matcherMetrics, runHandler, matcherSyncQueue, appContext);
      }
      ProximityMatcher matcher = proximityMatcher;
      LocationSource source = getLocationSource();
      if (resultDispatcher == null) {
        resultDispatcher = getProviderFactory().getResultDispatcher();
      }
      ResultDispatcher dispatcher = resultDispatcher;
      GeofenceStore currentGeofenceStore = geofenceStore;
      if (beaconEventHandler == null) {
        Clock handlerClock = getWorkerStorage();
        if (resultDispatcher == null) {
          resultDispatcher = getProviderFactory().getResultDispatcher();
        }
        ResultDispatcher handlerDispatcher = resultDispatcher;
        GeofenceStore handlerGeofenceStore = geofenceStore;
        beaconEventHandler = new BeaconEventHandler(handlerClock, handlerDispatcher, handlerGeofenceStore);
      }
      BeaconEventHandler beaconHandler = beaconEventHandler;
      DataUpdateService updateService = getDataUpdateService();
      Settings currentSettings = settings;
      Clock workerClock = getWorkerStorage();
      EventTracker tracker = getEventTracker();
      LocationHistorySource history = locationHistorySource;
      DeviceIdentifier identifier = getDeviceIdentifier();
      TriggerMonitor triggerMonitor = getProviderFactory().getTriggerMonitor(database);
      if (deviceStateSource == null) {
        deviceStateSource = new AndroidDeviceStateSource(appContext);
      }
      DeviceStateSource stateSource = deviceStateSource;
      DataStore currentDataStore = dataStore;
      Context context = appContext;
      PerformanceMetrics metrics = deviceStore;
      MatchRunHandler runHandler = matchRunHandler;
      NotificationStore store = getNotificationStore();
      TransitionRecognizer transitionRecognizer = getProviderFactory().getTransitionRecognizer();
      Bindable syncQueue = getSyncQueue();
      // geofenceMatchService is assigned before the listener wiring below. Calls such as
      // getGeofenceMatchService() and getRegionMatchHandler() re-enter this method, and they must
      // get this instance back rather than start a second build.
      registerComponent(geofenceMatchService = new GeofenceMatchService(
          matcher, geofenceMonitor, source, dispatcher, currentGeofenceStore, beaconHandler, updateService,
          currentSettings, workerClock, tracker, history, beaconScanner, identifier, triggerMonitor, stateSource,
          currentDataStore, context, 5000, 5000, metrics, runHandler, store, transitionRecognizer, syncQueue));
      // The beacon listener is attached only when the provider factory supplies a scanner.
      if (!beaconScanner.isEmpty()) {
        beaconScanner.get().setListener(geofenceMatchService);
      }
      ResultDispatcher listenerDispatcher = resultDispatcher;
      if (locationListener == null) {
        // The composite holds exactly three listeners: the region match handler, the geofence
        // match service and the notification updater.
        LocationListener[] listeners = new LocationListener[3];
        listeners[0] = getRegionMatchHandler();
        listeners[1] = getGeofenceMatchService();
        if (notificationUpdater == null) {
          EventTracker updaterTracker = getEventTracker();
          Clock updaterClock = getWorkerStorage();
          // If NotificationManagerCompat cannot be created, the error is only logged, and the
          // updater is built with a null manager.
          if (notificationManagerCompat == null) {
            try {
              notificationManagerCompat = NotificationManagerCompat.from(appContext);
            } catch (Exception e) {
              Log.e("PLOT", "Failed to instantiate NotificationManagerCompact", e);
            }
          }
          NotificationManagerCompat managerCompat = notificationManagerCompat;
          Settings updaterSettings = settings;
          // The providerFactory field is read directly. It is non-null because
          // getProviderFactory() has already run earlier in this method.
          LocationStatus locationStatus = providerFactory.getLocationStatus();
          notificationUpdater = new NotificationUpdater(updaterTracker, updaterClock, managerCompat,
              updaterSettings, locationStatus, appContext);
        }
        listeners[2] = notificationUpdater;
        List<LocationListener> listenerList = Arrays.asList(listeners);
        locationListener = new LocationListener.Composite(listenerList);
      }
      LocationListener listener = locationListener;
      Objects.requireNonNull(listener);
      listenerDispatcher.listener = listener;
      TriggerMonitor monitor = getProviderFactory().getTriggerMonitor(database);
      GeofenceMatchService matchService = geofenceMatchService;
      Objects.requireNonNull(matchService);
      // The trigger monitor and the geofence monitor both report to the same match service.
      monitor.listener = matchService;
      geofenceMonitor.setListener(matchService);
      ContextualPageService pageService = contextualPageService;
      GeofenceMatchService pageMatchService = geofenceMatchService;
      // contextualPageService is non-null because getSyncQueue() ran above. The page service then
      // receives this match service as its optional match service.
      Objects.requireNonNull(pageService);
      pageService.matchService = new SomeOption<>(pageMatchService);
      // Transition recognition events are also routed to the geofence match service.
      getProviderFactory().getTransitionRecognizer().setListener(geofenceMatchService);
    }

    return geofenceMatchService;
  }

  public final LocationSource getLocationSource() {
    // A platform source that also handles intents is registered so that its broadcasts reach it.
    // The source is then wrapped in LoggingLocationSource.
    if (locationSource == null) {
      LocationSource platformSource = getProviderFactory().getLocationSource();
      if (platformSource instanceof IntentHandler) {
        registerComponent((IntentHandler) platformSource);
      }
      locationSource = new LoggingLocationSource(getWorkerStorage(), platformSource, settings, appContext);
    }

    return locationSource;
  }

  public final NotificationHandler getNotificationHandler() {
    if (notificationHandler == null) {
      if (randomizer == null) {
        randomizer = new Randomizer();
      }
      Randomizer currentRandomizer = randomizer;
      NotificationRepository repository = notificationRepository;
      GeofenceStore currentGeofenceStore = geofenceStore;
      CooldownStore currentCooldownStore = cooldownStore;
      LogStatus currentLogStatus = logStatus;
      // Downloader and media loader share one MediaCache. It is created by whichever of the two is
      // built first.
      if (mediaDownloader == null) {
        if (mediaCache == null) {
          mediaCache = new MediaCache(appContext, settings);
        }
        mediaDownloader = new MediaDownloader(mediaCache, appContext);
      }
      MediaDownloader downloader = mediaDownloader;
      if (notificationMediaLoader == null) {
        Context loaderContext = appContext;
        if (mediaCache == null) {
          mediaCache = new MediaCache(loaderContext, settings);
        }
        notificationMediaLoader = new NotificationMediaLoader(loaderContext, mediaCache);
      }
      NotificationMediaLoader mediaLoader = notificationMediaLoader;
      if (notificationPresenter == null) {
        NotificationManager notificationManager =
            (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationPresenter = new SystemNotificationPresenter(
            appContext, notificationManager, getPermissionHelper(), FilterableNotification.FACTORY);
      }
      NotificationPresenter presenter = notificationPresenter;
      Clock workerClock = getWorkerStorage();
      Settings currentSettings = settings;
      EventTracker tracker = getEventTracker();
      AppInfoProvider appInfo = getAppInfoProvider();
      BeaconStore currentBeaconStore = beaconStore;
      NotificationFactory notificationFactory = FilterableNotification.FACTORY;
      GeotriggerFactory geotriggerFactory = Geotrigger.FACTORY;
      DeviceInfoProvider deviceInfo = DeviceInfoProviders.of(appContext);
      Context context = appContext;
      TriggerDataDao dataDao = triggerDataDao;
      MatchRunHandler runHandler = getMatchRunHandler();
      NotificationStore store = getNotificationStore();
      LocationSource source = getLocationSource();
      DefaultNotificationHandler handler = new DefaultNotificationHandler(currentRandomizer, repository,
          currentGeofenceStore, currentCooldownStore, currentLogStatus, downloader, mediaLoader, presenter,
          workerClock, currentSettings, tracker, appInfo, currentBeaconStore, notificationFactory,
          geotriggerFactory, deviceInfo, context, dataDao, runHandler, store, source);
      notificationHandler = handler;
      registerComponent(handler);
    }

    return notificationHandler;
  }

  public final DataUpdateService getDataUpdateService() {
    if (dataUpdateService == null) {
      // Records only whether the provider factory supplies a region monitor, not the monitor
      // itself.
      boolean hasRegionMonitor = !getProviderFactory().getRegionMonitor().isEmpty();
      DataStore currentDataStore = dataStore;
      EventTracker tracker = getEventTracker();
      if (apiClient == null) {
        if (httpClient == null) {
          httpClient = new DefaultHttpClient(appContext, 20, 10, "3.13.0", "ExampleVendor", deviceStore);
        }
        apiClient = new HttpApiClient(httpClient, getWorkerStorage(), getDeviceIdentifier(),
            "https://client-api.examplevendor.example/v2/client", deviceStore, settings);
      }
      ApiClient client = apiClient;
      Clock workerClock = getWorkerStorage();
      Settings currentSettings = settings;
      DatabaseSyncer syncer = databaseSyncer;
      GeohashReader reader = geohashReader;
      Callbacks currentCallbacks = getCallbacksBridge();
      if (timeSource == null) {
        timeSource = new TimeSource.Default();
      }
      TimeSource source = timeSource;
      Context context = appContext;
      if (deviceStatus == null) {
        deviceStatus = new DeviceStatus(context);
      }
      DeviceStatus status = deviceStatus;
      if (connectivityMonitor == null) {
        // The network callback is registered once, on the first build, with an unconstrained
        // NetworkRequest so that it follows every network.
        NetworkCallbackConnectivityMonitor monitor = new NetworkCallbackConnectivityMonitor(appContext);
        connectivityMonitor = monitor;
        ((ConnectivityManager) monitor.context.getSystemService(Context.CONNECTIVITY_SERVICE))
            .registerNetworkCallback(new NetworkRequest.Builder().build(), monitor.networkCallback);
      }
      ConnectivityMonitor monitor = connectivityMonitor;
      PerformanceMetrics metrics = deviceStore;
      MatchRunHandler runHandler = getMatchRunHandler();
      dataUpdateService = new DataUpdater(currentDataStore, tracker, client, workerClock, currentSettings, syncer,
          reader, currentCallbacks, source, hasRegionMonitor, 300, 7200, 180, 0.7F, 100, 30, context, status,
          monitor, metrics, runHandler);
    }

    return dataUpdateService;
  }

  public final MatchRunHandler getMatchRunHandler() {
    if (matchRunHandler == null) {
      // Debug behaviour is enabled for debug configurations and also whenever the test app is
      // running.
      matchRunHandler = new MatchRunHandler(notificationStatusStore, settings, notificationRepository, logStatus,
          getWorkerStorage(), dataStore, appContext, geofenceStore,
          isDebugMode() || PlotUtils.isPlotTestApp(appContext));
    }

    return matchRunHandler;
  }

  public final PermissionHelper getPermissionHelper() {
    if (permissionHelper == null) {
      permissionHelper = new PermissionHelper(appContext);
    }
    return permissionHelper;
  }

  public final AppInfoProvider getAppInfoProvider() {
    if (appInfoProvider == null) {
      appInfoProvider = new AndroidAppInfoProvider(appContext.getApplicationContext());
    }

    return appInfoProvider;
  }

  public final NotificationStore getNotificationStore() {
    if (notificationStore == null) {
      notificationStore = new DefaultNotificationStore(getWorkerStorage(), getEventTracker(), appContext, 180000);
    }

    return notificationStore;
  }

  public final LogClock getPrefsStore() {
    if (settingsStore == null) {
      // The name "_plotSettings" matches the name given to DatabaseSettings in initialize().
      settingsStore = new LocalStore(appContext, "_plotSettings");
    }

    return settingsStore;
  }

  public final OngoingNotificationFactory getOngoingNotificationFactory() {
    if (ongoingNotificationFactory == null) {
      NotificationManager notificationManager =
          (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
      ongoingNotificationFactory =
          new AndroidOngoingNotificationFactory(appContext, getPermissionHelper(), notificationManager);
    }

    return ongoingNotificationFactory;
  }

  public final Callbacks getCallbacksBridge() {
    if (callbacks == null) {
      Context context = appContext;
      OngoingNotificationFactory ongoingFactory = getOngoingNotificationFactory();
      DataStore currentDataStore = dataStore;
      LogClock prefsStore = getPrefsStore();
      Settings currentSettings = settings;
      // Normally the tracker already exists from the constructor. This check only covers the case
      // where it does not.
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
   * Builds the database-backed stores first, because nearly every lazy getter in this class reads
   * fields such as database, settings, dataStore, geofenceStore and notificationRepository
   * directly. Calling those getters before this method has set the fields hands null to their
   * constructors.
   */
  public final void initialize() {
    Database db = database = new Database(appContext, "_plot", 29, false);
    LogClock prefsStore = getPrefsStore();
    settings = new DatabaseSettings(db, prefsStore, appContext, "_plotSettings");
    eventStore = new EventDao(database, 30, 2000);
    cooldownStore = new CooldownDao(database, 600L);
    geofenceStore = new GeofenceDao(getWorkerStorage(), database);
    locationHistorySource = new LocationHistory(database, getWorkerStorage(), 5, 10);

    // schema migrations
    Database migrationDb = database;
    CampaignDao.registerMigrations(migrationDb);
    RegionDao.registerMigrations(migrationDb);
    // CREATE TABLE IF NOT EXISTS makes this step harmless on databases that already have the
    // table. Because of ON DELETE Cascade, deleting a campaign row also removes its segmentation
    // rows.
    migrationDb.migrations.add(new CreateTableMigration(SegmentationDao.NAME, "segmentation_property",
        "CREATE TABLE IF NOT EXISTS segmentation_property (campaignid integer(6) NOT NULL, \"key\" varchar(255), value varchar(255), property_type integer(1), operator integer(1), interval integer(10), occurrences integer(5), FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)",
        24));
    migrationDb.migrations.add(new SegmentationMigration());
    NotificationDao.registerMigrations(migrationDb);
    GeohashDao.registerMigrations(migrationDb);
    migrationDb.migrations.add(new CampaignMigration());
    PropertyDao.registerMigrations(migrationDb);
    // Rows here reference notification(id), and ON DELETE Cascade removes them together with their
    // notification.
    migrationDb.migrations.add(new CreateTableMigration("CustomRegionFields", "custom_region_fields",
        "CREATE TABLE IF NOT EXISTS custom_region_fields (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)",
        24));
    migrationDb.migrations.add(new RegionFieldsMigration());
    migrationDb.migrations.add(new CreateTableMigration("TriggerProperties", "trigger_properties",
        "CREATE TABLE IF NOT EXISTS trigger_properties (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)",
        24));
    migrationDb.migrations.add(new TriggerPropertiesMigration());
    TriggerDataDao.registerMigrations(migrationDb);
    migrationDb.migrations.add(new CreateTableMigration("PolygonDao", "polygon",
        "CREATE TABLE IF NOT EXISTS polygon (id INTEGER NOT NULL PRIMARY KEY, notification_internal_id integer NOT NULL, latitude real, longitude real, match_range integer);",
        22));

    contextualPageStore = new ContextualPageStore(database);
    notificationStatusStore = new NotificationStatusStore(database);
    databaseSyncer = new DatabaseSyncer(database, settings);
    Object statusLock = LogStatusDao.LOCK;
    logStatus = new LogStatusDao(database);
    beaconStore = new BeaconDao(database);
    geohashReader = new GeohashReader(database);

    DatabaseDataStore databaseDataStore = new DatabaseDataStore(database, appContext);
    dataStore = databaseDataStore;
    DataStoreListener readyListener = new DataStoreListener() {
      @Override
      public void onReady() {
        PlotRuntime runtime = PlotRuntime.this;
        CompositeLogger logger = runtime.compositeLogger;
        EventLogListener eventLogListener =
            new EventLogListener(runtime.eventStore, runtime.dataStore, runtime.getWorkerStorage());
        Objects.requireNonNull(logger);
        // The listener list is copied and replaced rather than changed in place. Code still
        // iterating the old list sees a consistent snapshot while the new list gains the event
        // listener.
        ArrayList<LogListener> listeners = new ArrayList<>(logger.listeners);
        listeners.add(eventLogListener);
        logger.listeners = listeners;
      }
    };
    // The ready listener is added under the store's own listener lock, the same lock the store
    // holds when it reads the list.
    synchronized (databaseDataStore.listenerLock) {
      databaseDataStore.listeners.add(readyListener);
    }
    // Sends the empty message only when the store has a handler. Without a handler, nothing is
    // posted here.
    Handler handler = databaseDataStore.handler;
    if (handler != null) {
      handler.sendEmptyMessage(0);
    }

    SystemEventReceiver receiver = systemEventReceiver = new SystemEventReceiver();
    Context receiverContext = appContext;
    boolean registerSystemReceiver;
    try {
      // Listeners for these broadcasts are registered at runtime only when both the app target and
      // the device are API 26 or higher. Android 8 stops delivering most implicit broadcasts to
      // receivers declared in the manifest. Any failure while reading the application info leaves
      // the receiver unregistered.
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
    Database repositoryDb = database;
    Settings repositorySettings = settings;
    // triggerDataDao is created here, on first need, so the cleaner and the repository share one
    // DAO instance.
    if (triggerDataCleaner == null) {
      Clock cleanerClock = getWorkerStorage();
      if (triggerDataDao == null) {
        triggerDataDao = new TriggerDataDao(database);
      }
      triggerDataCleaner = new TriggerDataCleaner(cleanerClock, triggerDataDao);
    }
    // The repository is built before getNotificationHandler and getProviderFactory run. Those
    // constructors read the notificationRepository field directly, so reversing the order would
    // pass them null.
    notificationRepository =
        new NotificationRepository(repositoryClock, repositoryDb, repositorySettings, triggerDataCleaner);
    notificationHandler = getNotificationHandler();
    getProviderFactory();

    // The settings service and everything it depends on are built only once, while settingsService
    // is still null.
    if (settingsService == null) {
      Object serviceLock = SettingsService.LOCK;
      Context serviceContext = appContext;
      Clock serviceClock = getWorkerStorage();
      EventTracker serviceTracker = getEventTracker();
      if (notificationListener == null) {
        EventTracker listenerTracker = getEventTracker();
        LocationStatus listenerStatus = getProviderFactory().getLocationStatus();
        AppInfoProvider listenerAppInfo = getAppInfoProvider();
        Settings listenerSettings = settings;
        Clock listenerClock = getWorkerStorage();
        Option<Integer> platformVersion = getProviderFactory().getPlatformVersion();
        notificationListener = new DefaultNotificationListener(listenerTracker, listenerStatus, listenerAppInfo,
            listenerSettings, listenerClock, "3.13.0", platformVersion);
      }
      NotificationListener listener = notificationListener;
      DeviceInfoProvider deviceInfo = DeviceInfoProviders.of(appContext);
      Settings serviceSettings = settings;
      if (logSink == null) {
        Clock sinkClock = getWorkerStorage();
        AppInfoProvider sinkAppInfo = getAppInfoProvider();
        LocationStatus sinkStatus = getProviderFactory().getLocationStatus();
        Settings sinkSettings = settings;
        Context sinkContext = appContext;
        String directory = filesDirectory;
        Option<Integer> platformVersion = getProviderFactory().getPlatformVersion();
        logSink = new LogFileSink(sinkClock, sinkAppInfo, sinkStatus, sinkSettings, sinkContext, directory,
            ".log", platformVersion);
      }
      LogSink sink = logSink;
      OngoingNotificationFactory ongoingFactory = getOngoingNotificationFactory();
      Callbacks serviceCallbacks = getCallbacksBridge();
      NotificationStore serviceStore = getNotificationStore();
      registerComponent(settingsService = new SettingsService(serviceContext, serviceClock, serviceTracker,
          listener, deviceInfo, serviceSettings, sink, ongoingFactory, serviceCallbacks, serviceStore, 100, false));
      SettingsService service = settingsService;
      if (configurationListener == null) {
        RegionMatchHandler regionHandler = getRegionMatchHandler();
        GeofenceMatchService matchService = getGeofenceMatchService();
        if (delayedTriggerHandler == null) {
          Clock delayClock = getWorkerStorage();
          if (timeSource == null) {
            timeSource = new TimeSource.Default();
          }
          TimeSource source = timeSource;
          if (delayedTriggerHandler == null) {
            NotificationRepository evaluatorRepository = notificationRepository;
            GeofenceStore evaluatorGeofenceStore = geofenceStore;
            Bindable evaluatorSyncQueue = getSyncQueue();
            NotificationHandler evaluatorHandler = getNotificationHandler();
            Context evaluatorContext = appContext;
            triggerEvaluator = new TriggerEvaluator(evaluatorRepository, evaluatorGeofenceStore,
                evaluatorSyncQueue, evaluatorHandler, evaluatorContext, DeviceInfoProviders.of(evaluatorContext));
          }
          TriggerEvaluator evaluator = triggerEvaluator;
          NotificationStore delayStore = getNotificationStore();
          LocationSource delaySource = getLocationSource();
          Bindable delaySyncQueue = getSyncQueue();
          Settings delaySettings = settings;
          registerComponent(delayedTriggerHandler = new DelayedTriggerHandler(delayClock, source, evaluator,
              delayStore, delaySource, delaySyncQueue, delaySettings, appContext));
        }
        // Region handling, geofence matching and delayed triggers all receive configuration
        // changes through a single composite. That composite is then handed to the settings
        // service.
        List<ConfigurationListener> listeners =
            Arrays.asList(new ConfigurationListener[]{regionHandler, matchService, delayedTriggerHandler});
        configurationListener = new ConfigurationListener.Composite(listeners);
      }
      // The composite is created on first use and is assigned to the settings service on every
      // pass through this block.
      service.configurationListener = configurationListener;
    }

    if (pageRequestHandler == null) {
      Context pageContext = appContext;
      // The eventTracker field is read directly here too. By this point getNotificationHandler()
      // has already built it.
      EventTracker pageTracker = eventTracker;
      NotificationStore pageStore = getNotificationStore();
      LocationSource pageSource = getLocationSource();
      Clock pageClock = getWorkerStorage();
      registerComponent(pageRequestHandler =
          new PageRequestHandler(pageContext, pageTracker, pageStore, pageSource, pageClock, settings));
    }

    if (triggerBroadcastHandler == null) {
      registerComponent(triggerBroadcastHandler = new TriggerBroadcastHandler(appContext, notificationRepository,
          settings, FilterableNotification.FACTORY, Geotrigger.FACTORY, logStatus, getLocationSource(),
          geofenceStore, DeviceInfoProviders.of(appContext)));
    }

    // These calls force every lazily built component to exist before this method returns. Each
    // getter registers its handler in clientRegistry, so all intent tags are known before any
    // intent arrives.
    getDataUpdateService();
    getNotificationHandler();
    getSyncQueue();
    getGeofenceMatchService();
    getCallbacksBridge();
  }

  /**
   * When the configuration cannot be read, debug mode is on only in the test app package.
   * Otherwise the configured debug flag decides.
   */
  public final boolean isDebugMode() {
    Option<PlotConfiguration> configuration = loadConfiguration();
    if (configuration.isEmpty()) {
      return PlotUtils.hasPackageName(appContext, "com.calravik.retail.android.testapp");
    }
    return configuration.get().isDebug();
  }
}

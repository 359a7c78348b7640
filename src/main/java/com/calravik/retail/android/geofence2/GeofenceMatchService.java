/*
 * Runs the geofence match cycle. Each trigger method (job, push, transition, SLC, monitored
 * geofence, forced) starts a trace and calls startMatchRun, which refuses a new run while
 * matchRunning is set and calls performMatch either at once or after matchTimeoutMs on the
 * database thread. performMatch checks the enable, background-location and throttle settings,
 * stamps PLOT_LAST_MATCH_TIMESTAMP and requests a location; the callback stores it in history and
 * hands it to the data updater. The static matchGeofences matches a location, offers the hits and
 * passes the geofences to monitor to actionHandler. onRefresh wipes account data and queues a
 * forced rerun.
 */
package com.calravik.retail.android.geofence2;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.context.DataUpdater;
import com.calravik.retail.android.context.Bindable;
import com.calravik.retail.android.context.Cancellable;
import com.calravik.retail.android.context.ClearAccountCallback;
import com.calravik.retail.android.context.DatabaseThreadRunner;
import com.calravik.retail.android.context.ContextualPageService;
import com.calravik.retail.android.context.EventStore;
import com.calravik.retail.android.context.MatchRunHandler;
import com.calravik.retail.android.context.NotificationMarker;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.context.NotificationUpdateAction;
import com.calravik.retail.android.context.NotificationsLoadedCallback;
import com.calravik.retail.android.context.OldEventCheck;
import com.calravik.retail.android.context.ResultListenerHolder;
import com.calravik.retail.android.context.NoEventsCheck;
import com.calravik.retail.android.context.ServiceHolder;
import com.calravik.retail.android.context.StatusHolder;
import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.core2.LogCloser;
import com.calravik.retail.android.core2.LogLevelProvider;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.device.DeviceIdProvider;
import com.calravik.retail.android.device.ClickIntentFactory;
import com.calravik.retail.android.core.events.EventListener;
import com.calravik.retail.android.executor.LocationCallback2;
import com.calravik.retail.android.executor.LocationController;
import com.calravik.retail.android.executor.LocationRequester;
import com.calravik.retail.android.executor.LocationResult2;
import com.calravik.retail.android.executor.LocationResultHandler;
import com.calravik.retail.android.executor.LocationStateListener;
import com.calravik.retail.android.executor.LocationTrigger;
import com.calravik.retail.android.executor.Marker;
import com.calravik.retail.android.executor.Observer;
import com.calravik.retail.android.executor.RegionListener;
import com.calravik.retail.android.executor.Store;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PermissionHelper;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.RegionType;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.monitoring.PerformanceMetrics;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.core.tables.Schedule;
import com.calravik.retail.android.storage.CooldownStore;
import com.calravik.retail.android.storage.EventTable;
import com.calravik.retail.android.storage.LocationHistory;
import com.calravik.retail.android.storage.NotificationRepository;
import com.calravik.retail.android.storage.OpenedNotificationsStore;
import com.calravik.retail.android.storage.RegionNotificationStore;
import com.calravik.retail.android.storage.SettingsStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GeofenceMatchService implements RegionListener, LocationResult2, Store, Observer, EventListener, Marker, IntentHandler {

	/** The beacon match service, which starts monitoring once the geofences are updated. */
	public BeaconService regionMatchHandler;
	public final GeofenceMatcher services;
	public final LocationStateListener actionHandler;
	public final LocationRequester matchRunner;
	public final LocationController clearHandler;
	public final LogCloser databaseHelper;
	public final ServiceHolder locationStore;
	public final ResultListenerHolder eventSender;
	public final LogSource settingsStore;
	public final Clock clock;
	public final EventStore locationHandler;
	public final LogLevelProvider dataStore;
	public final Option<LocationResultHandler> publicKeyHolder;
	public final DeviceIdProvider dataUpdater;
	public final LocationTrigger matchServiceFactory;
	public final PermissionProvider settings;
	public final BroadcastMarker executor;
	public final Context context;
	/**
	 * performMatch uses this value as the throttle window in milliseconds when
	 * PLOT_EMULATOR_TESTING is off: a run within that many milliseconds of the last stamped match
	 * is skipped.
	 */
	public final int distanceTriggerMeters;
	/**
	 * Delay in milliseconds before an asynchronous run reaches performMatch; startMatchRun passes
	 * it to enqueueDelayed.
	 */
	public final int matchTimeoutMs;
	public final PerformanceMetrics metrics;
	/**
	 * The constructor receives a MatchRunHandler here, and matchGeofences casts it back to report
	 * permission and location failures.
	 */
	public final NotificationMarker scheduler;
	public final NotificationStore wakeLockHandler;
	public final com.calravik.retail.android.monitoring.EventHandler trackingLogger;
	public final Bindable permissionChecker;
	
	/**
	 * The value sent back in reply to the plot.internal.get_status broadcast in handle;
	 * performDataUpdate sets it to LOCATION_UPDATE_FAILED when no location was obtained.
	 */
	public final StatusHolder status = new StatusHolder();
	/**
	 * Set by startMatchRun and cleared by finishMatchRun; while it is true, startMatchRun returns
	 * at once, so later runs are refused until a run reaches finishMatchRun.
	 */
	public boolean matchRunning = false;

    public GeofenceMatchService(
    		GeofenceMatcher services,
    		LocationStateListener actionHandler,
    		LocationRequester matchRunner,
			LocationController clearHandler,
			LogCloser databaseHelper,
			ServiceHolder locationStore,
			ResultListenerHolder eventSender,
			LogSource settingsStore,
			Clock clock,
			EventStore locationHandler,
			LogLevelProvider dataStore,
			Option<LocationResultHandler> publicKeyHolder,
    		DeviceIdProvider dataUpdater,
			LocationTrigger matchServiceFactory,
			PermissionProvider settings,
			BroadcastMarker executor,
			Context context,
			int distanceTriggerMeters,
			int matchTimeoutMs,
			PerformanceMetrics metrics,
			MatchRunHandler scheduler,
			NotificationStore wakeLockHandler, com.calravik.retail.android.monitoring.EventHandler trackingLogger, Bindable permissionChecker) {
		this.services = services;
		this.actionHandler = actionHandler;
		this.matchRunner = matchRunner;
		this.clearHandler = clearHandler;
		this.databaseHelper = databaseHelper;
		this.locationStore = locationStore;
		this.eventSender = eventSender;
		this.settingsStore = settingsStore;
		this.clock = clock;
		this.locationHandler = locationHandler;
		this.dataStore = dataStore;
		this.publicKeyHolder = publicKeyHolder;
		this.dataUpdater = dataUpdater;
		this.matchServiceFactory = matchServiceFactory;
		this.settings = settings;
		this.executor = executor;
		this.context = context;
		this.distanceTriggerMeters = distanceTriggerMeters;
		this.matchTimeoutMs = matchTimeoutMs;
		this.metrics = metrics;
		this.scheduler = scheduler;
		this.wakeLockHandler = wakeLockHandler;
		this.trackingLogger = trackingLogger;
		this.permissionChecker = permissionChecker;
	}

	/**
	 * Matches one location result against stored notifications, offers what matched and chooses
	 * the geofences to monitor next. Many collaborators are reached by casting fields of the
	 * service and of its GeofenceMatcher to concrete types, so those fields must hold those types
	 * or a ClassCastException follows. Both branches end by calling actionHandler.onUpdate and
	 * then trackingLogger.onEnter with the same completion.
	 */
	public static void matchGeofences(GeofenceMatchService service, Option<LocationWithAccuracy> locationResult, CallCompletion completion, Option<PlotContext> optionalLog) {
		
		Option<List<Notification2>> geofencesToMonitor;
		Option<List<Notification2>> activeGeofencesToMonitor;
		
		// No location: nothing is matched, both monitor lists stay empty, and the failure is
		// reported, with the permission flag set only when fine location permission is missing.
		if (locationResult.isEmpty()) {
			
			geofencesToMonitor = EmptyOption.empty();
			activeGeofencesToMonitor = EmptyOption.empty();
			
			boolean permissionMissing = !service.settings.hasFineLocationPermission();
			((MatchRunHandler) service.scheduler).reportPermissionFailure(permissionMissing);
			((MatchRunHandler) service.scheduler).reportLocationFailure(true);
			
		} else {
			
			// Location present: contextual-page state for geofences is cleared and both failure
			// flags are reset before matching starts.
			RegionType regionType = RegionType.GEOFENCE;
			((ContextualPageService) service.permissionChecker).clearForRegion(regionType);
			((MatchRunHandler) service.scheduler).reportPermissionFailure(false);
			((MatchRunHandler) service.scheduler).reportLocationFailure(false);
			
			LocationWithAccuracy location = locationResult.get();
			GeofenceMatcher matcher = (GeofenceMatcher) service.services;
			MatchRunHandler recorder = (MatchRunHandler) matcher.notificationMarker;
			RegionNotificationStore matcherRegionStore = (RegionNotificationStore) matcher.regions;
			CommonMatchingService matchingService = (CommonMatchingService) matcher.notificationHandler;
			PerformanceMetrics metrics = matcher.performanceMetrics;
			
			PlotLog.logDebug(matcher.context, optionalLog, "GeofenceMatching", "Checking for geofence matches.");
			// The previous run's match records for geofences are dropped, and this location is
			// pushed onto the recent-locations history before any notification is checked.
			recorder.deleteLatestMatches(regionType);
			recorder.recentLocations.push(location);
			
			Set<String> activeIds = matcherRegionStore.getActiveNotificationIds(regionType);
			// Ids that are active or recorded as left are passed to the nearby query as known ids;
			// later they supply the third argument of isWithinRange for each notification.
			Set<String> dwellingIds = matcherRegionStore.getLeftNotificationIds(matcherRegionStore.databaseHelper.getDatabase(), regionType);
			
			long queryStart = System.currentTimeMillis();
			Collection<String> knownIds = new HashSet<>();
			knownIds.addAll(activeIds);
			knownIds.addAll(dwellingIds);
			
			// Opened before the query; the same completion is handed to CommonMatchingHandler.
			completion.onStart("CommonMatchingService");
			// At most 100 notifications near the location are fetched, with the known ids; the
			// time this takes is reported as find_nearest_query_ms.
			List<Notification2> nearby = ((NotificationRepository) matcher.database).fetchNotifications(location, 100, true, regionType, knownIds, new CommonMatchingHandler(matchingService, completion));
			
			long queryDuration = System.currentTimeMillis() - queryStart;
			// Each metrics call sits in its own try block, so an exception from tracing does not
			// stop the match run.
			try {
				if (metrics.enabled) {
					metrics.matchRunTrace.putMetric("find_nearest_query_ms", queryDuration);
				}
			} catch (Exception e) {
				e.getMessage();
			}
			
			// sortIntoGroups puts each non-contextual match into toOffer, entered or pending;
			// entered supplies the ids saved below, and pending goes through
			// selectDwellingNotifications.
			Set<Notification2> toOffer = new HashSet<>();
			Set<Notification2> entered = new HashSet<>();
			Set<Notification2> pending = new HashSet<>();
			
			for (Notification2 notification : nearby) {
				
				boolean active = activeIds.contains(notification.getMatchId());
				boolean dwelling = dwellingIds.contains(notification.getMatchId());
				boolean inside = matcher.isAccurateEnough(location, notification);
				// A notification counts as already inside when its id is active or left; inside
				// here is the accuracy test for this location.
				boolean matched = matcher.isWithinRange(notification, location, active || dwelling, inside, optionalLog);
				
				if (matched) {
					// Contextual pages are kept for the app to request, not offered in this run.
					if (notification.isContextualPage) {
						((ContextualPageService) matcher.dwellingTracker).handleTrigger(notification, optionalLog);
					} else {
						PlotUtils.sortIntoGroups(notification, toOffer, entered, pending);
					}
				}
				// Every nearby notification is recorded, matched or not, with the inverse of
				// triggerOnExit and the accuracy result.
				recorder.processMatch(notification, matched, !notification.triggerOnExit, inside, location, RegionType.GEOFENCE);
			}
			
			// previouslyEntered ends up holding the ids saved as entered earlier but not entered
			// in this run; enteredIds starts as this run's entered ids.
			Set<String> previouslyEntered = new HashSet<>(matcherRegionStore.getEnteredNotificationIds(regionType));
			Set<String> enteredIds = new HashSet<>();
			for (Notification2 notification : entered) {
				previouslyEntered.remove(notification.getMatchId());
				enteredIds.add(notification.getMatchId());
				notification.getMatchId();
			}
			
			// Regions entered earlier but not now: exit triggers still matching keep their state, the others are offered
			List<Notification2> exited = new ArrayList<>();
			for (String id : previouslyEntered) {
				for (Notification2 notification : nearby) {
					// An id is kept only if it comes back in the nearby results as an exit
					// trigger; ids that were not fetched, or that are not exit-triggered, are
					// neither kept nor offered, so they drop out of the saved entered set.
					if (notification.getMatchId().equals(id) && notification.triggerOnExit) {
						if (matcher.isWithinRange(notification, location, true, matcher.isAccurateEnough(location, notification), optionalLog)) {
							enteredIds.add(id);
						} else {
							exited.add(notification);
						}
					}
				}
			}
			
			// The stored entered ids are replaced by this run's set, so the next run compares
			// against it.
			matcherRegionStore.saveEnteredNotifications(enteredIds, regionType);
			toOffer.addAll(exited);
			toOffer.addAll(matchingService.selectDwellingNotifications(pending, regionType));
			// Exits and resolved dwelling matches join the offers, and then every offer that
			// filterLeftNotifications returns is removed.
			toOffer.removeAll(matcherRegionStore.filterLeftNotifications(toOffer, regionType));
			
			// With offers, they are sorted and dispatched with the completion; with none, the
			// recorder's run is finished directly. The offer count is reported in both cases.
			if (!toOffer.isEmpty()) {
				
				List<Notification2> offers = PlotUtils.sortNotifications(new ArrayList<>(toOffer));
				int size = offers.size();
				try {
					if (metrics.enabled) {
						metrics.matchRunTrace.putMetric("notifications_offered_per_matchrun", size);
					}
				} catch (Exception e) {
					e.getMessage();
				}
				matchingService.dispatchMatches(offers, completion, optionalLog);
				
			} else {
				
				try {
					if (metrics.enabled) {
						metrics.matchRunTrace.putMetric("notifications_offered_per_matchrun", 0);
					}
				} catch (Exception e) {
					e.getMessage();
				}
				recorder.finishMatchRun(RegionType.GEOFENCE);
			}
			
			try {
				if (metrics.enabled) {
					metrics.matchRunTrace.stop();
				}
			} catch (Exception e) {
				e.getMessage();
			}
			
			// The monitored id set is built after the entered ids are saved, from the service's
			// own region store: active ids plus left ids.
			RegionNotificationStore serviceRegionStore = (RegionNotificationStore) service.databaseHelper;
			Set<String> activeRegionIds = serviceRegionStore.getActiveNotificationIds(regionType);
			Collection<String> monitoredIds = new HashSet<>();
			monitoredIds.addAll(activeRegionIds);
			monitoredIds.addAll(serviceRegionStore.getLeftNotificationIds(serviceRegionStore.databaseHelper.getDatabase(), regionType));
			
			// PLOT_MAX_GEOFENCES_MONITORED caps the monitoring query and is 100 when unset; a
			// NotificationsLoaded tag is opened for the callback passed to it.
			int maxGeofences = ((SettingsStore) matcher.preferences).getIntSetting("PLOT_MAX_GEOFENCES_MONITORED").orElse(100);
			completion.onStart("NotificationsLoaded");
			NotificationsLoadedCallback loadedCallback = new NotificationsLoadedCallback(matcher.context, completion);
			List<Notification2> geofences = ((NotificationRepository) matcher.database).fetchNotifications(location, maxGeofences, false, regionType, monitoredIds, loadedCallback);
			
			List<Notification2> newGeofences = new ArrayList<>();
			List<Notification2> activeGeofences = new ArrayList<>();
			// Geofences fall into three groups: active ones, monitored as given; exit-triggered
			// ones with a range, monitored with a widened radius; and the rest, monitored as new.
			for (Notification2 notification : geofences) {
				
				if (activeRegionIds.contains(notification.getMatchId())) {
					activeGeofences.add(notification);
					continue;
				}
				// Example: a 300 m range gives a tenth of 30, raised to 50, so 350; a range of
				// 1000 gives 1100; a range of 5000 gives 500, cut to 250, so 5250.
				if (notification.triggerOnExit && notification.matchRange.isPresent()) {
					if (notification.matchRange.isPresent()) {
						// Monitor with a margin of a tenth of the radius, at least 50 and at most 250
						int radius = notification.matchRange.get() + Math.max(50, Math.min(notification.matchRange.get() / 10, 250));
						Option<Integer> expandedRadius = new SomeOption<>(radius);
						// The copy keeps every field except matchRange, which becomes the widened
						// radius; the fetched notification object itself is not changed.
						activeGeofences.add(new Notification2(notification.campaignId, notification.regionId, notification.location,
								notification.majorId, notification.minorId, notification.message, notification.timespans,
								notification.data, notification.regionLabel, expandedRadius, notification.triggerOnExit,
								notification.dwellingMinutes, notification.cooldownGroups, notification.geotrigger,
								notification.landingPageNotification, notification.isAppLinkNotification, notification.isContextualPage,
								notification.campaignIds, notification.segmentationProperties, notification.internalId,
								notification.experimentId, notification.experimentMessage, notification.customFields,
								notification.triggerProperties, notification.isPolygon));
						continue;
					}
					activeGeofences.add(notification);
					continue;
				}
				newGeofences.add(notification);
			}
			
			ServiceHolder locationStore = service.locationStore;
			// The earliest expires value in notification_dwelling is read in seconds and turned
			// into milliseconds; the cursor is closed in finally.
			Cursor cursor = ((RegionNotificationStore) locationStore.settingsService).databaseHelper.getDatabase()
					.query("notification_dwelling", new String[]{"MIN(expires)"}, null, null, null, null, null);
			Option<Long> nextExpiry;
			try {
				if (cursor.moveToFirst()) {
					Long expiresMillis = cursor.getLong(0) * 1000L;
					nextExpiry = new SomeOption<>(expiresMillis);
				} else {
					nextExpiry = EmptyOption.empty();
				}
			} finally {
				cursor.close();
			}
			
			if (!nextExpiry.isEmpty()) {
				long now = new Date().getTime();
				// Example: an expiry 2500 ms away gives 2.5, rounded up to 3 seconds; an expiry
				// that has already passed gives zero or less and leaves the interval unchanged.
				long delaySeconds = (long) Math.ceil((nextExpiry.get() - now) / 1000.0F);
				nextExpiry.get();
				if (delaySeconds > 0L) {
					locationStore.locationService.setInterval(delaySeconds);
				}
			}
			
			geofencesToMonitor = new SomeOption<>(newGeofences);
			activeGeofencesToMonitor = new SomeOption<>(activeGeofences);
		}
		
		// Reached from both branches; with no location, both lists are empty options.
		service.actionHandler.onUpdate(locationResult, geofencesToMonitor, activeGeofencesToMonitor, completion);
		service.trackingLogger.onEnter(completion, optionalLog);
	}

	/**
	 * Logs the result and appends it to the locationhistory table, trimming the oldest rows first;
	 * database exceptions are caught and dropped. logLocation is called whether or not a location
	 * was obtained.
	 */
	public static void processLocation(GeofenceMatchService service, Option<LocationWithAccuracy> locationResult, Option<PlotContext> optionalLog) {

		Context context = service.context;
		
		if (locationResult.isEmpty()) {

			PlotLog.logDebug(context, optionalLog, "GeofenceMatchService", "Failed to obtain your current location. To make sure that it is possible to receive a location enable WIFI, enable location services and ensure an internet connection is available.");

		} else {
			
			LocationWithAccuracy location = locationResult.get();
			
			PlotLog.logDebug(context, optionalLog, "GeofenceMatchService", "Got location: %.4f,%.4f (%.1f)", location.latitude, location.longitude, location.accuracy);

			LocationHistory locationHistory = (LocationHistory) service.dataStore;
			SQLiteDatabase database = locationHistory.database.getDatabase();
			try {
				long entries = DatabaseUtils.queryNumEntries(database, "locationhistory");
				// The cap is the larger of historyLimit and minSamples. Example: with a cap of 50
				// and 50 rows, the row with the lowest rowid is deleted and the insert brings the
				// count back to 50; with 53 rows, 4 are deleted.
				long limit = Math.max(locationHistory.historyLimit, locationHistory.minSamples);
				// Drop the oldest rows so the history stays below its limit
				if (entries >= limit) {
					database.execSQL("DELETE FROM locationhistory WHERE rowid IN (SELECT rowid FROM locationhistory ORDER BY rowid ASC LIMIT "
							+ (entries - limit + 1L) + ")");
				}
				ContentValues values = new ContentValues();
				values.put("timestamp", Long.valueOf(new Date().getTime()));
				values.put("latitude", Double.valueOf(location.latitude));
				values.put("longitude", Double.valueOf(location.longitude));
				values.put("accuracy", Float.valueOf(location.accuracy));
				database.insert("locationhistory", null, values);
			} catch (Exception e) {
				e.getMessage();
			}
		}
		
		service.locationHandler.logLocation(new Date(), locationResult, optionalLog);
	}

	/**
	 * Refreshes server data after a location attempt. When a LocationResultHandler is present and
	 * PLOT_PUBLIC_KEY is stored, the key is first passed to its handleError. A performDataUpdate
	 * tag is then opened and the request goes to the DataUpdater: a failed location sends pending
	 * events through GeofenceMatchCallback, and a found one updates notifications through
	 * GeofenceUpdateCallback, passing forceUpdate on.
	 */
	public static void performDataUpdate(GeofenceMatchService service, Option<LocationWithAccuracy> locationResult, boolean forceUpdate, TriggerType2 triggerType, CallCompletion completion, EventHandler handler, Option<PlotContext> optionalLog) {

		if (!service.publicKeyHolder.isEmpty()) {
			
			Option<String> publicKey = ((SettingsStore) service.settingsStore).getSetting("PLOT_PUBLIC_KEY");
			
			if (!publicKey.isEmpty()) {
				
				service.publicKeyHolder.get().handleError(publicKey.get());
			}
		}
		completion.onStart("GeofenceMatchService_performDataUpdate");
		service.wakeLockHandler.saveNotifications(optionalLog);
		DataUpdater notificationService = (DataUpdater) service.eventSender;
		if (locationResult.isEmpty()) {
			
			// handle reads this value back when answering get_status requests.
			service.status.status = "LOCATION_UPDATE_FAILED";
			
			notificationService.requestUpdate(new GeofenceMatchCallback(service, locationResult, completion, handler), "sendEventsIfNeeded", new OldEventCheck(notificationService, triggerType, optionalLog), optionalLog);

		} else {
			
			notificationService.requestUpdate(new GeofenceUpdateCallback(service, locationResult, completion, handler), "updateNotificationsIfNeeded", new NotificationUpdateAction(notificationService, triggerType, optionalLog, locationResult.get(), forceUpdate), optionalLog);
		}

	}
    
	/**
	 * Passes the completion to actionHandler.onStart; onExit and onRefresh make the same call.
	 */
	@Override
	public void onEvent(CallCompletion completion) {
		
		actionHandler.onStart(completion);
	}
	
	/**
	 * A forced run: the throttle is skipped, it runs asynchronously and forceUpdate is false. The
	 * scheduled jobs of clearHandler are started first.
	 */
	@Override
	public void onEnter2(CallCompletion completion, Option<PlotContext> optionalLog) {
		
		this.metrics.startMatchTrace();
		this.metrics.putTrigger(PerformanceMetrics.TraceTrigger.FORCED);
		clearHandler.start();
		startMatchRun(true, true, false, TriggerType2.TRIGGER_ACTION, completion, EmptyOption.empty(), optionalLog);
		
	}
	
	/**
	 * Decides whether a run goes ahead. Each early exit goes through finishMatchRun with
	 * recordMatch false, which clears matchRunning and notifies the handler. A run that passes
	 * every check requests a location and continues in the callback.
	 */
	public final void performMatch(boolean skipDelay, boolean forceUpdate, TriggerType2 triggerType, CallCompletion completion, EventHandler handler, Option<PlotContext> optionalLog) {
		
		SettingsStore store = (SettingsStore) settingsStore;
		// PLOT_SERVICE_ENABLED counts as off when it is unset.
		Boolean enabled = store.getBooleanSetting("PLOT_SERVICE_ENABLED").orElse(false);

		if (!enabled) {

			PlotLog.logDebug(context, optionalLog, "GeofenceMatchService", "Not performing matches. Plot is disabled.");
			
			finishMatchRun(false, handler, completion);
			
		} else {

			Boolean backgroundLocationEnabled = store.getBooleanSetting("PLOT_BACKGROUND_LOCATION_ENABLED").orElse(true);
			
			// Foreground-triggered runs go ahead even with background location off;
			// PLOT_BACKGROUND_LOCATION_ENABLED counts as on when it is unset.
			if (!backgroundLocationEnabled && !triggerType.equals(TriggerType2.TRIGGER_FOREGROUND)) {
				
				PlotLog.logDebug(context, optionalLog, "GeofenceMatchService", "Not performing matches. Background location is not enabled.");

				finishMatchRun(false, handler, completion);
				
			} else {
				
				if (!skipDelay) {

					Option<Long> timestamp = store.getLongSetting("PLOT_LAST_MATCH_TIMESTAMP");

					// The run is skipped when the last stamped match is closer in time than the
					// window, which is 1000 ms under PLOT_EMULATOR_TESTING and
					// distanceTriggerMeters otherwise. Example: with emulator testing on and a
					// last match 400 ms ago, 400 < 1000, so the run is skipped. With no stored
					// timestamp the run goes ahead.
					boolean skip = (!timestamp.isEmpty() && Math.abs(timestamp.get() - new Date().getTime()) < (store.getBooleanSetting("PLOT_EMULATOR_TESTING").orElse(false) ? 1000L : distanceTriggerMeters));

					if (skip) {
						
						finishMatchRun(false, handler, completion);
						
						return;
					}
				}
				// The timestamp is written before the location request, so a run that later fails
				// still counts toward the throttle.
				store.putLong("PLOT_LAST_MATCH_TIMESTAMP", new Date().getTime());
				completion.onStart("GeofenceMatchService_doMatchRunWithoutDelay");
				wakeLockHandler.saveNotifications(optionalLog);
				// The location is stored in history before the data update and broadcast after it;
				// the tag and wake state opened above are released in finally even if a step
				// throws. If requestLocation never calls back, they stay open.
				LocationCallback2 locationCallback = new LocationCallback2() {

					@Override
					public void onLocation(Option<LocationWithAccuracy> option) {
						
						try {
							
							processLocation(GeofenceMatchService.this, option, optionalLog);
							
							performDataUpdate(GeofenceMatchService.this, option, forceUpdate, triggerType, completion, handler, optionalLog);
							
							PlotUtils.sendLocationUpdate(option, context, completion);
							
						} finally {

							completion.onComplete("GeofenceMatchService_doMatchRunWithoutDelay");
							wakeLockHandler.deleteNotifications(optionalLog);

						}
					
					}
				};
				
				matchRunner.requestLocation(locationCallback, optionalLog);
			}
		}
	}

	/**
	 * Tear-down: after actionHandler.onStart, stops clearHandler's jobs and deactivates
	 * matchServiceFactory, the reverse of what onUpdate starts, then informs trackingLogger with
	 * no log context.
	 */
	@Override
	public void onExit(CallCompletion completion) {
		
		actionHandler.onStart(completion);
		clearHandler.stop();
		matchServiceFactory.deactivate(completion);

		trackingLogger.onExit(completion, EmptyOption.empty());
	}
	
	/**
	 * Job-triggered run that is synchronous, throttled and uses forceUpdate true;
	 * saveNotifications and deleteNotifications wrap only the synchronous part, because the
	 * location callback may arrive later.
	 */
	@Override
	public void onEnter(CallCompletion completion, Option<PlotContext> optionalLog) {
		
		this.metrics.startMatchTrace();
		this.metrics.putTrigger(PerformanceMetrics.TraceTrigger.JOB);
		wakeLockHandler.saveNotifications(optionalLog);
		startMatchRun(false, false, true, TriggerType2.TRIGGER_JOB, completion, EmptyOption.empty(), optionalLog);
		wakeLockHandler.deleteNotifications(optionalLog);
		
	}

	@Override
	public Collection<String> getTags() {
		
		return Collections.singletonList("plot.internal.get_status");
	}
	
	/**
	 * Answers only plot.internal.get_status, sending the current status as an explicit broadcast
	 * to the class named in the replyToClass extra, within this context's package.
	 */
	@Override
	public void handle(Intent intent, CallCompletion completion) {
		
		if ("plot.internal.get_status".equals(intent.getAction())) {
			
			String replyClass = intent.getStringExtra("replyToClass");
			
			String status = this.status.status;
			
			Intent reply = new Intent("plot.internal.get_status_response");
			reply.setComponent(new ComponentName(context, replyClass));
			reply.putExtra("status", status);

			context.sendBroadcast(reply);
		}
		
	}

	/**
	 * Same as onEnter except that forceUpdate is false.
	 */
	@Override
	public void onExit(CallCompletion completion, Option<PlotContext> optionalLog) {
		
		this.metrics.startMatchTrace();
		this.metrics.putTrigger(PerformanceMetrics.TraceTrigger.JOB);
		wakeLockHandler.saveNotifications(optionalLog);
		startMatchRun(false, false, false, TriggerType2.TRIGGER_JOB, completion, EmptyOption.empty(), optionalLog);
		wakeLockHandler.deleteNotifications(optionalLog);
	}

	/**
	 * A push starts a run only when hasRegionData accepts the schedule; that run skips the
	 * throttle and runs synchronously. The log context comes from wakeLockHandler for the push
	 * trigger type.
	 */
	public void onPush(Schedule schedule, CallCompletion completion) {
		
		Option<PlotContext> optionalLog = wakeLockHandler.getNotificationsByType(TriggerType2.TRIGGER_PUSH, GeofenceMatchService.class);
		
		TriggerType2 triggerType = TriggerType2.TRIGGER_PUSH;
		
		if (((DataUpdater) eventSender).hasRegionData(schedule, optionalLog)) {
			
			this.metrics.startMatchTrace();
			this.metrics.putTrigger(PerformanceMetrics.TraceTrigger.PUSH);
			startMatchRun(true, false, false, triggerType, completion, EmptyOption.empty(), optionalLog);
			
		}
		wakeLockHandler.deleteNotifications(optionalLog);
	}

	/**
	 * The trace is tagged SLC, while the run itself carries TRIGGER_TRANSITION.
	 */
	public void onTransition(CallCompletion completion, Option<PlotContext> optionalLog) {
		
		wakeLockHandler.saveNotifications(optionalLog);
		this.metrics.startMatchTrace();
		this.metrics.putTrigger(PerformanceMetrics.TraceTrigger.SLC);
		startMatchRun(false, false, false, TriggerType2.TRIGGER_TRANSITION, completion, EmptyOption.empty(), optionalLog);
		wakeLockHandler.deleteNotifications(optionalLog);
	}
	
	/**
	 * Throttled synchronous run with the SLC trigger type.
	 */
	public void onSlc(CallCompletion completion, SQLiteDatabase trackingDatabase, Option<PlotContext> optionalLog) {
		
		this.metrics.startMatchTrace();
		this.metrics.putTrigger(PerformanceMetrics.TraceTrigger.SLC);
		startMatchRun(false, false, false, TriggerType2.TRIGGER_SLC, completion, EmptyOption.empty(), optionalLog);
		
	}

	/**
	 * Throttled synchronous run, with the trace tagged MONITORED_GEOFENCE.
	 */
	public void onMonitoredGeofence(Set<String> regionIds, CallCompletion completion, Option<PlotContext> optionalLog) {
		
		this.metrics.startMatchTrace();
		this.metrics.putTrigger(PerformanceMetrics.TraceTrigger.MONITORED_GEOFENCE);
		startMatchRun(false, false, false, TriggerType2.TRIGGER_GEOFENCE, completion, EmptyOption.empty(), optionalLog);
		
	}		
	/**
	 * Starts clearHandler's scheduled jobs, then registers for location changes again, subject to
	 * the background location setting.
	 */
	@Override
	public void onUpdate(CallCompletion completion, Option<PlotContext> optionalLog) {
		
		clearHandler.start();
		registerSlc(completion, optionalLog);
	}
	
	/**
	 * Wipes account-level state. Pending events are sent first, through requestUpdate with a
	 * ClearAccountCallback wrapping a ClearAccountListener, which queues a forced rerun. Then the
	 * events table, the device and app settings in both stores, opened notifications, shown
	 * notifications and cooldowns are cleared. The match and notification timestamps are dropped
	 * and a forced notification update is flagged.
	 */
	@Override
	public void onRefresh(CallCompletion completion, final Option<PlotContext> optionalLog) {
		
		ClearAccountListener clearAccountListener = new ClearAccountListener(this, completion);
		DataUpdater notificationService = (DataUpdater) eventSender;
		completion.onStart("BasicNotificationService_clearAccount");
		// The events table is emptied right after this call returns; the delete where-clause "1"
		// matches every row.
		notificationService.requestUpdate(new ClearAccountCallback(notificationService, clearAccountListener, completion), "sendEvents", new NoEventsCheck(notificationService, optionalLog, TriggerType2.TRIGGER_ACTION), optionalLog);
		((EventTable) notificationService.eventStore.database).databaseHelper.getDatabase().delete("events", "1", null);
		
		SettingsStore deviceSettings = (SettingsStore) dataUpdater.storage;
		deviceSettings.deleteSetting("PLOT_DEVICE_ID");
		deviceSettings.deleteSetting("PLOT_APP_NAME");
		deviceSettings.deleteSetting("PLOT_APP_VERSION");
		
		// Clear opened notifications, registered cooldown data
		
		CommonMatchingService matchingService = (CommonMatchingService) ((GeofenceMatcher) services).notificationHandler;
		// Delete failures are swallowed here and for the cooldown table, so the remaining steps
		// still run.
		SQLiteDatabase openedDatabase = ((OpenedNotificationsStore) matchingService.openedStore).database.getDatabase();
		try {
			openedDatabase.delete("notifications_opened", null, null);
		} catch (Exception e) {
			e.getMessage();
		}
		((ClickIntentFactory) matchingService.notificationBuilder).notificationManager.cancelAll();
		SQLiteDatabase cooldownDatabase = ((CooldownStore) matchingService.cooldownStore).databaseHelper.getDatabase();
		try {
			cooldownDatabase.delete("cooldown", null, null);
		} catch (Exception e) {
			e.getMessage();
		}
		SettingsStore matchingSettings = (SettingsStore) matchingService.preferences;
		matchingSettings.deleteSetting("PLOT_DEVICE_ID");
		matchingSettings.deleteSetting("PLOT_APP_NAME");
		matchingSettings.deleteSetting("PLOT_APP_VERSION");
		
		actionHandler.onStart(completion);

		SettingsStore settingsStore = (SettingsStore) this.settingsStore;
		settingsStore.deleteSetting("PLOT_LOCATION_TIMESTAMP");
		settingsStore.deleteSetting("PLOT_LAST_MATCH_TIMESTAMP");
		
		// The whole properties table is emptied, not only the keys deleted around it.
		settingsStore.database.getDatabase().delete("properties", null, null);
		
		settingsStore.deleteSetting("PLOT_NOTIFICATIONS_TIMESTAMP");
		settingsStore.deleteSetting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL");

		settingsStore.setNotificationsForceUpdate(true);

		// The failure counter is reset to 0 rather than deleted.
		settingsStore.putInt("PLOT_NOTIFICATION_FAILURE_COUNT", 0);
		
	}
		
	/**
	 * Registers for location changes using PLOT_NOTIFICATIONS_DISTANCE_TRIGGER, which is 100000
	 * when unset, unless background location has been explicitly turned off.
	 */
	public final void registerSlc(CallCompletion completion, Option<PlotContext> optionalLog) {
		
		int distanceTrigger = ((SettingsStore) settingsStore).getIntSetting("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER").orElse(100000);
		Boolean available = ((SettingsStore) settingsStore).getBooleanSetting("PLOT_BACKGROUND_LOCATION_ENABLED").orElse(true);
		if (available) {
			
			matchServiceFactory.activate(distanceTrigger, completion);
		} else {
			PlotLog.logDebug(context, optionalLog, "GeofenceMatchService", "Not registering slc. Background location is not enabled.");
		}
	}
	
	/**
	 * Ends a run: stamps the match time when recordMatch is set, clears matchRunning so
	 * startMatchRun accepts the next run, then notifies the handler.
	 */
	public final void finishMatchRun(Boolean recordMatch, EventHandler handler, CallCompletion completion) {
		
		if (recordMatch) {

			((SettingsStore) settingsStore).putLong("PLOT_LAST_MATCH_TIMESTAMP", new Date().getTime());
		}
		matchRunning = false;
		handler.onEvent(completion);
	}

	/**
	 * Used by every trigger method. A call made while a run is in progress returns at once without
	 * touching the completion or the handler. A missing handler is replaced by EventHandler.NO_OP.
	 */
	public final void startMatchRun(final boolean skipDelay, boolean runAsync,
			final boolean forceUpdate, final TriggerType2 triggerType,
			final CallCompletion completion, Option<EventHandler> optionalHandler,
			final Option<PlotContext> optionalLog) {
		
		if (matchRunning) {
			
			return;
		}
		matchRunning = true;
		final EventHandler handler = optionalHandler.orElse(EventHandler.NO_OP);

		// Async: a doMatchRun tag and wake state are held from now until the queued task finishes,
		// matchTimeoutMs later; the work is in the task's cancel().
		if (runAsync) {

			completion.onStart("GeofenceMatchService_doMatchRun");
			wakeLockHandler.saveNotifications(optionalLog);
			((DatabaseThreadRunner)executor).enqueueDelayed(new Cancellable() {
				@Override
				public void cancel() {
					
					try {
						
						performMatch(skipDelay, forceUpdate, triggerType, completion, handler, optionalLog);
						
					} finally {

						completion.onComplete("GeofenceMatchService_doMatchRun");
						wakeLockHandler.deleteNotifications(optionalLog);
					}
				}
			}, matchTimeoutMs);

		} else {
			
			// Sync: performMatch runs on the caller's thread.
			performMatch(skipDelay, forceUpdate, triggerType, completion, handler, optionalLog);
		}
	}
}

/*
 * Matches externally reported region triggers against a cached list of external-region
 * notifications and offers the ones that match. handle takes the trigger intent and checks the
 * enabled setting. If the cache was filled within the last minute, it matches at once; otherwise
 * it first asks taskRunner for a location through an ExternalRegionCallback. The two static
 * loaders fill the shared BeaconMatcher.regions list, leaving out notifications already entered or
 * dwelling, and stamp lastFetchTime. checkExternalRegions reads that list, and onRefresh empties
 * it together with the stamp. lastFetchTime alone decides between the immediate path and the
 * location-first path.
 */
package com.calravik.retail.android.geofence2;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.core2.LogRotation;
import com.calravik.retail.android.core2.LogCloser;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.core.events.EventListener;
import com.calravik.retail.android.executor.LocationRequester;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.MatchResult;
import com.calravik.retail.android.model.RegionType;
import com.calravik.retail.android.model.TriggerData;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.context.Bindable;
import com.calravik.retail.android.context.ContextualPageService;
import com.calravik.retail.android.context.NotificationsLoadedCallback;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.storage.NotificationRepository;
import com.calravik.retail.android.storage.RegionNotificationStore;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.BroadcastLockFactory;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.Placeholder;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExternalRegionHandler implements IntentHandler, EventListener {
    public final Context context;
    public final Clock clock;
    public final Placeholder settings;
    public final BeaconMatcher state;
    public final NotificationStore wakeLocks;
    public final LocationRequester taskRunner;
    public final Bindable dataUpdater;
    public final LogSource preferences;
    /**
     * Wall-clock millis of the last cache load, empty until a loader runs and again after
     * onRefresh. isRecentlyRefreshed compares it with new Date() rather than the injected clock,
     * so both values share one time base.
     */
    public Option<Long> lastFetchTime = EmptyOption.empty();

    public ExternalRegionHandler(Clock clock, Placeholder settings, BeaconMatcher state, NotificationStore wakeLocks, LocationRequester taskRunner, Bindable dataUpdater, LogSource preferences, Context context) {
        this.clock = clock;
        this.settings = settings;
        this.state = state;
        this.wakeLocks = wakeLocks;
        this.taskRunner = taskRunner;
        this.dataUpdater = dataUpdater;
        this.preferences = preferences;
        this.context = context;
    }

    @Override
    public Collection<String> getTags() {
        // The single tag this handler registers for. handle checks the same action string again,
        // so an intent with any other action is ignored.
        return Collections.singletonList("com.calravik.internal.external-region-trigger");
    }

    @Override
    public void handle(Intent intent, CallCompletion trace) {
        if (!"com.calravik.internal.external-region-trigger".equals(intent.getAction())) {
            return;
        }

        // The trigger's details arrive as a serializable extra, and the cast assumes the sender
        // stored a TriggerData under "request".
        TriggerData request = (TriggerData) intent.getSerializableExtra("request");

        // When the setting has never been stored, the service counts as enabled. Only an explicit
        // false stops processing here, before any context is obtained.
        Boolean serviceEnabled = (Boolean) ((SettingsStore) preferences).getBooleanSetting("PLOT_SERVICE_ENABLED").orElse(Boolean.TRUE);
        if (!serviceEnabled) {
            PlotLog.logDebug(context, EmptyOption.empty(), "ExternalRegion", "There was an external trigger but Plot is disabled.");
            return;
        }

        // This context goes to every log and downstream call below, and deleteNotifications
        // receives it at the end of handle.
        Option<PlotContext> plotContext = wakeLocks.getNotificationsByType(TriggerType2.TRIGGER_EXTERNAL_REGION, ExternalRegionHandler.class);
        Collection collection = Collections.unmodifiableList(request.propertyList);
        String propertiesText;
        if (collection == null) {
            propertiesText = "(null)";
        } else {
            // Builds the log text by wrapping the entries in brackets, rendering each map with
            // PlotUtils.mapToString and putting commas between entries; an empty list gives [].
            StringBuilder builder = new StringBuilder();
            builder.append('[');
            boolean first = true;
            for (Map map : (Collection<Map>) collection) {
                if (first) {
                    first = false;
                } else {
                    builder.append(",");
                }
                builder.append(PlotUtils.mapToString(map));
            }
            propertiesText = builder.append(']').toString();
        }
        PlotLog.logDebug(context, plotContext, "ExternalRegion", "Checking external regions for %s: %s",
                request.triggerType, propertiesText);
        // Because active is true, a cache loaded less than 60 s ago lets matching run directly on
        // matcher.regions. Otherwise a location is requested first, and matching is left to the
        // callback built from the same request, trace and context.
        if (isRecentlyRefreshed(true)) {
            checkExternalRegions(request, trace, plotContext);
        } else {
            // The trace step is started and the context saved before the location request is
            // handed off, with the same trace and context given to the callback.
            trace.onStart("ExternalRegion");
            wakeLocks.saveNotifications(plotContext);
            taskRunner.requestLocation(new ExternalRegionCallback(this, request, trace, plotContext), plotContext);
        }
        // Runs on both branches: right after matching, or right after the location request is
        // issued, not when that request's callback later runs.
        wakeLocks.deleteNotifications(plotContext);
    }

    /**
     * Loads external-region notifications through a SQL query with no location argument and caches
     * them in matcher.regions, then stamps lastFetchTime.
     */
    public static void loadExternalNotifications(ExternalRegionHandler handler) {
        BeaconMatcher matcher = (BeaconMatcher) handler.state;
        LogCloser regionStateDao = matcher.beaconStore;
        RegionType regionType = RegionType.EXTERNAL;
        Set<String> activePointIds = ((RegionNotificationStore) regionStateDao).getEnteredNotificationIds(regionType);
        RegionNotificationStore regionStore = (RegionNotificationStore) matcher.beaconStore;
        Set<String> activeShapeIds = regionStore.getDwellingNotificationIds(regionStore.clock.utcCalendar().getTime(), regionType);
        // Ids already entered and ids dwelling at the store clock's current time are merged into
        // one set, so an id in both appears once, and the set goes to buildRegionQuery with the
        // region type.
        AbstractCollection<String> ignorePostcodeIds = new HashSet<>();
        ignorePostcodeIds.addAll(activePointIds);
        ignorePostcodeIds.addAll(activeShapeIds);
        CallCompletion trace = ((BroadcastLockFactory) matcher.logger).newLock("ExternalRegionMatching");
        LogRotation db = matcher.store;
        Context context = matcher.context;
        trace.onStart("NotificationsLoaded");
        NotificationRepository repository = (NotificationRepository) db;
        ArrayList<MatchResult> entries = new ArrayList<>();
        // The bind values are 1 for offered, this local-time timestamp twice for the campaign
        // start and end checks, and 200 for the LIMIT, in that order; 200 is also passed as the
        // row limit.
        String timestamp = String.valueOf(repository.clock.localTimeMillis());
        List<Notification2> notifications = repository.queryNotifications(repository.buildRegionQuery("SELECT * FROM ( SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, %s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM (SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, offered,beacon_uuid, campaignid, is_polygon, is_external_region FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid WHERE %s (((offered = 0) OR (offered is NULL) OR (offered = ?)) AND (((? >= c.campaign_start_timestamp) OR (c.campaign_start_timestamp IS NULL)) AND ((? <= c.campaign_end_timestamp) OR (c.campaign_end_timestamp IS NULL))))) LIMIT ?) UNION ALL SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, CASE WHEN ((? BETWEEN (latitude - match_range_lat) AND (latitude + match_range_lat)) AND (? between (longitude - match_range_long) AND (longitude + match_range_long))) THEN 1 ELSE 0 END is_inside, ((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) distance, %s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM (SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, offered,beacon_uuid, campaignid, is_polygon, is_external_region FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid WHERE %s",
                regionType, ignorePostcodeIds), new String[]{String.valueOf(1), timestamp, timestamp, String.valueOf(200)}, 200, false, entries);
        PlotUtils.notifyNearestNotificationsLoaded(notifications, context, trace);
        trace.onComplete("NotificationsLoaded");
        trace.onComplete("ExternalRegionMatching");

        // The cache and stamp are written only after the query and the loaded notification, so an
        // exception before this point leaves the previous cache and lastFetchTime in place.
        matcher.regions = notifications;
        Long now = new Date().getTime();
        handler.lastFetchTime = new SomeOption<>(now);
    }

    /**
     * Uses the same ignore set as the location-free loader but fetches up to 100 notifications for
     * the given location. Only ExternalRegionMatching is completed here; the NotificationsLoaded
     * step started below goes with the trace to NotificationsLoadedCallback.
     */
    public static void loadExternalNotificationsAt(ExternalRegionHandler handler, LocationWithAccuracy location) {
        BeaconMatcher matcher = (BeaconMatcher) handler.state;
        LogCloser regionStateDao = matcher.beaconStore;
        RegionType regionType = RegionType.EXTERNAL;
        Set<String> notifOnExit = ((RegionNotificationStore) regionStateDao).getEnteredNotificationIds(regionType);
        RegionNotificationStore regionStore = (RegionNotificationStore) matcher.beaconStore;
        Set<String> leftViaDwell = regionStore.getDwellingNotificationIds(regionStore.clock.utcCalendar().getTime(), regionType);
        AbstractCollection<String> ignorePostcodeIds = new HashSet<>();
        ignorePostcodeIds.addAll(notifOnExit);
        ignorePostcodeIds.addAll(leftViaDwell);
        CallCompletion trace = ((BroadcastLockFactory) matcher.logger).newLock("ExternalRegionMatching");
        LogRotation db = matcher.store;
        Context context = matcher.context;
        trace.onStart("NotificationsLoaded");
        NotificationsLoadedCallback callback = new NotificationsLoadedCallback(
                context,
                trace
        );
        List<Notification2> notifications = ((NotificationRepository) db).fetchNotifications(location, 100, true, regionType, ignorePostcodeIds, callback);
        trace.onComplete("ExternalRegionMatching");

        matcher.regions = notifications;
        Long now = new Date().getTime();
        handler.lastFetchTime = new SomeOption<>(now);
    }

    public final void checkExternalRegions(TriggerData request, CallCompletion trace, Option<PlotContext> callbackArgs) {
        RegionType regionType = RegionType.EXTERNAL;
        ((ContextualPageService) dataUpdater).clearForRegion(regionType);
        BeaconMatcher matcher = (BeaconMatcher) state;
        List propertyList = Collections.unmodifiableList(request.propertyList);
        TriggerType triggerType = request.triggerType;
        Map<String, String> properties = request.properties;
        RegionNotificationStore regionStore = (RegionNotificationStore) matcher.beaconStore;
        // Ids dwelling at the device's current time, not the injected clock. On EXIT they let a
        // notification match even when its triggerOnExit is false.
        Set<String> exitIds = regionStore.getDwellingNotificationIds(new Date(), regionType);
        ArrayList<Notification2> matches = new ArrayList<>();
        HashSet<Notification2> matchedSet = new HashSet<>();
        HashSet<Notification2> pendingSet = new HashSet<>();
        for (Notification2 notification : matcher.regions) {
            // Only ENTER triggers whose properties match reach this branch. Contextual pages are
            // kept for the app to request and are not offered now.
            if (TriggerType.ENTER.equals(triggerType) && matcher.containsRegion(notification, propertyList)) {
                if (notification.isContextualPage) {
                    ((ContextualPageService) matcher.location).handleTrigger(notification, callbackArgs);
                    continue;
                }
                // Non-page ENTER matches are split by sortIntoGroups into matches, matchedSet and
                // pendingSet; pendingSet is resolved after the loop.
                PlotUtils.sortIntoGroups(notification, matches, matchedSet, pendingSet);
                continue;
            }
            // Trigger types other than ENTER and EXIT add nothing in this loop.
            if (TriggerType.EXIT.equals(triggerType) && matcher.containsRegion(notification, propertyList)
                    && (notification.triggerOnExit || exitIds.contains(notification.getId()))) {
                matches.add(notification);
            }
        }
        // Candidates held in pendingSet go to selectDwellingNotifications, and whatever it returns
        // joins the direct matches before the emptiness check.
        matches.addAll(((CommonMatchingService) matcher.locationCache).selectDwellingNotifications(pendingSet, RegionType.EXTERNAL));
        if (!matches.isEmpty()) {
            List<Notification2> offered = PlotUtils.sortNotifications(matches);
            PlotLog.logDebug(matcher.context, callbackArgs, "ExternalRegionMatching",
                    "Offering %s external notifications", offered.size());
            // Trigger properties are attached only when the trigger carried some, and only to
            // notifications whose conditions match the property list.
            if (!properties.isEmpty()) {
                for (Notification2 notification : matches) {
                    if (matcher.containsRegion(notification, propertyList)) {
                        notification.triggerProperties = properties;
                    }
                }
            }
            ((CommonMatchingService) matcher.locationCache).dispatchMatches(offered, trace, callbackArgs);
        } else {
            PlotLog.logDebug(matcher.context, callbackArgs, "ExternalRegionMatching",
                    "No external notifications match");
        }
    }

    /**
     * With active true the bound is 60000 ms: a fetch 30 s ago gives 30000 < 60000, so true, while
     * 90 s ago gives false. With active false the bound is 900000 ms. Math.abs makes a stamp ahead
     * of the current time count as fresh within the same bound.
     */
    public final boolean isRecentlyRefreshed(boolean active) {
        if (lastFetchTime.isEmpty()) {
            return false;
        }

        long lastFetch = lastFetchTime.get();
        long now = new Date().getTime();
        long bound = 1000L * (active ? 60 : 15 * 60);
        return Math.abs(lastFetch - now) < bound;
    }

    @Override
    public void onRefresh(CallCompletion completion, Option<PlotContext> plotContext) {
        // Clearing both the cache and the stamp makes the next handle call take the location-first
        // path.
        BeaconMatcher matcher = (BeaconMatcher) state;
        matcher.regions = Collections.emptyList();
        lastFetchTime = EmptyOption.empty();
    }

    /**
     * The remaining lifecycle events need nothing from this handler.
     */
    @Override
    public void onEvent(CallCompletion completion) {
    }
    @Override
    public void onEnter2(CallCompletion completion, Option<PlotContext> plotContext) {
    }
    @Override
    public void onExit(CallCompletion completion) {
    }
    @Override
    public void onUpdate(CallCompletion completion, Option<PlotContext> plotContext) {
    }
}

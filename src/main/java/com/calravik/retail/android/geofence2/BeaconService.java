/*
 * Reacts to lifecycle events and beacon reports by starting or stopping beacon ranging and by
 * running beacon match runs. Lifecycle callbacks start or stop ranging through an optional region
 * monitor, gated on two settings that default to enabled. onBeaconTriggers asks for a location
 * and, once the callback gets one, runs a match run: clears the previous beacon matches, gathers
 * active and dwelling ids, fetches nearby beacon notifications, and sorts them into entered,
 * exited and other groups. It then updates the stored entered ids and either dispatches the offers
 * or finishes the run. The trigger context is saved to the tracker around this work and deleted
 * afterwards.
 */
package com.calravik.retail.android.geofence2;

import com.calravik.retail.android.context.ContextualPageService;
import android.content.Context;

import com.google.firebase.perf.FirebasePerformance;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.context.Bindable;
import com.calravik.retail.android.context.MatchRunHandler;
import com.calravik.retail.android.context.NotificationMarker;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.context.Service2;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.core.events.EventListener;
import com.calravik.retail.android.executor.LocationCallback2;
import com.calravik.retail.android.executor.LocationRequester;
import com.calravik.retail.android.executor.RegionListener;
import com.calravik.retail.android.executor.RegionMonitor;
import com.calravik.retail.android.model.Beacon;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.RegionType;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.monitoring.TriggerMarker;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.storage.NotificationRepository;
import com.calravik.retail.android.storage.RegionNotificationStore;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PlotLog;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BeaconService implements EventListener, RegionListener, TriggerMarker, EventSink {
  public final Context context;

  public final Option<RegionMonitor> monitor;
  public final LogSource settings;
  public final Service2 matching;
  public final LocationRequester locator;
  public final NotificationStore tracker;
  public final Bindable state;

  public BeaconService(Option<RegionMonitor> monitor, LogSource settings, Service2 matching,
                       LocationRequester locator, Context context, NotificationStore tracker, Bindable state) {
    this.monitor = monitor;
    this.settings = settings;
    this.matching = matching;
    this.locator = locator;
    this.context = context;
    this.tracker = tracker;
    this.state = state;
  }

  /** {@inheritDoc} */
  @Override
  public void onEvent(CallCompletion context) {
    stopMonitoring(context);
  }

  @Override
  public void onExit(CallCompletion context) {
    stopMonitoring(context);
  }

  public void onBeaconTriggers(final Collection<Beacon> enteredBeacons,
                               final Collection<Beacon> exitedBeacons,
                               final CallCompletion completion) {
    // An absent setting counts as enabled, so only an explicit false stops the run, before any
    // trigger is saved or location requested.
    if (!((SettingsStore) this.settings).getBooleanSetting("PLOT_SERVICE_ENABLED").orElse(true)) {
      PlotLog.logDebug(context, EmptyOption.empty(), "BeaconService", "There was an external trigger but Plot is disabled.");
      return;
    }
    // This trigger context goes to every log call, to the location request and to dispatch, so
    // later records of the run stay tied to it.
    final Option<PlotContext> trigger = this.tracker.getNotificationsByType(TriggerType2.TRIGGER_BEACON, BeaconService.class);

    PlotLog.logDebug(context, trigger, "BeaconService", "new beacon triggers. Entered: %s, Exited %s", enteredBeacons.toString(), exitedBeacons.toString());
    // With no locator nothing is matched and completion gets neither onStart nor onComplete; the
    // trigger is still deleted below.
    if (this.locator != null) {

      final CallCompletion context = completion;
      // Paired with onComplete at the end of the callback, which runs whether or not a location
      // arrived.
      context.onStart("BeaconService");
      this.tracker.saveNotifications(trigger);
      this.locator.requestLocation(new LocationCallback2() {
        @Override
        public void onLocation(Option<LocationWithAccuracy> location) {
          if (location.isPresent()) {
            ((ContextualPageService) state).clearForRegion(RegionType.BEACON);
            PlotLog.logDebug(BeaconService.this.context, trigger, "BeaconService", "running beacon matches for location: %s", location.get().toString());

            BeaconMatcher2 matcher = (BeaconMatcher2) matching;
            LocationWithAccuracy current = location.get();
            PlotLog.logDebug(matcher.context, trigger, "BeaconMatching",
                "Found %d beacons entered, %d exited", enteredBeacons.size(), exitedBeacons.size());
            // Tracing is optional: the trace starts only when the store flag is on, and any
            // exception is caught and dropped so matching goes on; every later metric and stop
            // call repeats this guard.
            try {
              if (matcher.locationStore.enabled) {
                (matcher.locationStore.matchRunTrace = FirebasePerformance.getInstance().newTrace("beacon_match_run_trace")).start();
              }
            } catch (Exception e) {
              e.getMessage();
            }
            ((MatchRunHandler) matcher.logger).deleteLatestMatches(RegionType.BEACON);
            // Ids of beacon notifications currently active; used as the set that allows exit
            // offers.
            Set<String> insideIds = ((RegionNotificationStore) matcher.database).getActiveNotificationIds(RegionType.BEACON);
            RegionNotificationStore stateStore = (RegionNotificationStore) matcher.database;
            // Dwelling ids are looked up at the store clock's current UTC time, so the set depends
            // on when the callback runs.
            Set<String> recentIds = stateStore.getDwellingNotificationIds(stateStore.clock.utcCalendar().getTime(), RegionType.BEACON);
            // The union of active and dwelling ids goes to the query together with the location.
            AbstractCollection<String> candidateIds = new HashSet<>();
            candidateIds.addAll(insideIds);
            candidateIds.addAll(recentIds);
            PlotLog.logDebug(matcher.context, trigger, "BeaconMatching", "Checking for beacon matches.");
            long startTime = System.currentTimeMillis();
            NotificationRepository repository = matcher.store;
            CommonMatchingService commonMatching = (CommonMatchingService) matcher.settings;
            context.onStart("CommonMatchingService");
            // The query is timed with wall-clock milliseconds, and the elapsed time becomes the
            // find_nearest_query_ms metric.
            List<Notification2> nearest = repository.fetchNotifications(current, 100, true, RegionType.BEACON, candidateIds,
                new CommonMatchingHandler(commonMatching, context));
            long queryTime = System.currentTimeMillis() - startTime;
            try {
              if (matcher.locationStore.enabled) {
                matcher.locationStore.matchRunTrace.putMetric("find_nearest_query_ms", queryTime);
              }
            } catch (Exception e) {
              e.getMessage();
            }

            // Collects every offer of the run: entered ones from sortIntoGroups, then exit offers
            // and dwelling selections further down.
            HashSet toOffer = new HashSet<>();
            HashSet<Notification2> enteredMatches = new HashSet<>();
            HashSet<Notification2> otherMatches = new HashSet<>();
            HashSet<Notification2> exitMatches = new HashSet<>();
            for (Notification2 notification : nearest) {
              // Entered is checked first, so a notification whose beacon appears in both the
              // entered and exited lists is handled only as entered.
              boolean entered = matcher.matchesFilter(notification, enteredBeacons);
              if (entered) {
                // Contextual pages are kept for the app to request rather than offered in this run.
                if (notification.isContextualPage) {
                  ((ContextualPageService) matcher.filter).handleTrigger(notification, trigger);
                } else {
                  // Entered notifications that are not contextual pages are split by
                  // sortIntoGroups into toOffer, enteredMatches and otherMatches.
                  PlotUtils.sortIntoGroups(notification, toOffer, enteredMatches, otherMatches);
                }
              } else if (matcher.matchesFilter(notification, exitedBeacons)) {
                // Exit notifications need the region to have been entered; others only a recent trigger.
                if (notification.triggerOnExit) {
                  if (insideIds.contains(notification.getMatchId())) {
                    exitMatches.add(notification);
                  }
                } else if (recentIds.contains(notification.getMatchId())) {
                  exitMatches.add(notification);
                }
              } else {
                // With its beacon in neither list, a notification is still kept as an exit
                // candidate when its id is active or, failing that, dwelling.
                if (!insideIds.contains(notification.getMatchId())) {
                  if (recentIds.contains(notification.getMatchId())) {
                    exitMatches.add(notification);
                  }
                } else {
                  exitMatches.add(notification);
                }
              }
              ((MatchRunHandler) matcher.logger).processMatch(notification, entered,
                  !notification.triggerOnExit, true, current, RegionType.BEACON);
            }

            // Ids still stored as entered but not entered in this run remain; for example stored
            // {A, B} with B entered now leaves {A}.
            Set<String> storedIds = ((RegionNotificationStore) matcher.database).getEnteredNotificationIds(RegionType.BEACON);
            HashSet<String> remainingIds = new HashSet<>(storedIds);
            HashSet<String> enteredIds = new HashSet<>();
            for (Notification2 notification : enteredMatches) {
              remainingIds.remove(notification.getMatchId());
              enteredIds.add(notification.getMatchId());
              // The returned id is not used.
              notification.getMatchId();
            }
            // For each remaining id, every exit candidate with that id and triggerOnExit set
            // becomes an offer, so several notifications can share one id.
            ArrayList<Notification2> exitOffers = new ArrayList<>();
            for (String id : remainingIds) {
              for (Notification2 notification : exitMatches) {
                if (notification.getMatchId().equals(id) && notification.triggerOnExit) {
                  exitOffers.add(notification);
                }
              }
            }
            ((RegionNotificationStore) matcher.database).saveEnteredNotifications(enteredIds, RegionType.BEACON);
            toOffer.addAll(exitOffers);
            // Dwelling selection only sees otherMatches, so entered and exit candidates go through
            // it only if sortIntoGroups placed them there.
            toOffer.addAll(((CommonMatchingService) matcher.settings).selectDwellingNotifications(otherMatches, RegionType.BEACON));
            // Runs after all three sources are added, so whatever filterLeftNotifications returns
            // is removed whichever source it came from.
            toOffer.removeAll(((RegionNotificationStore) matcher.database).filterLeftNotifications(toOffer, RegionType.BEACON));
            // With offers the run goes to dispatchMatches in sorted order; finishMatchRun is
            // called here only when nothing is offered, with the metric set to 0.
            if (!toOffer.isEmpty()) {
              List<Notification2> offers = PlotUtils.sortNotifications(toOffer);
              PlotLog.logDebug(matcher.context, trigger, "BeaconMatching",
                  "Offering %s beacon notifications", offers.size());
              try {
                if (matcher.locationStore.enabled) {
                  matcher.locationStore.matchRunTrace.putMetric("notifications_offered_per_matchrun", offers.size());
                }
              } catch (Exception e) {
                e.getMessage();
              }
              ((CommonMatchingService) matcher.settings).dispatchMatches(offers, context, trigger);
            } else {
              try {
                if (matcher.locationStore.enabled) {
                  matcher.locationStore.matchRunTrace.putMetric("notifications_offered_per_matchrun", 0);
                }
              } catch (Exception e) {
                e.getMessage();
              }
              ((MatchRunHandler) matcher.logger).finishMatchRun(RegionType.BEACON);
            }
            // Stopped after either branch, so the trace covers dispatch as well as matching.
            try {
              if (matcher.locationStore.enabled) {
                matcher.locationStore.matchRunTrace.stop();
              }
            } catch (Exception e) {
              e.getMessage();
            }

            // Sent only after a successful match run, using the location that drove it.
            PlotUtils.sendLocationUpdate(location, BeaconService.this.context, context);
          } else {
            // Without a location no matches are cleared or stored, and the previous beacon matches
            // stay in place.
            PlotLog.logDebug(BeaconService.this.context, trigger, "BeaconService", "skipping beacon match because could not find your location");
          }
          context.onComplete("BeaconService");
          BeaconService.this.tracker.deleteNotifications(trigger);
        }
      }, trigger);
    }
    this.tracker.deleteNotifications(trigger);
  }

  /** {@inheritDoc} */
  @Override
  public void onEnter2(CallCompletion context, Option<PlotContext> trigger) {
    // The trigger is kept in the tracker only while startMonitoring runs synchronously.
    this.tracker.saveNotifications(trigger);
    startMonitoring(context, trigger);
    this.tracker.deleteNotifications(trigger);
  }

  /** {@inheritDoc} */
  @Override
  public void onEnter(CallCompletion context, Option<PlotContext> trigger) {
  }

  /** {@inheritDoc} */
  @Override
  public void onUpdate(CallCompletion context, Option<PlotContext> trigger) {
    // Unlike onEnter2, the trigger is not saved to the tracker first.
    startMonitoring(context, trigger);
  }

  /** {@inheritDoc} */
  @Override
  public void onExit(CallCompletion context, Option<PlotContext> trigger) {
  }

  /** {@inheritDoc} */
  @Override
  public void onRefresh(CallCompletion context, Option<PlotContext> trigger) {
    stopMonitoring(context);
  }

  /**
   * Stops monitoring for beacons.
   *
   * @param context The internal {@link CallCompletion}.
   */
  public final void stopMonitoring(CallCompletion context) {
    // Without a monitor there is nothing to stop, and nothing is logged.
    if (this.monitor.isEmpty()) {
      return;
    }

    PlotLog.logDebug(this.context, EmptyOption.empty(), "BeaconService", "stopping beacons monitoring");
    this.monitor.get().start(context);
  }

  /**
   * Start monitoring for beacons.
   *
   * @param context The internal {@link CallCompletion}.
   * @param trigger The trigger that caused this method to be called.
   */
  public final void startMonitoring(CallCompletion context, Option<PlotContext> trigger) {
    // Each check below returns before ranging starts; a missing setting counts as enabled, so only
    // an explicit false blocks it.
    if (this.monitor.isEmpty()) {
      return;
    }

    Option<Boolean> isServiceEnabled = ((SettingsStore) this.settings).getBooleanSetting("PLOT_SERVICE_ENABLED");
    if (!isServiceEnabled.orElse(true)) {
      PlotLog.logDebug(this.context, EmptyOption.empty(), "BeaconService", "Not performing beacon monitoring. Because Plot is disabled.");
      return;
    }

    Option<Boolean> isBackgroundLocationEnabled = ((SettingsStore) this.settings).getBooleanSetting("PLOT_BACKGROUND_LOCATION_ENABLED");
    if (!isBackgroundLocationEnabled.orElse(true)) {
      PlotLog.logDebug(this.context, trigger, "BeaconService", "Not performing beacon monitoring. Background location is not enabled.");
      return;
    }

    Set<String> uuids = ((SettingsStore) this.settings).getBeaconUuids();
    // An empty set stops monitoring instead of ranging for nothing.
    if (uuids.isEmpty()) {
      PlotLog.logDebug(this.context, trigger, "BeaconService", "stop monitoring beacons");
      stopMonitoring(context);
    } else {
      PlotLog.logDebug(this.context, trigger, "BeaconService", "monitoring beacon UUIDs: %s", uuids);

      // Dashed and undashed forms of one id parse to equal UUID values, so the set keeps one of
      // them.
      Set<UUID> converted = new HashSet<>(uuids.size());

      for (String uuid : uuids) {
        // Strip dashes if present.
        uuid = uuid.replace("-", "");
        // Dashes anywhere are removed first, so any string of 32 characters after removal passes;
        // one bad entry throws and leaves ranging unstarted for all of them.
        if (uuid.length() != 32) {
          throw new IllegalArgumentException("Length must be 32");
        }

        // Re-inserts dashes in the 8-4-4-4-12 layout, so 0123456789abcdef0123456789abcdef becomes
        // 01234567-89ab-cdef-0123-456789abcdef; non-hex characters make UUID.fromString throw.
        converted.add(
            UUID.fromString(uuid.substring(0, 8) + "-"
                    + uuid.substring(8, 12) + "-"
                    + uuid.substring(12, 16) + "-"
                    + uuid.substring(16, 20) + "-"
                    + uuid.substring(20, 32)));
      }

      this.monitor.get().startRanging(converted, context, trigger);
    }
  }
}

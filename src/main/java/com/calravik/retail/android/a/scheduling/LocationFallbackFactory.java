/*
 * Supplies location components for a setup without region monitoring: the max count, region
 * monitor and source are empty options, and the permission EventHandler does nothing. Each
 * stateful part, FallbackLocationDao, FallbackSlcScheduler, LocationScheduler and
 * AlarmJobScheduler, is built lazily on first request and cached in a field, so later calls return
 * the same instance. One DAO serves as both permission observer and tracker and is also handed to
 * the trigger. getTriggers makes sure the three broadcast handlers exist and returns them
 * together.
 */
package com.calravik.retail.android.a.scheduling;

import android.content.Context;
import android.location.LocationManager;

import com.calravik.retail.android.context.NotificationObserver;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.device.AlarmScheduler;
import com.calravik.retail.android.device.AppContext;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.executor.LocationCalculator;
import com.calravik.retail.android.executor.LocationComponents;
import com.calravik.retail.android.executor.LocationController;
import com.calravik.retail.android.executor.LocationRequester;
import com.calravik.retail.android.executor.LocationResultHandler;
import com.calravik.retail.android.executor.LocationStateListener;
import com.calravik.retail.android.executor.LocationTrigger;
import com.calravik.retail.android.executor.Marker;
import com.calravik.retail.android.executor.PermissionObserver;
import com.calravik.retail.android.executor.RegionMonitor;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.monitoring.EventHandler;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.storage.DatabaseHelper;

import java.util.Arrays;
import java.util.Collection;

public class LocationFallbackFactory implements LocationComponents {

    public final Context context;
    public final Clock clock;
    public final AlarmScheduler alarmScheduler;
    public final AppContext contextHolder;
    public final LogSource preferences;
    public final LocationCalculator locationAccess;
    public final BroadcastMarker taskExecutor;
    public final NotificationObserver locationState;
    public final PermissionProvider permissionChecker;
    public final NotificationStore jobScheduler;
    /**
     * Passed only to the DAO, where it switches on the synthetic test fix.
     */
    public final boolean testMode;
    /**
     * Passed only to the DAO, which uses it as each waiter's wait time.
     */
    public final int intervalSeconds;
    /**
     * These four stay null until the matching getter first runs, then are reused.
     */
    public FallbackLocationDao fallbackLocationDao;
    public FallbackSlcScheduler slcScheduler;
    public LocationScheduler locationScheduler;
    public AlarmJobScheduler passiveSource;

    public LocationFallbackFactory(Context context,
                                   Clock clock,
                                   AlarmScheduler alarmScheduler,
                                   AppContext contextHolder,
                                   LogSource preferences,
                                   LocationCalculator locationAccess,
                                   BroadcastMarker taskExecutor,
                                   NotificationObserver locationState,
                                   PermissionProvider permissionChecker,
                                   NotificationStore jobScheduler,
                                   boolean testMode,
                                   int intervalSeconds) {
        this.context = context;
        this.clock = clock;
        this.alarmScheduler = alarmScheduler;
        this.contextHolder = contextHolder;
        this.preferences = preferences;
        this.locationAccess = locationAccess;
        this.taskExecutor = taskExecutor;
        this.locationState = locationState;
        this.permissionChecker = permissionChecker;
        this.jobScheduler = jobScheduler;
        this.testMode = testMode;
        this.intervalSeconds = intervalSeconds;
    }

    @Override
    public LocationStateListener wrapListener(DatabaseHelper helper) {
        // The helper is used only on the first call; later calls get the instance built with the
        // first helper, whatever they pass.
        if (locationScheduler == null) {
            locationScheduler = new LocationScheduler(clock, preferences, alarmScheduler, contextHolder, locationState, context, helper, jobScheduler);
        }

        return locationScheduler;
    }

    @Override
    public Option<Integer> getMaxCount() {
        return EmptyOption.empty();
    }

    @Override
    public Option<RegionMonitor> getRegionMonitor() {
        return EmptyOption.empty();
    }

    @Override
    public LocationController getController() {
        if (passiveSource == null) {
            // Built once; the same object is both the controller and one of the handlers from
            // getTriggers.
            passiveSource = new AlarmJobScheduler(context, alarmScheduler, jobScheduler);
        }

        return passiveSource;
    }

    @Override
    public PermissionObserver getPermissionObserver() {
        // Shares the cached DAO with getTracker, so permission checks and location requests use
        // one LocationManager.
        return getFallbackLocationDao();
    }

    @Override
    public Option<LocationResultHandler> getSource() {
        return EmptyOption.empty();
    }

    @Override
    public LocationRequester getTracker() {
        return getFallbackLocationDao();
    }

    @Override
    public LocationTrigger createTrigger(DatabaseHelper helper) {
        // As with wrapListener, only the first call's helper reaches the scheduler, and it gets
        // the shared DAO.
        if (slcScheduler == null) {
            slcScheduler = new FallbackSlcScheduler(context, contextHolder, preferences, alarmScheduler, helper, getFallbackLocationDao(), jobScheduler);
        }

        return slcScheduler;
    }

    @Override
    public Collection<IntentHandler> getTriggers(DatabaseHelper helper) {
        // These three calls fill the cached fields before they are read below; without them a
        // first call would list nulls.
        createTrigger(helper);
        wrapListener(helper);
        getController();
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove handlers.
        return Arrays.<IntentHandler>asList(slcScheduler, locationScheduler, passiveSource);
    }

    @Override
    public EventHandler getPermission() {
        // A new handler on each call; request, enter and exit events are all discarded.
        return new EventHandler() {
            @Override
            public void onRequest(Marker callback) {
            }

            @Override
            public void onEnter(CallCompletion callback, Option<PlotContext> context) {
            }

            @Override
            public void onExit(CallCompletion callback, Option<PlotContext> context) {
            }
        };
    }

    public final FallbackLocationDao getFallbackLocationDao() {
        if (fallbackLocationDao == null) {
            // The DAO gets the system LocationManager from the context stored at construction.
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            fallbackLocationDao = new FallbackLocationDao(locationManager, clock, context, locationAccess, taskExecutor, permissionChecker, testMode, intervalSeconds);
        }

        return fallbackLocationDao;
    }
}

/*
 * Handles the results of a matching run for its owning service. For each matched result, the
 * owner's recorder decides whether to send a match event with the run's location. All loaded
 * notifications are then passed on, and completion is reported under the service's name.
 * isDeferred answers from a boolean setting read once and then cached. Both methods reach state
 * through the owner and cast its debugRecorder and preferences fields, so these must hold a
 * MatchRunHandler and a SettingsStore.
 */
package com.calravik.retail.android.geofence2;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.context.MatchRunHandler;
import com.calravik.retail.android.context.NotificationLoadCallback;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.MatchResult;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;

import java.util.List;

/**
 * Handles the results of a matching run and reports completion of the CommonMatchingService.
 */
public class CommonMatchingHandler implements NotificationLoadCallback {
    public final CommonMatchingService owner;
    public final CallCompletion logger;
    /**
     * Null until isDeferred() first reads the setting. After that the value is cached.
     */
    public Boolean debugEnabled;

    public CommonMatchingHandler(final CommonMatchingService owner,
                                 final CallCompletion logger) {
        this.owner = owner;
        this.logger = logger;
    }

    @Override
    public void onNotificationsLoaded(final List<MatchResult> matchedNotifications,
                              final List<Notification2> allNotifications,
                              final LocationWithAccuracy latLng) {
        // Cast once per call, before the loop, rather than once per match.
        final MatchRunHandler recorder = (MatchRunHandler) this.owner.debugRecorder;
        for (final MatchResult match : matchedNotifications) {
            if (recorder.shouldNotify(match.context)) {
                recorder.sendMatchEvent(match.context, match.reason.message, latLng);
            }
        }
        // Runs after every match event has been sent, whether or not anything matched.
        PlotUtils.notifyNearestNotificationsLoaded(allNotifications, this.owner.context, logger);
        // Reported last, so completion follows the match events and the nearest-notification
        // update issued above.
        logger.onComplete("CommonMatchingService");
    }

    @Override
    public boolean isDeferred() {
        // The first call reads the setting and later calls return the cached value, so a change to
        // the setting made after the first call is not seen by this instance.
        if (this.debugEnabled == null) {
            // orElse supplies false when the setting yields no value, and that false is cached the
            // same way a stored value would be.
            this.debugEnabled = (Boolean) ((SettingsStore) this.owner.preferences)
                    .getBooleanSetting("PLOT_DEBUG_ENABLED")
                    .orElse(Boolean.FALSE);
        }
        return this.debugEnabled;
    }
}

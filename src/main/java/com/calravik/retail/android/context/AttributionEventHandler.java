/*
 * Handles intents that carry the internal send-attribution action by turning them into an
 * "attribution" event. handle reads the action name and an optional extras map from the intent and
 * calls sendAttributionEvent. That method checks the PLOT_SERVICE_ENABLED setting, builds the
 * payload, opens a foreground context from the notification store and logs the event under that
 * context. It then asks the location requester for a fix; the callback logs a location event under
 * the same context and releases the context use that was taken for it.
 */
package com.calravik.retail.android.context;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.executor.LocationCallback2;
import com.calravik.retail.android.executor.LocationRequester;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.storage.SettingsStore;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Handler for Attribution Events
 */
public class AttributionEventHandler implements IntentHandler {
    public final Context context;
    public final EventStore eventStore;
    public final NotificationStore contextStore;
    public final LocationRequester locationService;
    public final Clock lockProvider;
    public final LogSource settings;

    public AttributionEventHandler(@NonNull final Context context,
                                   @NonNull final EventStore eventStore,
                                   @NonNull final NotificationStore contextStore,
                                   @NonNull final LocationRequester locationService,
                                   @NonNull final Clock lockProvider,
                                   @NonNull final LogSource settings) {
        this.context = context;
        this.eventStore = eventStore;
        this.contextStore = contextStore;
        this.locationService = locationService;
        this.lockProvider = lockProvider;
        this.settings = settings;
    }

    @Override
    @NonNull
    public Collection<String> getTags() {
        // The single tag is the same action string that handle compares against, so only intents
        // with this action do any work.
        return Collections.singletonList("com.calravik.internal.send_attribution_event");
    }

    /**
     * Actually send the event, located on the database thread
     *
     * @param actionName The action name for the attribution
     * @param extra The custom data for the attribution
     */
    public final void sendAttributionEvent(@NonNull final String actionName,
                                           @NonNull final Map<String, String> extra) {
        // An absent setting counts as enabled, because orElse(true) stops the send only when the
        // setting is stored as false.
        final Option<Boolean> serviceEnabled =
                ((SettingsStore) settings).getBooleanSetting("PLOT_SERVICE_ENABLED");
        if (!serviceEnabled.orElse(true)) {
            PlotLog.logDebug(context, EmptyOption.empty(),
                "EventInformation", "Not sending attribution event. Plot is disabled.");
            return;
        }

        // Copied because extra can be the immutable empty map from handle. Both the put below and
        // logEventWithContext, which adds context_id and trigger when a context is present, write
        // into this map.
        final Map<String, String> payload = new HashMap<>(extra);
        payload.put("action_name", actionName);

        final Option<PlotContext> contextOption =
            contextStore.getNotificationsByType(TriggerType2.TRIGGER_FOREGROUND,
                AttributionEventHandler.class);

        final Date now = new Date();
        eventStore.logEventWithContext("attribution", now, payload, contextOption);
        // Takes one use of the context for the location callback, and that callback's
        // deleteNotifications gives it back. The deleteNotifications at the end of this method
        // releases the use this method holds.
        contextStore.saveNotifications(contextOption);

        locationService.requestLocation(new LocationCallback2() {
            @Override
            public void onLocation(final Option<LocationWithAccuracy> locationOption) {
                eventStore.logLocation(new Date(), locationOption, contextOption);
                contextStore.deleteNotifications(contextOption);
            }
        }, contextOption);

        // Logs extra rather than payload, so action_name and the context keys are not repeated in
        // the message.
        PlotLog.logDebug(context, contextOption, "EventInformation",
            "Sending attribution event '%s' with properties %s",
            actionName,
            PlotUtils.mapToString(extra));

        contextStore.deleteNotifications(contextOption);
    }

    @Override
    public void handle(@NonNull final Intent intent, @NonNull final CallCompletion lock) {
        if ("com.calravik.internal.send_attribution_event".equals(intent.getAction())) {
            final String actionName = intent.getStringExtra("actionName");
            @SuppressWarnings("unchecked")
                final HashMap<String, String> extra =
                (HashMap) intent.getSerializableExtra("extra");
            // A missing or null "extra" serializable falls back to an empty map, so
            // sendAttributionEvent always receives a non-null map.
            if (extra != null) {
                sendAttributionEvent(actionName, extra);
            } else {
                sendAttributionEvent(actionName, Collections.<String, String>emptyMap());
            }
        }
    }
}

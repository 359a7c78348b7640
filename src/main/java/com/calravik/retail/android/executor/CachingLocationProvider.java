/*
 * Coalesces location requests so that calls arriving within ten seconds of the last delegated
 * request share a single delegate lookup. Each call first checks the enabled setting. It then
 * either starts a new PendingRequests batch and passes it to the delegate as the callback, or
 * joins the current batch. Once the delegate has reported, a batch answers joiners from its stored
 * result; before that it queues them and notifies them all when the result arrives.
 */
package com.calravik.retail.android.executor;

import android.content.Context;

import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.storage.SettingsStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CachingLocationProvider implements LocationRequester {
    public final Clock clock;
    public final LocationRequester delegate;
    /**
     * Wall-clock milliseconds of the last delegated request. Zero means none has been made, which
     * forces the first enabled call to delegate.
     */
    public long lastRequestTime = 0;
    /**
     * Current batch. It is null until the first enabled request and is replaced whenever the
     * ten-second window lapses.
     */
    public PendingRequests cache;
    public final LogSource settings;
    public final Context context;

    public CachingLocationProvider(Clock clock, LocationRequester delegate, LogSource settings, Context context) {
        this.clock = clock;
        this.delegate = delegate;
        this.settings = settings;
        this.context = context;
    }

    /**
     * Requests made within 10 seconds of the previous delegated request share its result.
     */
    @Override
    public void requestLocation(LocationCallback2 callback, Option<PlotContext> contexts) {
        //If Plot is not enabled, do not return locations
        if (!(Boolean) ((SettingsStore) settings).getBooleanSetting("PLOT_SERVICE_ENABLED").orElse(Boolean.TRUE)) {
            // An absent setting counts as enabled. When the service is disabled, the callback gets
            // an empty location at once and the delegate is never asked.
            PlotLog.logDebug(context, contexts, "CachingLocationDao", "There was request for location but Plot is disabled.");
            callback.onLocation(EmptyOption.empty());
            return;
        }

        long now = new Date().getTime();
        // Example: with the last request at 100000, a call at 109000 differs by 9000 and joins the
        // batch, while a call at 110001 differs by 10001 and starts a new one. Math.abs also
        // starts a new batch if the clock moved back by more than ten seconds.
        if (lastRequestTime == 0 || Math.abs(now - lastRequestTime) > 10000) {
            cache = new PendingRequests();
            // The batch itself is the delegate's callback, so its onLocation fans the result out.
            // If the delegate answers synchronously, the batch is already ready at the check
            // below.
            delegate.requestLocation(cache, contexts);
            lastRequestTime = now;
        }

        if (cache.ready) {
            callback.onLocation(cache.location);
        } else {
            cache.listeners.add(callback);
        }
    }

    public static class PendingRequests implements LocationCallback2 {
        public List<LocationCallback2> listeners = new ArrayList<>();
        public boolean ready;
        public Option<LocationWithAccuracy> location;

        @Override
        public void onLocation(Option<LocationWithAccuracy> locationData) {
            location = locationData;
            ready = true;
            for (LocationCallback2 listener : listeners) {
                listener.onLocation(locationData);
            }
            listeners.clear();
        }
    }
}

package com.calravik.retail.android.core2;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.core.tables.Schedule;
import com.calravik.retail.android.model.Location2;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;

import java.util.Set;

/**
 * The server client; its two nested interfaces receive the outcomes of its requests.
 */
public interface LogCallbacks {

    /** Told the outcome of a data update: the answer, or why it failed. */
    interface Listener {
        void onDataReceived(Set<Event> events, Location2 location, Option<Schedule> schedule,
                            Option<String> publicKey, Option<PlotContext> context);

        void onLoadFailed(Set<Event> events, Exception exception, Option<PlotContext> context);
    }

    /** Told the outcome of sending a batch of events. */
    interface Callback2 {
        void onEventsStored(Set<Event> events, Option<PlotContext> context);

        void onSendFailed(Set<Event> events, Exception exception, Option<PlotContext> context);
    }
}

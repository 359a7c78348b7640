/*
 * Forwards one batch of events to PlotBroadcastHandler for storage. filterEvents turns the given
 * list into an ArrayList, logs the count and each event, and wraps them in a plot.StoreEvents
 * intent. It hands that intent to PlotUtils for delivery and then clears the target. The filtered
 * flag makes a second call throw.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes a filtered list of events on to PlotBroadcastHandler to be stored. Can only be used once.
 */
public final class EventFilter {
    public final Context context;
    public final List<Event> events;
    public Option<PlotContext> target;

    /**
     * Set by the first filterEvents call; any later call throws IllegalStateException.
     */
    public boolean filtered = false;

    public EventFilter(final Context context,
                       final List<Event> events,
                       final Option<PlotContext> target) {
        this.context = context;
        this.events = events;
        this.target = target;
    }

    public void filterEvents(List<Event> events) {
        if (filtered) {
            throw new IllegalStateException("Events already filtered");
        }

        filtered = true;

        // putParcelableArrayListExtra needs an ArrayList: null becomes an empty list, an ArrayList
        // is used as is, and any other list is copied.
        final ArrayList<Event> eventsList;
        if (events == null) {
            eventsList = new ArrayList<>(0);
        } else if (events instanceof ArrayList) {
            eventsList = (ArrayList<Event>) events;
        } else {
            eventsList = new ArrayList<>(events);
        }

        PlotLog.logDebug(context, target, "EventFilterUtil", String.format("%s Events passed",
                eventsList.size()));

        for (Event event : eventsList) {
            PlotLog.logDebug(context, target, "EventFilterUtil", "%s", event.toString());
        }

        final Intent intent = new Intent("plot.StoreEvents", null, context, PlotBroadcastHandler.class);
        intent.putParcelableArrayListExtra("events", eventsList);

        // Hand the events on to be stored.
        PlotUtils.handleBroadcastIntent("EventFilterUtil", context, intent);

        // The PlotContext is dropped only after hand-off, because the debug logging above still
        // uses it.
        target = EmptyOption.empty();
    }
}

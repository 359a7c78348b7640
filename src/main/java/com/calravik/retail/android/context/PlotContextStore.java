package com.calravik.retail.android.context;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.SynchronizedBuffer;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps live PlotContexts in memory, keyed by their uuid string. A context leaves the map when
 * deleteNotifications brings its use count to zero, or when it outlives contextTimeoutDuration and
 * a later sweep catches it.
 */
public final class PlotContextStore implements NotificationStore {
    /** The clock. */
    @NonNull
    public final Clock clock;
    /** The storage for events. */
    @NonNull
    public final EventStore eventStore;
    /** The stored contexts. */
    public final Map<String,PlotContext> contexts;
    /** An object everybody can lock on to. */
    public final Object lock = new Object();
    public final Context helper;
    /**
     * Milliseconds added to a context's creationDate. As an int it tops out near 24.8 days.
     */
    public final int contextTimeoutDuration;

    /**
     * Constructor.
     *
     * @param clock A clock service
     * @param eventStore The store for events
     * @param helper The context used for logging
     * @param contextTimeoutDuration Duration after which the context is to be
     *                               removed in milliseconds
     */
    public PlotContextStore(@NonNull final Clock clock,
                            @NonNull final EventStore eventStore,
                            @NonNull final Context helper,
                            final int contextTimeoutDuration) {
        this.clock = clock;
        this.eventStore = eventStore;
        // Single put, remove and containsKey calls lock on the map itself. The separate lock field
        // guards only the use counts.
        this.contexts = Collections.synchronizedMap(new HashMap<>());
        this.helper = helper;
        this.contextTimeoutDuration = contextTimeoutDuration;
    }

    /**
     * Adds one use to a known context. Pair each call with a deleteNotifications, or the count
     * never reaches zero and the context only leaves by timeout.
     */
    @Override
    public void saveNotifications(@NonNull final Option<PlotContext> contextOption) {
        // Empty options and contexts already finished or timed out are ignored, so late calls
        // change nothing.
        if (!isContextValid(contextOption)) {
            return;
        }

        final String contextId = contextOption.get().uuid.toString();

        if (contexts.containsKey(contextId)) {
            updateUseCount(contextOption.get(), true);
        }
    }

    /**
     * Drops one use. When the count reaches zero, the context is finished and every stored context
     * past its timeout is finished too.
     */
    @Override
    public void deleteNotifications(@NonNull final Option<PlotContext> contextOption) {
        if (!isContextValid(contextOption)) {
            return;
        }

        updateUseCount(contextOption.get(), false);

        // context.lock holds the use count maintained by updateUseCount.
        if (contextOption.get().lock == 0) {
            //use count of 0 means every listener has decided they are done with this
            //context. We check if we have to delete the current context as well as
            //clean-up any orphaned contexts

            final PlotContext context = contextOption.get();
            finishContext(context);
            // Expired contexts are collected first and finished after the loop. finishContext
            // removes map entries, and doing that during entrySet iteration would throw
            // ConcurrentModificationException.
            final ArrayList<PlotContext> contextsToTimeout = new ArrayList<>();
            // One calendar serves every entry. setTime resets it each pass, so offsets never pile
            // up.
            final Calendar utcCalendar = clock.utcCalendar();

            synchronized (contexts) {
            for (final Map.Entry<String,PlotContext> pair : contexts.entrySet()) {
                final PlotContext value = pair.getValue();

                // Example: created 12:00:00.000 with a 60000 ms timeout gives a deadline of
                // 12:01:00.000.
                utcCalendar.setTime(value.creationDate);
                utcCalendar.add(Calendar.MILLISECOND, contextTimeoutDuration);

                // Expired only when wall-clock now is strictly after the deadline. This uses new
                // Date(), not the clock service.
                if (new Date().after(utcCalendar.getTime())) {
                    contextsToTimeout.add(value);

                    PlotLog.logDebug(helper, EmptyOption.empty(), "PlotContext", "PlotContext timeout: %s",
                            value.toString());
                }
            }
            }

            for (final PlotContext plotContext : contextsToTimeout) {
                finishContext(plotContext);
            }

        }
    }



    /**
     * Every call creates and registers a new context with a fresh uuid. Existing contexts are
     * never reused.
     */
    @Override
    @NonNull
    public Option<PlotContext> getNotifications(final TriggerType2 eventSource,
                                            @NonNull final String id,
                                            @NonNull final Class<?> receiver) {
        final Date date = new Date();
        final PlotContext context = new PlotContext(eventSource, id, receiver, date);

        contexts.put(context.uuid.toString(), context);

        return new SomeOption<>(context);
    }

    @Override
    @NonNull
    public Option<PlotContext> getNotificationsByType(final TriggerType2 eventSource, @NonNull final Class<?> receiver) {
        // Type-only lookups are stored with an empty id.
        return getNotifications(eventSource, "", receiver);
    }
    /**
     * Only the uuid travels in the intent. parseIntent on this same store resolves it, and only
     * while the context is still in the map.
     */
    @Override
    public void handleIntent(@NonNull final Intent intent, @NonNull final Option<PlotContext> contextOption) {
        if (!contextOption.isEmpty()) {
            intent.putExtra("CONTEXT_INTENT_ID", contextOption.get().uuid.toString());
        }
    }

    @Override
    @NonNull
    public Option<PlotContext> parseIntent(@NonNull final Intent intent) {
        final String contextUuid = intent.getStringExtra("CONTEXT_INTENT_ID");

        // A missing extra is logged and yields empty.
        if (contextUuid == null) {
            PlotLog.logDebug(helper, EmptyOption.empty(), "PlotContext", "Intent doesn't contain plotContext key");
            return EmptyOption.empty();
        }

        // A uuid that was already finished or timed out yields empty without a log line.
        if (contexts.containsKey(contextUuid)) {
            return new SomeOption<>(contexts.get(contextUuid));
        }

        return EmptyOption.empty();
    }

    /**
     * Finishes an use of a context, logging required events
     * and deleting the entry from the store
     *
     * @param context The context to finish
     */
    public final void finishContext(@NonNull final PlotContext context) {
        // Buffered debug text is sent as a debuglog_entry event before removal, so the event still
        // carries this context's id. It is copied under the buffer's lock so concurrent appends
        // can't interleave. A fresh map is passed because logEventWithContext adds keys to it.
        if (context.logContext.hasContent()) {
            final Date date = new Date();
            final HashMap<String,String> data = new HashMap<>();
            final SynchronizedBuffer logContext = context.logContext;
            final String contents;
            synchronized (logContext.lock) {
                contents = logContext.buffer.toString();
            }
            data.put("contents", contents);
            eventStore.logEventWithContext("debuglog_entry", date, data, new SomeOption<>(context));

            context.uuid.toString();
        }

        //remove the element from the map
        contexts.remove(context.uuid.toString());
    }

    /**
     * Updates the given context's use count
     *
     * @param context The context to update
     * @param increase Whether to increase or decrease
     */
    public final void updateUseCount(@NonNull final PlotContext context, final boolean increase) {
        // The += is a read-modify-write. One shared monitor serializes increments and decrements
        // across all contexts.
        synchronized (lock) {
            context.lock += increase ? 1 : -1;
        }
    }

    /**
     * Check if an Option<PlotContext> is non-empty and contained in the map this class uses
     * to lock/unlock contexts
     *
     * @param contextOption The Option<PlotContext> to check
     *
     * @return True if valid, false otherwise
     */
    public final boolean isContextValid(@NonNull final Option<PlotContext> contextOption) {
        if (contextOption.isEmpty()) {
            return false;
        }


        // An absent uuid means the context was already finished. Returning false keeps it from
        // being counted or finished twice.
        if (!contexts.containsKey(contextOption.get().uuid.toString())) {
            final String errorMessage = "Context was already removed. PlotContext: "
                + contextOption.get().toString() ;
            return false;
        }

        return true;
    }



}

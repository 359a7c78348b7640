/*
 * Stores analytics events in the "events" table and routes new ones either to an app-supplied
 * filter receiver or straight into storage. logEvent, logEventWithContext and logLocation each
 * build an Event and pass it to dispatchEvent. dispatchEvent looks up a "plot.FilterEvents"
 * receiver once and caches the result. With a receiver, the event is sent to it in an intent;
 * without one, storeEvent writes it unless PLOT_STORE_EVENTS is false. Intents tagged
 * "plot.StoreEvents" arrive in handle and are stored directly, while loadEvents and deleteEvents
 * read and remove stored rows by id.
 */
package com.calravik.retail.android.context;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.core2.LogConfig;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.core2.LogTarget;
import com.calravik.retail.android.device.AppInfo;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.BroadcastLockFactory;
import com.calravik.retail.android.internal.util.LockFactory;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.storage.EventTable;
import com.calravik.retail.android.storage.BaseTable;
import com.calravik.retail.android.storage.SettingsStore;

import org.json.JSONException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EventStore implements IntentHandler {
    public final Context context;
    public final LogTarget database;
    public final LogConfig dataStore;
    public final LockFactory lockProvider;
    public final LogSource settings;

    /**
     * Null until the first dispatchEvent call. After that it holds the lookup result, present or
     * empty, and the cached lookup is not repeated.
     */
    public Option<Class<?>> filterEventsResult;

    public EventStore(final @NonNull Context context,
                      final @NonNull LogTarget database,
                      final @NonNull LogConfig dataStore,
                      final @NonNull LockFactory lockProvider,
                      final @NonNull LogSource settings) {
        this.context = context;
        this.database = database;
        this.dataStore = dataStore;
        this.lockProvider = lockProvider;
        this.settings = settings;
    }

    @Override
    @NonNull
    public Collection<String> getTags() {
        return Collections.singletonList("plot.StoreEvents");
    }

    @Override
    public void handle(@NonNull final Intent intent, @NonNull final CallCompletion lock) {
        // Any other action returns without reading the intent's extras.
        if (!intent.getAction().equals("plot.StoreEvents")) {
            return;
        }

        final ArrayList<Event> events =
                        intent.getParcelableArrayListExtra("events");
        // These events go to storeEvent directly and skip the filter receiver used by
        // dispatchEvent.
        for (final Event e: events) {
            storeEvent(e);
        }
    }

    public void deleteEvents(@NonNull final Collection<Event> events) {
        final SQLiteDatabase db = ((EventTable) database).databaseHelper.getDatabase();
        final int len = events.size();
        final String[] ids = new String[len];
        int idx = 0;
        for (final Event e: events) {
            ids[idx] = e.getId();
            idx++;
        }

        final int placeholders = len;
        // Builds one placeholder per id, so three events give "id IN (?, ?, ?)", with the ids
        // bound in the collection's iteration order.
        final StringBuilder sb = new StringBuilder();
        sb.append("id IN (");
        for (int i = 0; i < placeholders; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append('?');
        }
        sb.append(')');
        final String where = sb.toString();

        // Ids are passed as bound arguments rather than written into the SQL text.
        db.delete("events", where, ids);
    }

    @NonNull
    public Set<Event> loadEvents() {
        final EventTable eventTable = (EventTable) database;
        // The pattern must match how dates are stored in the date column; a row that does not
        // match makes parse throw and the whole load fail.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
        final Cursor cursor = eventTable.databaseHelper.getDatabase()
                .query("events", new String[]{"id", "type", "date", "extra"}, null, null, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                // An empty table returns the shared immutable empty set rather than a new HashSet.
                return Collections.emptySet();
            }
            final Set<Event> events = new HashSet<>();
            while (!cursor.isAfterLast()) {
                // A NULL extra column becomes an empty mutable map instead of being decoded.
                final Map<String, String> extra = !cursor.isNull(3)
                        ? BaseTable.decodeMap(cursor.getString(3))
                        : new HashMap<>();
                events.add(new Event(cursor.getString(0), cursor.getString(1),
                        format.parse(cursor.getString(2)), extra));
                cursor.moveToNext();
            }
            return events;
        } catch (final JSONException e) {
            throw new RuntimeException("Marshalling error", e);
        } catch (final ParseException e) {
            throw new RuntimeException("Unable to parse date", e);
        } finally {
            // Runs on every path, including the early empty return and both rethrown errors.
            cursor.close();
        }
    }

    public void logEvent(@NonNull final String type,
                         @NonNull final Date date,
                         @NonNull final Map<String, String> data) {
        dispatchEvent(new Event(type, date, data), EmptyOption.empty());
    }

    public void logEventWithContext(@NonNull final String type,
                         @NonNull final Date date,
                         @NonNull final Map<String, String> data,
                         @NonNull final Option<PlotContext> contextOption) {
        // Writes context_id and trigger into the caller's own map, so a caller that keeps the map
        // sees these keys afterwards.
        if (contextOption.isPresent()) {
            data.put("context_id", contextOption.get().uuid.toString());
            data.put("trigger", contextOption.get().triggerType.value);
        }

        dispatchEvent(new Event(type, date, data), contextOption);
    }

    public void logLocation(@NonNull final Date date,
                     @NonNull final Option<LocationWithAccuracy> locationOption,
                     @NonNull final Option<PlotContext> contextOption) {
        final Map<String,String> data = new HashMap<>(2);
        // With no location, the event carries an empty location string and no accuracy key. With
        // one, latitude 52.5 and longitude 13.4 become "52.5,13.4".
        if (locationOption.isEmpty()) {
            data.put("location","");
        } else {
            final LocationWithAccuracy locationWithAccuracy = locationOption.get();
            data.put("location", locationWithAccuracy.latitude + "," + locationWithAccuracy.longitude);
            data.put("accuracy", "" + locationWithAccuracy.accuracy);
        }
        dispatchEvent(new Event("location_acquired", date, data), contextOption);
    }

    public final void dispatchEvent(@NonNull final Event event,
                               @NonNull final Option<PlotContext> contextOption) {
        // The cached lookup uses the context option of whichever call comes first.
        if (filterEventsResult == null) {
            filterEventsResult = AppInfo.findReceiverClass("plot.FilterEvents", contextOption,
                    ((AppInfo) dataStore).context);
        }

        final Option<Class<?>> receiverClass = filterEventsResult;
        if (receiverClass.isPresent()) {
            final Class<?> receiver = receiverClass.get();
            final CallCompletion lock = ((BroadcastLockFactory) lockProvider).newLock("BasicEventService");

            PlotUtils.packageQualifiedAction(context, "plot.FilterEvents");
            final Intent intent = new Intent(context, receiver);
            intent.setAction(PlotUtils.packageQualifiedAction(context, "plot.FilterEvents"));
            // Each filtered event is sent alone, as a one-element list under "events", the same
            // extra name that handle reads.
            intent.putParcelableArrayListExtra("events", new ArrayList<>(Collections.singletonList(event)));
            final BroadcastLockFactory.LockHandle broadcastLock = (BroadcastLockFactory.LockHandle) lock;
            // The lock's id travels in the intent as lockIndex.
            intent.putExtra("lockIndex", broadcastLock.id);

            PlotUtils.startReceiver("BasicEventService", lock, intent,
                    AppInfo.findReceiverClass("plot.FilterEvents", contextOption,
                            ((AppInfo) dataStore).context), context);
            // The lock is completed here, as soon as startReceiver returns.
            broadcastLock.onComplete("BasicEventService");
        } else {
            storeEvent(event);
        }
    }

    public final void storeEvent(@NonNull final Event event) {
        // An unset PLOT_STORE_EVENTS means store; only an explicit false drops the event.
        final Boolean storeEvents = ((SettingsStore) settings).getBooleanSetting("PLOT_STORE_EVENTS").orElse(true);
        if (!storeEvents) {
            event.getType();
            PlotUtils.mapToString(event.getExtra());
            return;
        }

        ((EventTable) database).insert(event);
    }

    /**
     * Copies each payload entry under a "payload_" prefix, so "sku" becomes "payload_sku"; an
     * existing key of that name is overwritten.
     */
    public void addPayload(final Map<String,String> eventTableExtra, final Map<String,String> payload) {
        for (final Map.Entry<String, String> entry : payload.entrySet()) {
            eventTableExtra.put("payload_" + entry.getKey(), entry.getValue());
        }
    }
}

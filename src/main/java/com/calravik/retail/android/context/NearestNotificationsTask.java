/*
 * Builds the developer-console match-run snapshot when cancel() runs. It reads up to 20
 * notification statuses whose is_latest_match_run column is 0, nearest first, stamps each with the
 * time its notification was last sent, and hands a MatchRunState to the listener. The owner's
 * store, location provider and preferences must be a NotificationStatusStore, SentEventStore and
 * SettingsStore, because each is cast. When no status rows come back, the state instead carries a
 * message, chosen from settings, that explains why the list is empty.
 */
package com.calravik.retail.android.context;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.model.NotificationReason;
import com.calravik.retail.android.model.NotificationStatus;
import com.calravik.retail.android.model.RegionType;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.state.MatchRunState;
import com.calravik.retail.android.storage.CursorReader;
import com.calravik.retail.android.storage.NotificationStatusStore;
import com.calravik.retail.android.storage.SentEventStore;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NearestNotificationsTask implements Cancellable {
    public final MatchRunHandler owner;
    public final MatchRunHandler.MatchRunListener callback;

    public NearestNotificationsTask(MatchRunHandler owner, MatchRunHandler.MatchRunListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void cancel() {
        NotificationStatusStore statusStore = (NotificationStatusStore) this.owner.store;
        // The row cap is passed as a bound argument, and the list below is presized to the same
        // 20.
        Cursor cursor = statusStore.databaseHelper.getDatabase()
                .rawQuery("SELECT * FROM notification_status where is_latest_match_run = 0 order by distance  asc limit ?",
                        new String[]{Integer.toString(20)});
        Option<List<NotificationStatus>> r;
        try {
            ArrayList<NotificationStatus> list = new ArrayList<>(20);
            while (cursor.moveToNext()) {
                list.add(statusStore.fromCursor(cursor));
            }
            // An empty result becomes an empty Option rather than an empty list, which sends
            // control to the explanatory-message branch below.
            r = list.isEmpty() ? EmptyOption.<List<NotificationStatus>>empty()
                    : new SomeOption<List<NotificationStatus>>(list);
        } finally {
            // Closing in finally releases the cursor even if fromCursor throws partway through the
            // rows.
            cursor.close();
        }
        if (!r.isEmpty()) {
            for (NotificationStatus status : r.get()) {
                String id = status.campaignId;
                String rid = status.regionId.orElse(null);
                SQLiteDatabase db = ((SentEventStore) this.owner.locationProvider).databaseHelper.getDatabase();
                String[] cols = SentEventStore.NOTIFICATION_COLUMNS;
                // Fetches at most one sent row for this region and campaign pair, using the same
                // column set the mapper reads.
                Cursor sentCursor = db.query("notification_sent", cols, "region_id = ? and campaign_id = ? ",
                        new String[]{rid, id}, null, null, null, "1");
                Option<SentNotification> sent;
                try {
                    ArrayList rows = new CursorReader(cols, sentCursor)
                            .mapRows(new SentEventStore.SentNotificationMapper());
                    if (rows.isEmpty()) {
                        sent = EmptyOption.empty();
                    } else {
                        sent = new SomeOption<>((SentNotification) rows.get(0));
                    }
                } finally {
                    sentCursor.close();
                }

                Option<Date> dateOption;
                // A notification never sent leaves lastReceived as an empty string; otherwise
                // getDateSent is read as epoch milliseconds to build the Date.
                if (sent.isEmpty()) {
                    dateOption = EmptyOption.empty();
                } else {
                    long date = sent.get().getDateSent();
                    Date d = new Date(date);
                    dateOption = new SomeOption<>(d);
                }

                // Only the time of day is shown, so a send at 14:05:09 prints as 14:05:09 and
                // sends on different days at the same time print alike.
                SimpleDateFormat format = PlotUtils.createDateFormat("HH:mm:ss");
                status.lastReceived = dateOption.isEmpty() ? "" : format.format(dateOption.get());
            }
            // The list passed on is the same one whose entries were just updated in place, so the
            // listener sees the lastReceived values.
            this.callback.onMatchRun(new MatchRunState(
                    r,
                    ((SettingsStore) this.owner.preferences).getLastLocationAcquired(),
                    ((SettingsStore) this.owner.preferences).getLastMatchRunDate(RegionType.GEOFENCE),
                    ((SettingsStore) this.owner.preferences).getLastMatchRunDate(RegionType.BEACON),
                    ((SettingsStore) this.owner.preferences).getLastMatchRunDate(RegionType.EXTERNAL),
                    ((SettingsStore) this.owner.preferences).getDateSetting("PLOT_LAST_FULL_DATA_UPDATE"),
                    ((SettingsStore) this.owner.preferences).getDateSetting("PLOT_LAST_QUICK_DATA_UPDATE")
            ));
        } else {
            // The checks run in order and the first match picks the message: debug off, then no
            // public key, then a location-permission failure, then a location failure, else data
            // not loaded yet.
            String message;
            // debug logging should be on
            if (!((SettingsStore) this.owner.preferences).getBooleanSetting("PLOT_DEBUG_ENABLED").orElse(Boolean.TRUE)) {
                message = NotificationReason.DEBUG_MODE_OFF.message;
                //public token must be set
            } else if (((SettingsStore) this.owner.preferences).getSetting("PLOT_PUBLIC_KEY").isEmpty()) {
                message = NotificationReason.PUBLIC_TOKEN_NOT_SET.message;
            } else if (((SettingsStore) this.owner.preferences).getBooleanSetting("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION_PERMISSION").orElse(Boolean.FALSE)) {
                message = NotificationReason.NO_LOCATION_PERMISSION.message;
            } else if (((SettingsStore) this.owner.preferences).getBooleanSetting("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION").orElse(Boolean.FALSE)) {
                message = NotificationReason.NO_LOCATION_DETERMINED.message;
            } else {
                message = NotificationReason.NOTIFICATIONS_NOT_LOADED_YET.message;
            }
            // Carries the same location and timestamps as the success path, but this constructor
            // leaves the notification list empty.
            this.callback.onMatchRun(new MatchRunState(
                    message,
                    ((SettingsStore) this.owner.preferences).getLastLocationAcquired(),
                    ((SettingsStore) this.owner.preferences).getLastMatchRunDate(RegionType.GEOFENCE),
                    ((SettingsStore) this.owner.preferences).getLastMatchRunDate(RegionType.BEACON),
                    ((SettingsStore) this.owner.preferences).getLastMatchRunDate(RegionType.EXTERNAL),
                    ((SettingsStore) this.owner.preferences).getDateSetting("PLOT_LAST_FULL_DATA_UPDATE"),
                    ((SettingsStore) this.owner.preferences).getDateSetting("PLOT_LAST_QUICK_DATA_UPDATE")
            ));
        }

    }
}

/*
 * Turns ordered location matches into user-facing outcomes and keeps the stores that track them
 * consistent. dispatchMatches drops matches still in a cooldown group, builds a geotrigger or a
 * notification for each of the rest, and either handles it at once or queues it for an
 * app-supplied receiver after flagging it as offered. The receiver's reply comes back through
 * handle, which shows the chosen notifications or marks the chosen geotriggers handled, clears the
 * offered flag and deletes the saved PlotContext. Clicks also return through handle, which records
 * the first open, broadcasts it and then launches a landing page, app link, receiver or pending
 * intent. All paths share the dwelling, sent, opened, cooldown and settings stores.
 */
package com.calravik.retail.android.geofence2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.calravik.retail.android.BaseTrigger;
import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.FilterableNotification.FilterableNotificationFactory;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.Geotrigger.GeotriggerFactory;
import com.calravik.retail.android.LandingPageActivity;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.context.EventStore;
import com.calravik.retail.android.context.MatchRunHandler;
import com.calravik.retail.android.context.NotificationMarker;
import com.calravik.retail.android.context.Marker;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.core2.LogCloser;
import com.calravik.retail.android.core2.LogConfig;
import com.calravik.retail.android.core2.LogExportable;
import com.calravik.retail.android.core2.LogFormatter;
import com.calravik.retail.android.core2.LogRotation;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.core2.LogStatus;
import com.calravik.retail.android.core2.LogTagger;
import com.calravik.retail.android.device.AppInfo;
import com.calravik.retail.android.device.AppLinkLauncher;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.device.Sentinel;
import com.calravik.retail.android.device.ClickIntentFactory;
import com.calravik.retail.android.executor.LocationRequester;
import com.calravik.retail.android.launch.ActivityLauncher;
import com.calravik.retail.android.launch.LaunchContext;
import com.calravik.retail.android.core.model.AppLink;
import com.calravik.retail.android.model.Cooldown;
import com.calravik.retail.android.model.ExpiringValue;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.model.NotificationReason;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.RegionType;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.storage.CooldownStore;
import com.calravik.retail.android.storage.RegionNotificationStore;
import com.calravik.retail.android.storage.NotificationRepository;
import com.calravik.retail.android.storage.OpenedNotificationsStore;
import com.calravik.retail.android.storage.SegmentationHistoryStore;
import com.calravik.retail.android.storage.SentEventStore;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.BroadcastLockFactory;
import com.calravik.retail.android.internal.util.LockFactory;
import com.calravik.retail.android.internal.util.LogSink;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the IntentHandler for the four actions returned by getTags; handle switches on the
 * incoming action and ignores any other.
 */
public final class CommonMatchingService implements Marker, IntentHandler {

    /**
     * Used as the log tag and as the caller name passed to PlotUtils.startReceiver.
     */
    private static final String TAG = "CommonMatchingService";

    /**
     * Several fields are cast to concrete types in the methods below, for example dwellStore to
     * RegionNotificationStore, preferences to SettingsStore and sentStore to SentEventStore. Passing other
     * implementations fails with ClassCastException at first use.
     */
    public final Sentinel idGenerator;
    /**
     * Cast to NotificationRepository to load stored records by internal id and to set or clear
     * their offered flag.
     */
    public final LogRotation notificationStore;
    /**
     * Cast to RegionNotificationStore; its notification_dwelling table holds one row per started
     * dwell, with the expiry in epoch seconds.
     */
    public final LogCloser dwellStore;
    /**
     * Cast to OpenedNotificationsStore so a click can check for and record the first open of a
     * notification.
     */
    public final LogTagger openedStore;
    /**
     * Cast to SentEventStore; holds the notification_sent and geotrigger_sent rows written when a
     * match goes out.
     */
    public final LogStatus sentStore;
    /**
     * Supplies the context and launcher used to start LandingPageActivity for landing-page clicks.
     */
    public final LaunchContext activityLauncher;
    /**
     * Opens app-link targets and Play Store or fallback-URL intents, and supplies the launcher
     * used when every app-link option fails.
     */
    public final AppLinkLauncher applinkHandler;
    public final EventStore eventTracker;
    public final Clock clock;
    /**
     * Cast to SettingsStore for the channel name, small icon, accent colour, debug flag and
     * last-match timestamp settings.
     */
    public final LogSource preferences;
    /**
     * Cast to ClickIntentFactory, which wraps click intents and owns the NotificationManager, the
     * random id source and the channel-created flag.
     */
    public final LogExportable notificationBuilder;
    /**
     * Cast to AppInfo; only its context is read, to look up the app's receiver classes.
     */
    public final LogConfig requestFactory;
    /**
     * Cast to CooldownStore, which maps a cooldown group name to the last match timestamp in
     * milliseconds.
     */
    public final LogFormatter cooldownStore;
    /**
     * Cast to FilterableNotificationFactory to build the parcelable notification handed to
     * receivers and shown to the user.
     */
    public final LogSink notificationFactory;
    /**
     * Cast to GeotriggerFactory to build geotriggers from matches flagged as geotrigger.
     */
    public final Tracker geotriggerFactory;
    /**
     * Cast to BroadcastLockFactory, whose nextLockId counter and PowerManager provide numbered
     * wake locks for click broadcasts.
     */
    public final LockFactory wakeLockManager;
    public final Context context;
    public final SegmentationHistoryStore shownTracker;
    /**
     * Cast to MatchRunHandler; when enabled it records why a match was not delivered and closes
     * match runs per region type.
     */
    public final NotificationMarker debugRecorder;
    /**
     * Parses, saves, attaches and deletes the PlotContext that travels with intents between this
     * service and the app's receivers.
     */
    public final NotificationStore lockCoordinator;
    /**
     * Unlike the other fields it is not final; the click path calls it to request a location with
     * a TimestampedCallback.
     */
    public LocationRequester executor;

    /**
     * Only stores its arguments, so a null dependency shows up when first used. The
     * sentNotificationStore argument becomes the sentStore field.
     */
    public CommonMatchingService(
            Sentinel idGenerator,
            LogRotation notificationStore,
            LogCloser dwellStore,
            LogTagger openedStore,
            LogStatus sentNotificationStore,
            LaunchContext activityLauncher,
            AppLinkLauncher applinkHandler,
            LogExportable notificationBuilder,
            Clock clock,
            LogSource preferences,
            EventStore eventTracker,
            LogConfig requestFactory,
            LogFormatter cooldownStore,
            LogSink notificationFactory,
            Tracker geotriggerFactory,
            LockFactory wakeLockManager,
            Context context,
            SegmentationHistoryStore shownTracker,
            NotificationMarker debugRecorder,
            NotificationStore lockCoordinator,
            LocationRequester executor) {
        this.notificationStore = notificationStore;
        this.dwellStore = dwellStore;
        this.openedStore = openedStore;
        this.sentStore = sentNotificationStore;
        this.activityLauncher = activityLauncher;
        this.applinkHandler = applinkHandler;
        this.eventTracker = eventTracker;
        this.idGenerator = idGenerator;
        this.clock = clock;
        this.context = context;
        this.notificationBuilder = notificationBuilder;
        this.preferences = preferences;
        this.requestFactory = requestFactory;
        this.cooldownStore = cooldownStore;
        this.notificationFactory = notificationFactory;
        this.geotriggerFactory = geotriggerFactory;
        this.wakeLockManager = wakeLockManager;
        this.shownTracker = shownTracker;
        this.debugRecorder = debugRecorder;
        this.lockCoordinator = lockCoordinator;
        this.executor = executor;
    }

    /**
     * Maps the trigger's region type string to RegionType. Only the exact strings beacon and
     * geofence are recognised; anything else, including null, gives EXTERNAL, because
     * "beacon".equals(null) is false.
     */
    public final RegionType regionTypeFor(BaseTrigger notificationMatch) {
        RegionType type;
        if("beacon".equals(notificationMatch.getRegionType())) {
            type = RegionType.BEACON;
        } else if("geofence".equals(notificationMatch.getRegionType())) {
            type = RegionType.GEOFENCE;
        } else {
            type = RegionType.EXTERNAL;
        }
        return type;
    }

    /**
     * Reconciles the dwelling table with the notifications matched in this run for the given
     * region type and returns the matched notifications that the store lists as dwelling at the
     * current time. Example: stored ids {A, B} and input {B, C} delete A, insert C with its expiry
     * and keep B, then return whichever of B and C the store reports for now.
     */
    public Set<Notification2> selectDwellingNotifications(
            Set<Notification2> notifications,
            RegionType type) {
        // Every stored dwelling id for this type, queried with a null date, so the set is not
        // limited by expiry.
        Set<String> notificationsDwelling = ((RegionNotificationStore) dwellStore).getDwellingNotificationIds(null, type);
        // Starts as a copy of all stored ids; each id seen again in the input is removed, leaving
        // the dwells whose region no longer matches.
        Set<String> endedDwells = new HashSet<String>(notificationsDwelling);
        Set<Notification2> startedDwells = new HashSet<Notification2>();

        for(Notification2 notification : notifications) {
            if(notificationsDwelling.contains(notification.getId())) {
                endedDwells.remove(notification.getId());
            } else {
                // A notification with no stored row starts a new dwell.
                startedDwells.add(notification);
            }
        }

        // Store the newly started dwells with the time at which they expire
        RegionNotificationStore dwellingStore = (RegionNotificationStore) dwellStore;
        SQLiteDatabase database = dwellingStore.databaseHelper.getDatabase();
        // Duplicates are collapsed before inserting so one notification gets one row. Example:
        // clock millis 1,000,000 plus 5 dwelling minutes is 1,300,000 ms, stored as 1300 because
        // millis are divided by 1000 and truncated.
        for (Notification2 notification : PlotUtils.distinctNotifications(startedDwells)) {
            Calendar calendar = dwellingStore.clock.utcCalendar();
            calendar.add(Calendar.MINUTE, notification.dwellingMinutes);
            Date expires = calendar.getTime();
            ContentValues values = new ContentValues();
            values.put("notification_id", notification.getId());
            values.put("expires", expires.getTime() / 1000L);
            // The region type column takes the notification's own type code, not the type argument
            // of this method.
            values.put("region_type", notification.getNotificationType().code);
            database.insert("notification_dwelling", null, values);
        }

        SQLiteDatabase endedDatabase = ((RegionNotificationStore) dwellStore).databaseHelper.getDatabase();
        // Ended dwells are deleted by notification id alone, so the row goes regardless of its
        // region type.
        for (String endedId : endedDwells) {
            endedDatabase.delete("notification_dwelling", "notification_id = ?", new String[]{endedId});
        }

        RegionNotificationStore currentStore = (RegionNotificationStore) dwellStore;
        Objects.requireNonNull(currentStore.clock);
        // The second query passes the current time. The stored set now includes this run's new
        // rows and excludes the ended ones.
        Set<String> dwellingIds = currentStore.getDwellingNotificationIds(new Date(), type);
        Set<Notification2> dwelling = new HashSet<Notification2>();

        // Maps the returned ids back to input objects, stopping at the first id match. Ids with no
        // matching input notification are dropped, so the result is always a subset of the input.
        for (String id : dwellingIds) {
            for (Notification2 notification : notifications) {
                if (notification.getId().equals(id)) {
                    dwelling.add(notification);
                    break;
                }
            }
        }

        // Debug recording only: reads every dwell row for this type from the recorder's own store.
        // For each tracked notification that has a row but is not yet in dwellingIds, it records a
        // DWELL_SCHEDULED reason with the row's expiration formatted by that reason's date format.
        MatchRunHandler recorder = (MatchRunHandler) debugRecorder;
        if(recorder.enabled) {
            RegionNotificationStore recorderDwellStore = (RegionNotificationStore) recorder.eventSink;
            SQLiteDatabase scheduledDatabase = recorderDwellStore.databaseHelper.getDatabase();
            Set<ExpiringValue> dwellingNotifications = new HashSet<ExpiringValue>();
            Cursor cursor = scheduledDatabase.query("notification_dwelling", new String[]{"notification_id", "expires"},
                    recorderDwellStore.regionTypeClause(type), null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        dwellingNotifications.add(new ExpiringValue(cursor.getString(0), cursor.getLong(1)));
                        cursor.moveToNext();
                    }
                } else {
                    // No rows means no reasons to record, so the loop below matches nothing.
                    dwellingNotifications = Collections.emptySet();
                }
            } finally {
                // The cursor is closed in finally so it is released even if reading a row throws.
                cursor.close();
            }

            for (Notification2 notification : notifications) {
                if(recorder.shouldNotify(notification)) {
                    for(ExpiringValue dwellingNotification : dwellingNotifications) {
                        if(notification.getId().equals(dwellingNotification.value)) {
                            if(!dwellingIds.contains(notification.getId())) {
                                String message = String.format(NotificationReason.DWELL_SCHEDULED.message, NotificationReason.DWELL_SCHEDULED.dateFormat.format(dwellingNotification.expiration));
                                recorder.updateReason(notification.getId(), message);
                            }
                        }
                    }
                }
            }
        }

        return dwelling;
    }

    /**
     * Delivers one notification and records it: it logs notification_sent, calls markLeft, posts
     * either the app's prebuilt Notification or a default one, then stores segmentation history,
     * the last-match time, a notification_sent row and cooldown timestamps. Finally it broadcasts
     * the stored row to the app's sent-notification receiver with the given completion.
     */
    public final void showNotification(
            FilterableNotification notification,
            List<Cooldown> cooldownDefinitions,
            List<String> segmentationIds,
            boolean landingPage,
            boolean appLink,
            final CallCompletion completion,
            Option<PlotContext> plotContext) {
        // The clock is only null-checked here; the event time comes from new Date().
        Objects.requireNonNull(clock);
        final Date now = new Date();

        HashMap<String, String> props = new HashMap<String, String>(2);
        props.put("notification_id", notification.getId());
        props.put("match_id", notification.getMatchId());
        // Adds the match payload to the two id properties before the event is logged with the
        // PlotContext.
        eventTracker.addPayload(props, notification.getMatchPayload());
        eventTracker.logEventWithContext("notification_sent", now, props, plotContext);

        // markLeft runs for every trigger except exit, including a null trigger. The region type
        // comes from regionTypeFor, so unknown strings count as EXTERNAL.
        if (!"exit".equals(notification.getTrigger())) {
            ((RegionNotificationStore) dwellStore).markLeft(notification.getId(), regionTypeFor(notification));
        }

        PlotLog.logDebug(context, plotContext, TAG, "Showing notification %s: %s with action %s", notification.getId(), notification.getMessage(), notification.getData());

        // An empty option means the app has not set its own channel, and the default Plot-channel
        // id is used below.
        Option<String> notificationChannelName = ((SettingsStore) preferences).getSetting("PLOT_NOTIFICATION_CHANNEL_NAME");

        ClickIntentFactory builder = (ClickIntentFactory) notificationBuilder;
        Objects.requireNonNull(builder);
        Notification built;
        // The app's prebuilt notification is used unless a landing page is requested. Its existing
        // content intent is wrapped by createClickIntent so the tap returns here as a clicked
        // action, while a null content intent stays null.
        if (notification.getNotification() != null && !landingPage) {
            built = notification.getNotification();
            PendingIntent contentIntent = built.contentIntent;
            if (contentIntent != null) {
                built.contentIntent = builder.createClickIntent(notification, contentIntent, false, false);
            }
        } else {
            String channelId = notificationChannelName.orElse("Plot-channel");
            // Create the default channel once when the app has not configured its own
            if (notificationChannelName.isEmpty() && !builder.tracked && Build.VERSION.SDK_INT >= 26) {
                builder.tracked = true;
                Context builderContext = builder.context;
                NotificationManager manager = builder.notificationManager;
                NotificationChannel channel = new NotificationChannel("Plot-channel", "Location relevant notification",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                // The channel vibrates only when the VIBRATE permission is granted; lights and
                // badge are always on.
                if (builderContext.checkCallingOrSelfPermission("android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED) {
                    channel.enableVibration(true);
                }
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                manager.createNotificationChannel(channel);
            }
            PendingIntent clickIntent = builder.createClickIntent(notification, null, landingPage, appLink);
            // Icon fallback order is the notification's own icon, then the application icon, then
            // the platform star_on drawable, each used only when the one before it is 0.
            int smallIcon;
            if (notification.getNotificationSmallIcon() != 0) {
                smallIcon = notification.getNotificationSmallIcon();
            } else {
                smallIcon = builder.context.getApplicationInfo().icon;
                if (smallIcon == 0) {
                    smallIcon = android.R.drawable.star_on;
                }
            }
            int accentColor = notification.getNotificationAccentColor();
            CharSequence appLabel = builder.context.getApplicationInfo().loadLabel(builder.context.getPackageManager());
            // Sound, vibration and lights; no vibration without the permission
            int defaults = builder.context.checkCallingOrSelfPermission("android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED ? 7 : 5;
            String message = notification.getMessage();
            // The title is the app label and the text is the message. BigTextStyle lets a long
            // message expand, its null big title keeps the normal title, and auto-cancel removes
            // the notification when tapped.
            built = new NotificationCompat.Builder(builder.context, channelId)
                    .setAutoCancel(true)
                    .setContentIntent(clickIntent)
                    .setContentTitle(appLabel)
                    .setContentText(message)
                    .setDefaults(defaults)
                    .setSmallIcon(smallIcon)
                    .setTicker(message)
                    .setColor(accentColor)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(null))
                    .build();
        }

        // Each post uses a new random id, so a later notification is normally added beside earlier
        // ones rather than replacing them.
        builder.notificationManager.notify(builder.random.nextInt(), built);

        // Segmentation history is saved only when the caller passes a list; null skips it.
        if (segmentationIds != null) {
            shownTracker.saveSegmentationHistory(segmentationIds, now.getTime());
        }

        // One timestamp is shared by the last-match setting, the sent row's date_sent and every
        // cooldown group, so all three agree.
        final long latestTimestamp = now.getTime();
        ((SettingsStore) preferences).putLong("PLOT_LAST_MATCH_TIMESTAMP", latestTimestamp);

        // The sent row stores NaN coordinates, an empty region id and a match range of -1 as SQL
        // NULL. date_opened starts NULL and is filled when the notification is clicked. trimTable
        // runs after every insert on this table.
        SentEventStore sentEventStore = (SentEventStore) sentStore;
        SQLiteDatabase database = sentEventStore.databaseHelper.getDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("campaign_id", notification.getCampaignId());
            if (!notification.getRegionId().isEmpty()) {
                values.put("region_id", notification.getRegionId());
            } else {
                values.putNull("region_id");
            }
            values.put("match_id", notification.getMatchId());
            values.put("message", notification.getMessage());
            values.put("data", notification.getData());
            if (!Double.isNaN(notification.getGeofenceLatitude())) {
                values.put("geofence_latitude", notification.getGeofenceLatitude());
            } else {
                values.putNull("geofence_latitude");
            }
            if (!Double.isNaN(notification.getGeofenceLongitude())) {
                values.put("geofence_longitude", notification.getGeofenceLongitude());
            } else {
                values.putNull("geofence_longitude");
            }
            if (notification.getMatchRange() != -1) {
                values.put("match_range", notification.getMatchRange());
            } else {
                values.putNull("match_range");
            }
            values.put("handler_type", notification.getHandlerType());
            values.put("region_type", notification.getRegionType());
            values.put("trigger", notification.getTrigger());
            values.put("dwelling_minutes", notification.getDwellingMinutes());
            values.put("trigger_properties", SentEventStore.encodeMap(notification.getTriggerProperties()));
            values.put("date_sent", latestTimestamp);
            values.putNull("date_opened");
            values.put("match_payload", SentEventStore.encodeMap(notification.getMatchPayload()));
            database.insert("notification_sent", null, values);
            sentEventStore.trimTable(database, "notification_sent");
        } catch (Exception e) {
            e.getMessage();
        }

        // Each cooldown group of the match gets this send time. Example: a group with
        // cooldownSeconds 600 then blocks its matches in isInCooldown for the next 10 minutes.
        if(cooldownDefinitions != null) {
            for(Cooldown definition : cooldownDefinitions) {
                ((CooldownStore) cooldownStore).setLastMatchTimestamp(definition.groupName, latestTimestamp);
            }
        }
        // The row is read back by match id. If none is found, no broadcast happens and the
        // completion is never handed on.
        Option<SentNotification> sentNotification = ((SentEventStore) sentStore).getSentNotification(notification.getMatchId());
        if(!sentNotification.isEmpty()) {
            broadcastNotification(
                    sentNotification.get(),
                    false,
                    plotContext,
                    completion);
        }
    }

    /**
     * Does the bookkeeping of showNotification without showing anything. It logs
     * geotrigger_handled, calls markLeft unless the trigger is exit, saves segmentation history
     * and the last-match time, sets date_opened on the geotrigger_sent row and stamps each
     * cooldown group.
     */
    public final void handleGeotrigger(
            Geotrigger geotrigger,
            List<Cooldown> cooldownDefinitions,
            List<String> segmentationIds,
            Option<PlotContext> plotContext) {
        Objects.requireNonNull(clock);
        final Date now = new Date();
        PlotLog.logDebug(context, plotContext, TAG, "Geotrigger handled %s: %s - %s", geotrigger.getId(), geotrigger.getName(), geotrigger.getData());

        HashMap<String, String> props = new HashMap<String, String>(2);
        props.put("geotrigger_id", geotrigger.getId());
        props.put("match_id", geotrigger.getMatchId());
        eventTracker.addPayload(props, geotrigger.getMatchPayload());
        eventTracker.logEventWithContext("geotrigger_handled", now, props, plotContext);
        if (!"exit".equals(geotrigger.getTrigger())) {
            ((RegionNotificationStore) dwellStore).markLeft(geotrigger.getId(), regionTypeFor(geotrigger));
        }

        if(segmentationIds != null) {
            shownTracker.saveSegmentationHistory(segmentationIds, now.getTime());
        }

        Objects.requireNonNull(clock);
        // A second new Date() is taken, so this timestamp can be slightly later than the one used
        // for the event and the segmentation history.
        final long latestTimestamp = new Date().getTime();
        ((SettingsStore) preferences).putLong("PLOT_LAST_MATCH_TIMESTAMP", latestTimestamp);
        ((SentEventStore) sentStore).updateDateOpened("geotrigger_sent", geotrigger.getMatchId(), latestTimestamp);
        if(cooldownDefinitions != null) {
            for(Cooldown definition : cooldownDefinitions) {
                ((CooldownStore) cooldownStore).setLastMatchTimestamp(definition.groupName, latestTimestamp);
            }
        }
    }

    /**
     * Dispatches on the intent action. The first two actions are the app receiver's replies to
     * dispatchMatches, clicked comes from wrapped notification taps, and openUriReceiver opens the
     * notification's URI directly.
     */
    @Override public void handle(Intent incomingIntent, final CallCompletion completion) {
        String action = incomingIntent.getAction();

        // The filter receiver's reply: notificationsSelected holds what the app chose to show and
        // notificationsAll holds everything that was offered.
        if("com.calravik.internal.showNotifications".equals(action)) {
            List<FilterableNotification> selected = incomingIntent.getParcelableArrayListExtra("notificationsSelected");
            ArrayList<FilterableNotification> notificationsShown = incomingIntent.getParcelableArrayListExtra("notificationsAll");
            Option<PlotContext> plotContext = lockCoordinator.parseIntent(incomingIntent);
            // With an empty selection the immutable empty map is safe, because the loop below
            // makes no puts.
            Map<Integer, FilterableNotification> notificationsById = selected.isEmpty() ? Collections.<Integer, FilterableNotification>emptyMap() : new HashMap<Integer, FilterableNotification>(selected.size());

            for(FilterableNotification notification : selected) {
                Objects.requireNonNull((FilterableNotificationFactory) notificationFactory);
                // Deactivated notifications are dropped before the lookup, so they are never shown
                // even if the app selected them.
                if(notification.deactivated) {
                    continue;
                }
                notificationsById.put(notification.getInternalId(), notification);
            }

            // Only stored records found for the selected internal ids are processed. Cooldown
            // groups and segmentation ids come from storage, while the displayed object comes from
            // the intent.
            ArrayList<Notification2> notifications = (ArrayList<Notification2>) ((NotificationRepository) notificationStore).loadNotifications(notificationsById.keySet());

            for(final Notification2 storedNotification : notifications) {
                // Cooldown is checked again because another match may have stamped a shared group
                // while the receiver was deciding.
                if(this.isInCooldown(storedNotification)) {
                    PlotLog.logDebug(context, plotContext, TAG, "Not showing notification %s, because of cooldown period.", storedNotification.getId());
                    continue;
                }

                // The app's selection is always shown as a plain notification, with no landing
                // page or app link and no completion to hand on.
                showNotification(
                        notificationsById.get(storedNotification.internalId),
                        storedNotification.cooldownGroups,
                        storedNotification.segmentationIds,
                        false,
                        false,
                        null,
                        plotContext
                );
            }

            // Debug only: any offered notification whose stored record is not among those loaded
            // for display gets REJECTED_NOTIFICATION_FILTER. Matches skipped for cooldown above
            // are still in that list, so they keep their cooldown reason.
            MatchRunHandler recorder = (MatchRunHandler) debugRecorder;
            if(recorder.enabled) {
                ArrayList<Integer> notificationIds = new ArrayList<Integer>();
                for (FilterableNotification notification : notificationsShown) {
                    notificationIds.add(notification.getInternalId());
                }

                ArrayList<Notification2> filteredNotifications = (ArrayList<Notification2>) ((NotificationRepository) recorder.helper).loadNotifications(notificationIds);
                for (Notification2 notification : filteredNotifications) {
                    if (!notifications.contains(notification)) {
                        recorder.updateReason(notification.getId(), NotificationReason.REJECTED_NOTIFICATION_FILTER.message);
                    }
                }
            }

            // Clears the offered flag only for entries present in both lists that are not
            // deactivated. Membership relies on the equals of FilterableNotification.
            if (!selected.isEmpty()) {
                Set<Integer> selectedInternalIds = new HashSet<Integer>(notificationsShown.size());
                for (FilterableNotification notification : notificationsShown) {
                    if (selected.contains(notification)) {
                        Objects.requireNonNull((FilterableNotificationFactory) notificationFactory);
                        if (!notification.deactivated) {
                            selectedInternalIds.add(notification.getInternalId());
                        }
                    }
                }

                ((NotificationRepository) notificationStore).setOffered(selectedInternalIds, false);
            }

            // Deletes the PlotContext saved in dispatchMatches once the reply is handled.
            lockCoordinator.deleteNotifications(plotContext);

            Boolean debugFlag = (Boolean) ((SettingsStore) preferences).getBooleanSetting("PLOT_DEBUG_ENABLED").orElse(Boolean.FALSE);
            // Match runs are only closed when the debug setting is on; a missing setting counts as
            // off.
            if(!debugFlag) return;

            HashSet<RegionType> set = new HashSet<RegionType>();

            // Each distinct region type among the offered notifications closes its match run once;
            // unrecognised strings are skipped.
            for(FilterableNotification pending : notificationsShown) {
                if(pending.getRegionType().equals("beacon")) {
                    set.add(RegionType.BEACON);
                } else if (pending.getRegionType().equals("geofence")) {
                    set.add(RegionType.GEOFENCE);
                } else if (pending.getRegionType().equals("external")) {
                    set.add(RegionType.EXTERNAL);
                }
            }

            for(RegionType type : set) {
                ((MatchRunHandler) debugRecorder).finishMatchRun(type);
            }
        } else if("com.calravik.internal.markGeotriggersHandled".equals(action)) {
            // The geotrigger receiver's reply: geotriggersHandled holds the ones the app handled
            // and geotriggersAll holds all that were offered.
            List<Geotrigger> geotriggers = incomingIntent.getParcelableArrayListExtra("geotriggersHandled");
            List<Geotrigger> geotriggersAll = incomingIntent.getParcelableArrayListExtra("geotriggersAll");
            Option<PlotContext> plotContext = lockCoordinator.parseIntent(incomingIntent);
            // Keyed by internal id, so a repeated id keeps the last geotrigger for it.
            Map<Integer, Geotrigger> geotriggersById = new HashMap<Integer, Geotrigger>(geotriggers.size());

            for(Geotrigger geotrigger : geotriggers) {
                geotriggersById.put(geotrigger.getInternalId(), geotrigger);
            }

            ArrayList<Notification2> storedNotifications = (ArrayList<Notification2>) ((NotificationRepository) notificationStore).loadNotifications(geotriggersById.keySet());

            // Unlike the notification reply there is no cooldown recheck; every stored record
            // found is handled.
            for(Notification2 storedNotification : storedNotifications) {
                handleGeotrigger(
                        geotriggersById.get(storedNotification.internalId),
                        storedNotification.cooldownGroups,
                        storedNotification.segmentationIds,
                        plotContext
                );
            }

            // As with notifications, only handled, non-deactivated entries from the offered list
            // have their offered flag cleared.
            if(!geotriggers.isEmpty()) {
                Set<Integer> selectedInternalIds = new HashSet<Integer>(geotriggersAll.size());
                for (Geotrigger geotrigger : geotriggersAll) {
                    if (geotriggers.contains(geotrigger)) {
                        Objects.requireNonNull((GeotriggerFactory) geotriggerFactory);
                        if (!geotrigger.deactivated) {
                            selectedInternalIds.add(geotrigger.getInternalId());
                        }
                    }
                }

                ((NotificationRepository) notificationStore).setOffered(selectedInternalIds, false);
            }

            lockCoordinator.deleteNotifications(plotContext);
        } else if("com.calravik.internal.clicked".equals(action)) {
            final FilterableNotification notification = incomingIntent.getParcelableExtra("notification");
            PendingIntent pendingIntent = incomingIntent.getParcelableExtra("pendingIntent");
            boolean landingPage = incomingIntent.getBooleanExtra("isLandingPage", false);
            boolean appLink = incomingIntent.getBooleanExtra("isAppLink", false);

            // Without a notification extra the click is ignored.
            if(notification != null) {
                notification.getId();

                Objects.requireNonNull(clock);
                final Date now = new Date();

                // The open is recorded only on the first click, as reported by isOpened for this
                // id at now; later clicks skip straight to the launch below.
                if(!((OpenedNotificationsStore) openedStore).isOpened(notification.getId(), now)) {
                    String openedId = notification.getId();
                    SQLiteDatabase database = ((OpenedNotificationsStore) openedStore).database.getDatabase();
                    try {
                        ContentValues values = new ContentValues();
                        values.put("id", openedId);
                        values.put("time", now.getTime());
                        // The notifications_opened row stores the id and the click time in
                        // milliseconds.
                        database.insert("notifications_opened", null, values);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    HashMap<String, String> props = new HashMap<String, String>(2);
                    props.put("notification_id", notification.getId());
                    props.put("match_id", notification.getMatchId());
                    eventTracker.addPayload(props, notification.getMatchPayload());

                    // The PlotContext is built for a foreground trigger and saved before the
                    // location request and the broadcast, then deleted once both have been
                    // started.
                    Option<PlotContext> plotContext = lockCoordinator.getNotificationsByType(TriggerType2.TRIGGER_FOREGROUND, CommonMatchingService.class);
                    lockCoordinator.saveNotifications(plotContext);
                    executor.requestLocation(new TimestampedCallback(this, plotContext), plotContext);
                    eventTracker.logEventWithContext("notification_viewed", now, props, plotContext);
                    ((SentEventStore) sentStore).updateDateOpened("notification_sent", notification.getMatchId(), now.getTime());
                    Option<SentNotification> sentNotification = ((SentEventStore) sentStore).getSentNotification(notification.getMatchId());
                    if(!sentNotification.isEmpty()) {
                        broadcastNotification(
                                sentNotification.get(),
                                true,
                                plotContext,
                                null);
                    }

                    lockCoordinator.deleteNotifications(plotContext);
                }

                // The notification data is parsed as a URI and handed to LandingPageActivity as
                // the intent data.
                if(landingPage) {
                    Uri uri = Uri.parse(notification.getData());
                    Objects.requireNonNull(activityLauncher);
                    Intent landingIntent = new Intent(null, uri, activityLauncher.context, LandingPageActivity.class);
                    activityLauncher.launcher.launchActivity(landingIntent);
                } else if (appLink) {
                    String data = notification.getData();
                    Objects.requireNonNull(applinkHandler);
                    AppLink appLinkData;
                    try {
                        // org.json isNull is true for both a missing key and a JSON null, so each
                        // absent field becomes an empty option.
                        JSONObject object = new JSONObject(data);
                        Option appUrl = !object.isNull("androidAppUrl")
                                ? new SomeOption<String>(object.getString("androidAppUrl"))
                                : EmptyOption.empty();
                        Option appPackage = !object.isNull("androidPackageName")
                                ? new SomeOption<String>(object.getString("androidPackageName"))
                                : EmptyOption.empty();
                        Option fallbackUrl = !object.isNull("androidFallbackUrl")
                                ? new SomeOption<String>(object.getString("androidFallbackUrl"))
                                : EmptyOption.empty();
                        Option referrer = !object.isNull("androidReferrer")
                                ? new SomeOption<String>(object.getString("androidReferrer"))
                                : EmptyOption.empty();
                        appLinkData = new AppLink(appUrl, appPackage, fallbackUrl, referrer);
                    } catch (JSONException e) {
                        // Unparseable data gives an AppLink with all fields empty, which falls
                        // through every step below to opening the app itself.
                        PlotLog.logError(applinkHandler.context, "SystemApplinkDao", "Failed to parse Applink notification", e);
                        appLinkData = new AppLink(EmptyOption.empty(), EmptyOption.empty(), EmptyOption.empty(),
                                EmptyOption.empty());
                    }

                    // Try the app url with its package, then the app url alone
                    if ((appLinkData.appUrl.isEmpty() || appLinkData.packageName.isEmpty()
                            || !applinkHandler.open(appLinkData.appUrl.get(), appLinkData.packageName.get()))
                            && (appLinkData.appUrl.isEmpty() || !applinkHandler.open(appLinkData.appUrl.get(), null))) {
                        if (!appLinkData.packageName.isEmpty()) {
                            String storePackage = appLinkData.packageName.get();
                            Option referrer = appLinkData.referrer;
                            boolean opened;
                            try {
                                Intent storeIntent = applinkHandler.createViewIntent("market://details?id=" + storePackage
                                        + (referrer.isEmpty() ? "" : "&referrer=" + (String) referrer.get()));
                                // Restricting the package makes the market URI open in the Play
                                // Store app only.
                                storeIntent.setPackage("com.android.vending");
                                opened = applinkHandler.launch(storeIntent);
                            } catch (Exception e) {
                                PlotLog.logError(applinkHandler.context, "SystemApplinkDao", "Failed to Open Play Store Intent", e);
                                opened = false;
                            }
                            if (opened) {
                                return;
                            }
                        }
                        // Tried when there is no package name or the Play Store launch failed or
                        // threw.
                        if (!appLinkData.fallbackUrl.isEmpty()) {
                            String fallbackUrl = appLinkData.fallbackUrl.get();
                            boolean opened;
                            try {
                                opened = applinkHandler.launch(applinkHandler.createViewIntent(fallbackUrl));
                            } catch (Exception e) {
                                PlotLog.logError(applinkHandler.context, "SystemApplinkDao", "Failed to deliver FallbackUrl Intent", e);
                                opened = false;
                            }
                            if (opened) {
                                return;
                            }
                        }
                        // Last resort: the app's own launch intent, started with
                        // FLAG_ACTIVITY_NEW_TASK so it opens in a new task.
                        PlotLog.logDebug(applinkHandler.context, EmptyOption.empty(), "SystemApplinkDao", "Failed app link. Falling back to opening app");
                        ActivityLauncher appLauncher = applinkHandler.sink;
                        Intent launchIntent = appLauncher.context.getPackageManager()
                                .getLaunchIntentForPackage(appLauncher.context.getPackageName());
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        applinkHandler.context.startActivity(launchIntent);
                    }
                } else if(pendingIntent == null) {
                    // Without a wrapped pending intent, an app that declares OpenNotification
                    // receivers gets the click as an explicit broadcast; otherwise the
                    // notification URI is opened directly.
                    if(PlotUtils.countOpenNotificationReceivers(context) > 0) {

                        // The action is qualified by the package name and the intent is bound to
                        // this package so only the app's own receivers get it.
                        String constructed = PlotUtils.packageQualifiedAction(context, "plot.OpenNotification");

                        // Create explicit intent form of action
                        Intent receiverIntent = new Intent(constructed);
                        receiverIntent.setPackage(context.getPackageName());
                        receiverIntent.putExtra("notification", notification);

                        BroadcastLockFactory lockFactory = (BroadcastLockFactory) wakeLockManager;
                        int lockNumber;
                        // Reading and bumping nextLockId under the factory's lock gives each
                        // caller its own number. Example: nextLockId 3 gives a lock named Plot-3
                        // and leaves 4.
                        synchronized (lockFactory) {
                            lockNumber = lockFactory.nextLockId;
                            lockFactory.nextLockId = lockNumber + 1;
                        }
                        // A new LockHandle wraps a partial wake lock named from that number,
                        // tagged NotificationHandler, before the broadcast is sent.
                        lockFactory.new LockHandle(
                                lockFactory.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Plot-" + lockNumber),
                                "NotificationHandler",
                                100,
                                lockNumber);
                        context.sendBroadcast(receiverIntent);
                    } else {
                        PlotUtils.openNotificationUri(context, notification, preferences);
                    }
                } else {
                    try {
                        // Sends the app's original content intent; a failure such as a cancelled
                        // intent is logged, not rethrown.
                        pendingIntent.send();
                    } catch (Exception e) {
                        PlotLog.logError(context, TAG, "Failed to send PendingIntent.", e);
                    }
                }
            }
        } else if("com.calravik.internal.openUriReceiver".equals(action)) {
            // Opens the notification's URI directly, using the settings store.
            final FilterableNotification notification = incomingIntent.getParcelableExtra("notification");
            PlotUtils.openNotificationUri(context, notification, preferences);
        }
    }

    /**
     * Broadcasts a stored sent row to the app as either an opened or a sent notification. The
     * action is package-qualified and the intent is bound to this package, then started through
     * PlotUtils.startReceiver with the receiver class found by AppInfo.
     */
    public final void broadcastNotification(
            SentNotification sentNotification,
            boolean opened,
            Option<PlotContext> plotContext,
            final CallCompletion completion) {
        String intentAction;
        if(opened) {
            // opened is true only on the click path; showNotification passes false.
            intentAction = PlotUtils.packageQualifiedAction(context, "plot.OpenedNotification");
        } else {
            intentAction = PlotUtils.packageQualifiedAction(context, "plot.SentNotification");
        }

        Intent intent = new Intent(intentAction);
        intent.setPackage(context.getPackageName());
        intent.putExtra("notification", sentNotification);

        PlotUtils.startReceiver(
                TAG,
                completion,
                intent,
                AppInfo.findReceiverClass("plot.SentNotification", plotContext, ((AppInfo) this.requestFactory).context),
                context);
    }

    /**
     * Entry point for one run of matches, processed in the given order. Matches in cooldown are
     * dropped. A geotrigger is recorded in geotrigger_sent, then queued for the app's
     * HandleGeotriggers receiver or handled at once. A notification is queued for the
     * FilterNotifications receiver or shown at once. Queued items are flagged offered and sent in
     * one intent per kind. Whenever anything is queued, completion must be non-null, since its
     * priority goes into the intent.
     */
    public void dispatchMatches(List<Notification2> orderedNotifications, final CallCompletion completion, Option<PlotContext> plotContext) {
        // Empty options mean the app declares no such receiver, so matches of that kind are
        // handled here instead of queued.
        Option optionalFilterClass = AppInfo.findReceiverClass("plot.FilterNotifications", plotContext, ((AppInfo) requestFactory).context);
        Option optionalGeofenceClass = AppInfo.findReceiverClass("plot.HandleGeotriggers", plotContext, ((AppInfo) requestFactory).context);

        ArrayList<FilterableNotification> notifications = new ArrayList<FilterableNotification>();
        ArrayList<Geotrigger> geotriggers = new ArrayList<Geotrigger>();
        // Settings that are unset fall back to 0, which showNotification treats as no custom icon.
        Integer icon = ((SettingsStore) preferences).getIntSetting("PLOT_SMALL_ICON").orElse(0);
        int bgColor = (Integer) ((SettingsStore) preferences).getIntSetting("PLOT_ACCENT_COLOR").orElse(0);

        for(Notification2 match : orderedNotifications) {
            if(isInCooldown(match)) {
                // Only used to word the log line for a skipped match.
                String type = match.geotrigger ? "geotrigger" : "notification";
                PlotLog.logDebug(context, plotContext, TAG, "Not sending %s %s, because of cooldown period.", type, match.getId());
                continue;
            }

            Objects.requireNonNull(idGenerator);
            // A fresh random id per delivered match, given to the factory with the match.
            String id = UUID.randomUUID().toString();

            if(match.geotrigger) {
                final Geotrigger geotrigger = ((GeotriggerFactory) geotriggerFactory).create(match, id);
                PlotLog.logDebug(context, plotContext, TAG, "Geotrigger sent %s: %s - %s", geotrigger.getId(), geotrigger.getName(), geotrigger.getData());

                Objects.requireNonNull(clock);
                Date now = new Date();
                HashMap<String, String> props = new HashMap<String, String>(2);
                props.put("geotrigger_id", geotrigger.getId());
                props.put("match_id", geotrigger.getMatchId());
                eventTracker.addPayload(props, geotrigger.getMatchPayload());
                eventTracker.logEventWithContext("geotrigger_sent", now, props, plotContext);

                // The geotrigger_sent row mirrors notification_sent but stores the name instead of
                // a message and has no handler type. NaN coordinates, an empty region id and a
                // match range of -1 become NULL. trimTable runs after each insert.
                long sentTime = now.getTime();
                SentEventStore sentEventStore = (SentEventStore) sentStore;
                SQLiteDatabase database = sentEventStore.databaseHelper.getDatabase();
                try {
                    ContentValues values = new ContentValues();
                    values.put("campaign_id", geotrigger.getCampaignId());
                    if (!geotrigger.getRegionId().isEmpty()) {
                        values.put("region_id", geotrigger.getRegionId());
                    } else {
                        values.putNull("region_id");
                    }
                    values.put("match_id", geotrigger.getMatchId());
                    values.put("name", geotrigger.getName());
                    values.put("data", geotrigger.getData());
                    if (!Double.isNaN(geotrigger.getGeofenceLatitude())) {
                        values.put("geofence_latitude", geotrigger.getGeofenceLatitude());
                    } else {
                        values.putNull("geofence_latitude");
                    }
                    if (!Double.isNaN(geotrigger.getGeofenceLongitude())) {
                        values.put("geofence_longitude", geotrigger.getGeofenceLongitude());
                    } else {
                        values.putNull("geofence_longitude");
                    }
                    if (geotrigger.getMatchRange() != -1) {
                        values.put("match_range", geotrigger.getMatchRange());
                    } else {
                        values.putNull("match_range");
                    }
                    values.put("region_type", geotrigger.getRegionType());
                    values.put("trigger", geotrigger.getTrigger());
                    values.put("dwelling_minutes", geotrigger.getDwellingMinutes());
                    values.put("trigger_properties", SentEventStore.encodeMap(geotrigger.getTriggerProperties()));
                    values.put("date_sent", sentTime);
                    values.putNull("date_opened");
                    values.put("match_payload", SentEventStore.encodeMap(geotrigger.getMatchPayload()));
                    database.insert("geotrigger_sent", null, values);
                    sentEventStore.trimTable(database, "geotrigger_sent");
                } catch (Exception e) {
                    e.getMessage();
                }

                // Queued only when the app has a HandleGeotriggers receiver; otherwise
                // handleGeotrigger does its bookkeeping immediately.
                if(!optionalGeofenceClass.isEmpty()) {
                    geotriggers.add(geotrigger);
                } else {
                    handleGeotrigger(geotrigger, match.cooldownGroups, match.segmentationIds, plotContext);
                }
            } else {
                FilterableNotification notification = ((FilterableNotificationFactory) this.notificationFactory).create(match, id, icon, bgColor);

                // Landing-page and app-link notifications bypass the filter receiver and are shown
                // at once even when one exists, because their click handling depends on those
                // flags.
                if(!optionalFilterClass.isEmpty() && !(match.landingPageNotification || match.isAppLinkNotification)) {
                    notifications.add(notification);
                } else {
                    showNotification(notification, match.cooldownGroups, match.segmentationIds, match.landingPageNotification, match.isAppLinkNotification, completion, plotContext);
                }
            }
        }

        // optionalFilterClass.get() cannot be empty here, since notifications are queued only when
        // a filter class was found.
        if(!notifications.isEmpty()) {
            lockCoordinator.saveNotifications(plotContext);
            Class<?> clazz = (Class<?>) optionalFilterClass.get();

            notifications.size();

            Intent intent = new Intent(context, clazz);

            Set<Integer> oldInternalIds = new HashSet<Integer>();
            for (FilterableNotification notification : notifications) {
                oldInternalIds.add(notification.getInternalId());
            }

            ((NotificationRepository) notificationStore).setOffered(oldInternalIds, true);

            intent.putParcelableArrayListExtra("notifications", notifications);
            // The completion's priority travels as lockIndex and the saved PlotContext is attached
            // by handleIntent before the receiver starts.
            intent.putExtra("lockIndex", completion.getPriority());
            intent.setAction(PlotUtils.packageQualifiedAction(context, "plot.FilterNotifications"));

            lockCoordinator.handleIntent(intent, plotContext);

            PlotUtils.startReceiver(
                    TAG,
                    completion,
                    intent,
                    new SomeOption<Class<?>>(clazz),
                    context);
        } else if ((Boolean) ((SettingsStore) preferences).getBooleanSetting("PLOT_DEBUG_ENABLED").orElse(Boolean.FALSE)) {
            HashSet<RegionType> set = new HashSet<RegionType>();

            for(Notification2 pending : orderedNotifications) {
                set.add(pending.getNotificationType());
            }

            for(RegionType type : set) {
                ((MatchRunHandler) debugRecorder).finishMatchRun(type);
            }
        }

        // optionalGeofenceClass is non-empty here for the same reason, since geotriggers are only
        // queued when that class was found.
        if(!geotriggers.isEmpty()) {
            lockCoordinator.saveNotifications(plotContext);
            Class<?> clazz = (Class<?>) optionalGeofenceClass.get();

            geotriggers.size();

            Intent intent = new Intent(context, clazz);

            Set<Integer> oldInternalIds = new HashSet<Integer>();
            for (Geotrigger geotrigger : geotriggers) {
                oldInternalIds.add(geotrigger.getInternalId());
            }

            ((NotificationRepository) notificationStore).setOffered(oldInternalIds, true);

            intent.putParcelableArrayListExtra("geotriggers", geotriggers);
            intent.putExtra("lockIndex", completion.getPriority());

            lockCoordinator.handleIntent(intent, plotContext);

            intent.setAction(PlotUtils.packageQualifiedAction(context, "plot.HandleGeotriggers"));
            // The receiver class is looked up again by name rather than reusing clazz.
            PlotUtils.startReceiver(
                    TAG,
                    completion,
                    intent,
                    AppInfo.findReceiverClass("plot.HandleGeotriggers", plotContext, ((AppInfo) requestFactory).context),
                    context);

        }
    }

    /**
     * True as soon as one cooldown group's last match time plus its cooldownSeconds is still after
     * the clock's current UTC time. Groups with no stored timestamp are skipped, and an empty
     * group list gives false. Example: last match 1,000,000 ms with 60 seconds ends at 1,060,000,
     * so at 1,030,000 the match is in cooldown.
     */
    public final boolean isInCooldown(
            Notification2 notification) {
        for(Cooldown definition : notification.cooldownGroups) {
            Option<Long> lastNotification = ((CooldownStore) cooldownStore).getLastMatchTimestamp(definition.groupName);
            if(!lastNotification.isEmpty()) {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(lastNotification.get());
                cal.add(Calendar.SECOND, definition.cooldownSeconds);

                Calendar now = clock.utcCalendar();
                now.getTime();
                cal.getTime();

                if(cal.after(now)) {
                    Date cooldownEnd = cal.getTime();
                    MatchRunHandler recorder = (MatchRunHandler) debugRecorder;
                    // When the recorder tracks this notification, it records IN_COOLDOWN_PERIOD
                    // with the cooldown end formatted by that reason's date format.
                    if(recorder.shouldNotify(notification)) {
                        String message = String.format(NotificationReason.IN_COOLDOWN_PERIOD.message, NotificationReason.IN_COOLDOWN_PERIOD.dateFormat.format(cooldownEnd));
                        recorder.updateReason(notification.getId(), message);
                    }

                    // Returns at the first active group, so later groups are neither checked nor
                    // reported.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * These are the actions handle recognises.
     */
    @Override
    public Collection<String> getTags() {
        return Arrays.asList("com.calravik.internal.showNotifications", "com.calravik.internal.markGeotriggersHandled", "com.calravik.internal.clicked", "com.calravik.internal.openUriReceiver");
    }
}

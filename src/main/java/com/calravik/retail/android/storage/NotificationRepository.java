/*
 * Reads notification candidates from the SQLite tables notification, campaign, polygon and
 * segmentation_property and turns each result row into a Notification2. fetchNotifications builds
 * a parameterised location query through buildRegionQuery and hands it to queryNotifications,
 * while loadNotifications fetches given notification ids directly; both map rows through
 * readNotification and finish in assembleNotifications. During the row scan each method collects
 * ids, then loads cooldown groups, timespans, custom region fields and trigger properties with one
 * batched query per table and attaches them to the notifications in place. queryNotifications also
 * drops candidates outside today's opening hours, outside their campaign timespans or failing
 * segmentation rules, and loadNotifications applies only the opening-hours check. setOffered
 * writes the offered flag that the location query reads.
 */
package com.calravik.retail.android.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.context.NotificationLoadCallback;
import com.calravik.retail.android.core2.LogRotation;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.ConditionEvaluator;
import com.calravik.retail.android.model.Cooldown;
import com.calravik.retail.android.model.Location2;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.MatchResult;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.model.NotificationReason;
import com.calravik.retail.android.model.RegionType;
import com.calravik.retail.android.model.SegmentationProperty;
import com.calravik.retail.android.model.Timespan;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Repository for the notifications */
public final class NotificationRepository implements LogRotation {
  /**
   * Supplies the "now" bound to the campaign start and end placeholders and used for the timespan
   * check; the opening-hours and segmentation-history checks read system time instead.
   */
  public final Clock clock;
  /**
   * Source of the database for every query here, including the batched side-table lookups.
   */
  public final DatabaseHelper databaseHelper;
  /**
   * Cast to SettingsStore in queryNotifications to read the current segmentation values, so at
   * runtime it must be a SettingsStore or that cast fails.
   */
  public final LogSource keyValueStore;
  /**
   * Matches non-history segmentation properties against current values, and its settings field
   * supplies the database that holds the segmentation history.
   */
  public final ConditionEvaluator segmentationEvaluator;

  public NotificationRepository(
      Clock clock,
      DatabaseHelper databaseHelper,
      LogSource keyValueStore,
      ConditionEvaluator segmentationEvaluator) {
    this.clock = clock;
    this.databaseHelper = databaseHelper;
    this.keyValueStore = keyValueStore;
    this.segmentationEvaluator = segmentationEvaluator;
  }

  /**
   * Builds one Notification2 from the cursor's current row, taking every column index as a
   * parameter so one mapper serves both column layouts. loadNotifications and queryNotifications
   * pass different index lists that must match their SELECT column order exactly. The empty lists
   * and maps passed to the constructor are later filled by assembleNotifications, which adds
   * timespans, cooldowns, segmentation properties, custom fields and trigger properties to the
   * notification.
   */
  public final Notification2 readNotification(
      Cursor cursor,
      int handlerType,
      int experimentIdIndex,
      int experimentMessageIndex,
      int campaignIndex,
      int geofenceIdIndex,
      int geofenceLatIndex,
      int geofenceLonIndex,
      int beaconMajor,
      int beaconMinor,
      int messageIndex,
      int dataIndex,
      int regionLabel,
      int matchRange,
      int triggerOnExit,
      int dwellingMinutes,
      int internalIdIndex,
      int isPolygonIndex) {
    // The stored handler type is narrowed to a byte, and the four boolean arguments below test it
    // against 4, 2, 3 and 5 in that order, so any other value sets all four to false.
    byte type = (byte) cursor.getShort(handlerType);
    Option<String> experimentId = EmptyOption.empty();
    Option<Integer> experimentMessage = EmptyOption.empty();

    // The experiment message is read only when an experiment id is present. A row with an id but a
    // null message column yields getInt's value for NULL rather than an empty option.
    if (!cursor.isNull(experimentIdIndex)) {
      experimentId = new SomeOption<>(cursor.getString(experimentIdIndex));
      experimentMessage = new SomeOption<>(cursor.getInt(experimentMessageIndex));
    }

    String campaignId = cursor.getString(campaignIndex);
    // Only the latitude column decides whether a location is built, so a row with latitude but no
    // longitude gets getDouble's value for NULL as longitude. Nullable integer columns become
    // EmptyOption, and trigger_on_exit and is_polygon count as true for any non-zero value.
    return new Notification2(
        campaignId,
        cursor.isNull(geofenceIdIndex)
            ? EmptyOption.<String>empty()
            : new SomeOption<>(cursor.getString(geofenceIdIndex)),
        cursor.isNull(geofenceLatIndex)
            ? EmptyOption.<Location2>empty()
            : new SomeOption<Location2>(
                new Location2(
                    cursor.getDouble(geofenceLatIndex), cursor.getDouble(geofenceLonIndex))),
        cursor.isNull(beaconMajor)
            ? EmptyOption.<Integer>empty()
            : new SomeOption<>(cursor.getInt(beaconMajor)),
        cursor.isNull(beaconMinor)
            ? EmptyOption.<Integer>empty()
            : new SomeOption<>(cursor.getInt(beaconMinor)),
        cursor.getString(messageIndex),
        new LinkedList<Timespan>(),
        cursor.getString(dataIndex),
        cursor.getString(regionLabel),
        cursor.isNull(matchRange)
            ? EmptyOption.<Integer>empty()
            : new SomeOption<>(cursor.getInt(matchRange)),
        (cursor.getInt(triggerOnExit) != 0),
        cursor.getInt(dwellingMinutes),
        new LinkedList<Cooldown>(),
        4 == type,
        2 == type,
        3 == type,
        5 == type,
        Collections.singletonList(campaignId),
        new LinkedList<SegmentationProperty>(),
        cursor.getInt(internalIdIndex),
        experimentId,
        experimentMessage,
        new HashMap<String, String>(),
        new HashMap<String, String>(),
        0 != cursor.getInt(isPolygonIndex));
  }

  /**
   * Returns the name of the opening-hours column for the current weekday in the device's default
   * calendar. The name is spliced into queries as "<column> opening_hours", so each row carries
   * that day's packed opening hours, or NULL when that day has none.
   */
  public final String todayOpeningHoursColumn() {
    switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
      case Calendar.SUNDAY:
        return "opening_hours_sun";
      case Calendar.MONDAY:
        return "opening_hours_mon";
      case Calendar.TUESDAY:
        return "opening_hours_tue";
      case Calendar.WEDNESDAY:
        return "opening_hours_wed";
      case Calendar.THURSDAY:
        return "opening_hours_thu";
      case Calendar.FRIDAY:
        return "opening_hours_fri";
      case Calendar.SATURDAY:
        return "opening_hours_sat";
      // Calendar.DAY_OF_WEEK only yields SUNDAY through SATURDAY, so this branch is reached only
      // outside that range; a null here would be formatted into the SQL as the text "null".
      default:
        return null;
    }
  }

  /**
   * Produces the final SQL for fetchNotifications. With no region keys it returns a single SELECT
   * with two %s slots filled. Otherwise it fills the four %s slots of fetchNotificationQuery with
   * the day column, the beacon and external filter, the day column again and an OR list of region
   * matches. The beacon part always ends in " AND " because the template continues straight into
   * the offered and campaign-window conditions.
   */
  public final String buildRegionQuery(
      String fetchNotificationQuery, RegionType regionType, Collection<String> regionKeys) {
    final String dayOfWeek = todayOpeningHoursColumn();
    final StringBuilder beaconPart = new StringBuilder();
    // Beacon queries keep only rows with a beacon_uuid, and every other region type keeps only
    // rows without one.
    if (RegionType.BEACON.equals(regionType)) {
      beaconPart.append("( beacon_uuid IS NOT NULL");
    } else {
      beaconPart.append("( beacon_uuid IS NULL");
    }
    beaconPart.append(" AND ");
    // Only RegionType.EXTERNAL selects external regions, so a beacon query also requires NOT
    // is_external_region.
    if (RegionType.EXTERNAL.equals(regionType)) {
      beaconPart.append("(is_external_region)");
    } else {
      beaconPart.append("(NOT is_external_region)");
    }
    beaconPart.append(" AND ");
    // This branch carries its own copy of the first SELECT of the template, so any column change
    // must be made in both strings, or the cursor indexes used by queryNotifications stop lining
    // up.
    if (regionKeys.isEmpty()) {
      return String.format(
          "SELECT * FROM ( SELECT c.server_id campaign_id, geofence_id, "
              + "experiment_id, experiment_message_id, latitude, longitude, c.message, "
              + "c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, "
              + "CASE WHEN (((? BETWEEN (latitude - match_range_lat) AND "
              + "(latitude + match_range_lat)) AND (? between (longitude - match_range_long) AND "
              + "(longitude + match_range_long))) OR (latitude IS NULL AND longitude IS NULL)) "
              + "THEN 1 ELSE 0 END is_inside,((latitude - ?) * (latitude - ?) + "
              + "(longitude - ?) * (longitude - ?)) distance, %s opening_hours, n.id, "
              + "beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, "
              + "s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, "
              + "coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, "
              + "opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) "
              + "opening_hours_set, c.id, n.is_polygon "
              + "FROM (SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude "
              + "ELSE p.latitude END latitude, CASE WHEN p.longitude is null THEN n.longitude "
              + "ELSE p.longitude END longitude, CASE WHEN p.match_range is null THEN "
              + "n.match_range ELSE p.match_range END match_range, "
              + "n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, "
              + "match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, "
              + "opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, "
              + "offered,beacon_uuid, campaignid, is_polygon, is_external_region "
              + "FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n JOIN "
              + "campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON "
              + "c.id = s.campaignid WHERE %s "
              + "(((offered = 0) OR (offered is NULL) OR (offered = ?)) AND "
              + "(((? >= c.campaign_start_timestamp) OR (c.campaign_start_timestamp IS NULL)) AND "
              + "((? <= c.campaign_end_timestamp) OR (c.campaign_end_timestamp IS NULL))))) "
              + "ORDER BY is_inside desc, distance LIMIT ?) ",
          dayOfWeek, beaconPart.toString());
    } else {
      final StringBuilder regionIdPart = new StringBuilder();

      // Always true in this branch, because the empty case returned above.
      if (!regionKeys.isEmpty()) {
        int i = 1;

        for (String regionKey : regionKeys) {
          // Each key must have the form "campaign;region". Only the first two parts are used, and
          // a key without ';' makes split[1] throw ArrayIndexOutOfBoundsException. For example,
          // "abc;r1" becomes "( c.server_id='abc' AND geofence_id='r1' )".
          String[] split = regionKey.split(";");
          String campaign = split[0];
          String regionId = split[1];

          // Quotes are doubled so the ids stay SQL string literals
          regionIdPart.append("( c.server_id='");
          regionIdPart.append(campaign.replace("'", "''"));
          regionIdPart.append("' AND geofence_id='");
          regionIdPart.append(regionId.replace("'", "''"));
          regionIdPart.append("' )");

          // The counter adds " OR " after every key but the last. With three keys, i is 1 and then
          // 2 when the separator is added, and at the third key i equals the size, so the list
          // ends without a trailing OR.
          if (i < regionKeys.size()) {
            regionIdPart.append(" OR ");
            i++;
          }
        }
      }

      // The slots are filled in template order: day column, beacon and external filter for the
      // nearest-rows part, day column again, then the region OR list, which forms the whole WHERE
      // clause of the UNION ALL part.
      return String.format(
          fetchNotificationQuery,
          dayOfWeek, beaconPart.toString(), dayOfWeek, regionIdPart.toString());
    }
  }

  /** @return the notifications related to the requested ids. */
  public Collection<Notification2> loadNotifications(Collection<Integer> identifiers) {
    final List<IntermediateNotification> intermediateNotifications =
        new ArrayList<>(identifiers.size());
    // Joins the ids into a comma list for the IN clause; for ids 3, 7 and 9 the loop appends
    // "3,7,9", because the comma is skipped when i reaches size - 1.
    StringBuilder inStatement = new StringBuilder(identifiers.size());
    int i = 0;
    for (int id : identifiers) {
      inStatement.append(id);
      if (i < identifiers.size() - 1) {
        inStatement.append(",");
      }
      i++;
    }

    // This gets the campaign information for a specific notification id
    String selectCampaignQuery =
        String.format(
            "SELECT n.id internal_id, c.server_id campaign_id, n.geofence_id region_id, "
                + "experiment_id, experiment_message_id, latitude, longitude, match_range, "
                + "beacon_uuid, beacon_major_id, beacon_minor_id, c.message, %s opening_hours, "
                + "c.handler_type, c.data, "
                + "c.trigger_on_exit, c.dwelling_minutes, ignore_app_cooldown, region_label, "
                + "s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, "
                + "coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, "
                + "opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) "
                + "opening_hours_set, c.id, n.is_polygon FROM notification n "
                + "JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON "
                + "c.id=s.campaignid WHERE n.id IN (%s)",
            todayOpeningHoursColumn(), inStatement.toString());

    Set<String> cooldownKeys = new HashSet<>();
    Set<Integer> customRegionKeys = new HashSet<>(identifiers.size());
    // This fixed id is always requested so the campaign-independent cooldown row is loaded;
    // assembleNotifications attaches it unless the row says to ignore the app cooldown.
    cooldownKeys.add("00000000000000000000000000000000");
    Set<String> timespanKeys = new HashSet<>();
    Map<String, Map<String, SegmentationProperty>> segmentationKeys = new HashMap<>();
    SQLiteDatabase db = databaseHelper.getDatabase();

    // No bind arguments are needed, because the ids are integers formatted straight into the IN
    // clause.
    Cursor cursor = db.rawQuery(selectCampaignQuery, null);
    try {
      while (cursor.moveToNext()) {
        // The LEFT JOIN on segmentation_property yields one row per property, so a notification
        // can repeat. Properties are collected before the duplicate check below, so every property
        // row of a campaign is captured even though only the first row of each notification builds
        // a Notification2.
        if (!cursor.isNull(19)) {
          String campaignId = cursor.getString(1);
          if (!segmentationKeys.containsKey(campaignId)) {
            segmentationKeys.put(campaignId, new HashMap<String, SegmentationProperty>());
          }
          String propertyKey = cursor.getString(19);
          segmentationKeys
              .get(campaignId)
              .put(
                  propertyKey,
                  SegmentationProperty.create(
                      propertyKey,
                      cursor.getString(20),
                      cursor.getInt(22),
                      cursor.getInt(21),
                      cursor.isNull(23)
                          ? EmptyOption.<Integer>empty()
                          : new SomeOption<>(cursor.getInt(23)),
                      cursor.isNull(24)
                          ? EmptyOption.<Integer>empty()
                          : new SomeOption<>(cursor.getInt(24))));
        }
        // Skips repeated rows for a notification id already accepted. Ids rejected by the
        // opening-hours check are never added, so their repeats run that check again.
        if (customRegionKeys.contains(cursor.getInt(0))) {
          continue;
        }
        // Column 25 is the coalesce of all seven day columns: non-null means opening hours are set
        // for some day, and column 12 holds today's packed hours.
        final Integer openingHours = cursor.isNull(12) ? null : cursor.getInt(12);
        final boolean ignoreAppCooldown = cursor.getInt(17) != 0;
        final boolean hasTimespans = !cursor.isNull(25);
        if (!isWithinOpeningHours(openingHours, hasTimespans)) {
          continue;
        }
        // The indexes follow the SELECT above, for example 13 for handler_type, 1 for campaign_id,
        // 0 for n.id and 27 for n.is_polygon.
        final Notification2 notification =
            readNotification(cursor, 13, 3, 4, 1, 2, 5, 6, 9, 10, 11, 14, 18, 7, 15, 16, 0, 27);
        // Column 26 is c.id, the campaign's row id. It is stored as internalId on the intermediate
        // entry and is the key for timespan lookup, unlike notification.internalId, which comes
        // from n.id.
        final long internalId = cursor.getLong(26);
        customRegionKeys.add(notification.internalId);
        cooldownKeys.add(notification.campaignId);
        cooldownKeys.add(notification.regionCooldownId());

        // Timespan rows are requested only for campaigns with no opening hours set on any day, so
        // campaigns with opening hours never receive timespans.
        if (!hasTimespans) {
          timespanKeys.add(Long.toString(internalId));
        }

        intermediateNotifications.add(
            new IntermediateNotification(notification, ignoreAppCooldown, internalId));
      }
    } finally {
      cursor.close();
    }

    // Each side table is read once for all collected ids after the main cursor is closed; this
    // path does not apply the timespan or segmentation filters that queryNotifications uses.
    Map<String, Cooldown> cooldowns = loadCooldownGroups(db, cooldownKeys);

    Map<String, List<Timespan>> timespans = loadTimespans(db, timespanKeys);

    Map<Integer, Map<String, String>> customRegionFields =
        loadCustomRegionFields(db, customRegionKeys);

    return assembleNotifications(
        intermediateNotifications,
        cooldowns,
        timespans,
        customRegionFields,
        segmentationKeys,
        loadTriggerProperties(db, customRegionKeys));
  }

  /**
   * Fetches the notifications near the given location and reports the match results to the
   * callback.
   */
  public final List<Notification2> fetchNotifications(
      LocationWithAccuracy location,
      int maxNrOfNotifications,
      boolean offered,
      RegionType regionType,
      Collection<String> regionKeys,
      NotificationLoadCallback callback) {
    List<MatchResult> matchResults = new ArrayList<>();

    // When the callback is deferred, queryNotifications records a MatchResult for every candidate
    // it drops, and the list is handed to the callback together with the kept notifications.
    boolean saveMatchResults = callback.isDeferred();

    // The same millisecond value fills both the start and end placeholders, so a campaign passes
    // when start <= now <= end, with a missing bound treated as open.
    String dateNow = String.valueOf(clock.localTimeMillis());

    // The first SELECT, wrapped in SELECT * so that its ORDER BY and LIMIT apply before the union,
    // ranks rows by is_inside and then by squared degree distance. is_inside is 1 when the point
    // lies inside the box latitude ± match_range_lat and longitude ± match_range_long, or when the
    // row has no coordinates. The UNION ALL part selects rows by region key only. In both parts a
    // polygon row's coordinates and range replace the notification's own values.
    String fetchNotificationQuery =
        "SELECT * FROM ( SELECT c.server_id campaign_id, geofence_id, "
            + "experiment_id, experiment_message_id, latitude, longitude, c.message, "
            + "c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, "
            + "CASE WHEN (((? BETWEEN (latitude - match_range_lat) AND "
            + "(latitude + match_range_lat)) AND (? between (longitude - match_range_long) AND "
            + "(longitude + match_range_long))) OR (latitude IS NULL AND longitude IS NULL)) "
            + "THEN 1 ELSE 0 END is_inside,((latitude - ?) * (latitude - ?) + "
            + "(longitude - ?) * (longitude - ?)) distance, %s opening_hours, n.id, "
            + "beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, "
            + "s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, "
            + "coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, "
            + "opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) "
            + "opening_hours_set, c.id, n.is_polygon "
            + "FROM (SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude "
            + "ELSE p.latitude END latitude, CASE WHEN p.longitude is null THEN n.longitude "
            + "ELSE p.longitude END longitude, CASE WHEN p.match_range is null THEN "
            + "n.match_range ELSE p.match_range END match_range, "
            + "n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, "
            + "match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, "
            + "opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, "
            + "offered,beacon_uuid, campaignid, is_polygon, is_external_region "
            + "FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n JOIN "
            + "campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON "
            + "c.id = s.campaignid WHERE %s "
            + "(((offered = 0) OR (offered is NULL) OR (offered = ?)) AND "
            + "(((? >= c.campaign_start_timestamp) OR (c.campaign_start_timestamp IS NULL)) AND "
            + "((? <= c.campaign_end_timestamp) OR (c.campaign_end_timestamp IS NULL))))) "
            + "ORDER BY is_inside desc, distance LIMIT ?) "
            + "UNION ALL SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, "
            + "latitude, longitude, c.message, c.trigger_on_exit, "
            + "c.dwelling_minutes, c.handler_type, "
            + "c.data, "
            + "match_range, "
            + "CASE WHEN ((? BETWEEN (latitude - match_range_lat) AND (latitude + "
            + "match_range_lat)) AND (? between (longitude - match_range_long) AND "
            + "(longitude + match_range_long))) THEN 1 ELSE 0 END is_inside, ((latitude - ?) * "
            + "(latitude - ?) + (longitude - ?) * (longitude - ?)) distance, %s "
            + "opening_hours, n.id, "
            + "beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, "
            + "s.key, s.value, "
            + "s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, "
            + "opening_hours_tue, opening_hours_wed, opening_hours_thu, "
            + "opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, "
            + "c.id, n.is_polygon "
            + "FROM (SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude "
            + "ELSE p.latitude END latitude, CASE WHEN p.longitude is null THEN n.longitude "
            + "ELSE p.longitude END longitude, CASE WHEN p.match_range is null THEN "
            + "n.match_range ELSE p.match_range END match_range, "
            + "n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, "
            + "match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, "
            + "opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, "
            + "offered,beacon_uuid, campaignid, is_polygon, is_external_region "
            + "FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n JOIN campaign c "
            + "ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid "
            + "WHERE %s";
    String regionQuery = buildRegionQuery(fetchNotificationQuery, regionType, regionKeys);

    // The ten values bind the placeholders of the first SELECT in order: latitude and longitude
    // for the box test, latitude twice and longitude twice for the distance, then offered as 1 or
    // 0, now twice, and the row limit. The limit is the requested maximum plus 100, which leaves
    // extra rows for the later filters to drop.
    List<Notification2> notifications =
        queryNotifications(
            regionQuery,
            new String[] {
              String.valueOf(location.latitude),
              String.valueOf(location.longitude),
              String.valueOf(location.latitude),
              String.valueOf(location.latitude),
              String.valueOf(location.longitude),
              String.valueOf(location.longitude),
              String.valueOf(offered ? 1 : 0),
              dateNow,
              dateNow,
              String.valueOf(maxNrOfNotifications + 100)
            },
            maxNrOfNotifications + 100,
            saveMatchResults,
            matchResults);

    // The callback always runs, even with an empty result, before the list is returned.
    callback.onNotificationsLoaded(matchResults, notifications, location);
    return notifications;
  }

  /**
   * Runs the query and filters its rows in a fixed order: opening hours during the scan, then
   * timespans, then segmentation. Side tables are loaded for every row that passed opening hours,
   * including rows a later filter drops. Column indexes assume the layout of
   * fetchNotificationQuery: 14 is today's opening hours, 18 ignore_app_cooldown, 20 to 25 the
   * segmentation columns, 26 opening_hours_set, 27 c.id and 28 n.is_polygon.
   */
  public final List<Notification2> queryNotifications(
      String query,
      String[] arguments,
      int maxNrOfNotifications,
      boolean saveMatchResults,
      List<MatchResult> matchResults) {
    final List<IntermediateNotification> intermediateNotifications =
        new ArrayList<>(maxNrOfNotifications);
    SQLiteDatabase db = databaseHelper.getDatabase();
    // map of campaign id, Map<propertyKey, SegmentationProperty>
    Map<String, Map<String, SegmentationProperty>> segmentationKeys = new HashMap<>();
    Set<String> cooldownGroups = new HashSet<>();
    Set<String> timespanKeys = new HashSet<>();
    Set<Integer> customFieldKeys = new HashSet<>();
    // The fixed campaign-independent cooldown id is always requested, as in loadNotifications.
    cooldownGroups.add("00000000000000000000000000000000");

    Cursor cursor = db.rawQuery(query, arguments);
    try {
      while (cursor.moveToNext()) {
        // These are read before readNotification so each row needs only one pass over the cursor.
        final boolean ignoreAppCooldown = cursor.getInt(18) != 0;
        final Integer openingHours = cursor.isNull(14) ? null : cursor.getInt(14);
        final boolean hasTimespans = !cursor.isNull(26);

        final Notification2 notification =
            readNotification(cursor, 9, 2, 3, 0, 1, 4, 5, 16, 17, 6, 10, 19, 11, 7, 8, 15, 28);

        // Rows are not deduplicated here; repeated rows for one notification each add an entry,
        // and assembleNotifications removes repeats later. Segmentation properties are collected
        // only from rows inside opening hours.
        if (isWithinOpeningHours(openingHours, hasTimespans)) {
          final long internalId = cursor.getLong(27);
          cooldownGroups.add(notification.campaignId);
          cooldownGroups.add(notification.regionCooldownId());

          if (!hasTimespans) {
            timespanKeys.add(Long.toString(internalId));
          }
          customFieldKeys.add(notification.internalId);
          readSegmentationRules(notification, segmentationKeys, cursor);

          intermediateNotifications.add(
              new IntermediateNotification(notification, ignoreAppCooldown, internalId));
        } else if (saveMatchResults) {
          // A row closed for today is still reported when results are saved, using the same reason
          // as a timespan miss below.
          matchResults.add(new MatchResult(notification, NotificationReason.OUTSIDE_OPENING_HOURS));
        }
      }
    } finally {
      cursor.close();
    }

    // One query per side table covers all accepted rows. Timespans are keyed by the campaign row
    // id as a string, matching Long.toString(internalId) below.
    Map<String, Cooldown> cooldowns = loadCooldownGroups(db, cooldownGroups);
    Map<String, List<Timespan>> campaignTimespans = loadTimespans(db, timespanKeys);
    Map<Integer, Map<String, String>> customRegionFields =
        loadCustomRegionFields(db, customFieldKeys);
    Map<Integer, Map<String, String>> triggerProperties =
        loadTriggerProperties(db, customFieldKeys);
    final List<IntermediateNotification> timespanFiltered =
        new LinkedList<>();
    // One "now" is used for every timespan comparison so all candidates are judged at the same
    // instant.
    final long now = clock.localTimeMillis();

    for (IntermediateNotification n : intermediateNotifications) {
      // A null list means no timespan rows were loaded, either because the campaign has opening
      // hours or because it has no timespans, and such a notification passes unchanged.
      List<Timespan> timespans = campaignTimespans.get(Long.toString(n.internalId));

      if (timespans != null) {
        boolean isWithinTimespan = timespans.isEmpty();
        for (Timespan ts : timespans) {
          // A missing start counts as 0 and a missing end as Long.MAX_VALUE, and both bounds are
          // inclusive. With start 1000, end 2000 and now 2000, the notification passes; at 2001 it
          // would need another span that covers it.
          long start = ts.startDate.isPresent() ? ts.startDate.get().getTime() : 0L;
          long end = ts.endDate.isPresent() ? ts.endDate.get().getTime() : Long.MAX_VALUE;
          if (start <= now && now <= end) {
            isWithinTimespan = true;
            break;
          }
        }

        // The notification is kept if any one of its spans covers now; otherwise it is dropped
        // with OUTSIDE_OPENING_HOURS as the reason.
        if (!isWithinTimespan) {
          if (saveMatchResults) {
            matchResults.add(new MatchResult(n.notification, NotificationReason.OUTSIDE_OPENING_HOURS));
          }
          continue;
        }
      }

      timespanFiltered.add(n);
    }

    // Filter notifications by segmentation properties:

    // Current segmentation values
    Map<String, String> segmentationValues = ((SettingsStore) keyValueStore).getProperties();

    // A campaign fails as soon as any of its non-history properties misses or mismatches. History
    // properties (type 1) are only collected here and judged by the count query below.
    Set<String> campaignsWithFailedSegmentation = new HashSet<>();
    // campaign id -> properties that are checked against the segmentation history
    Map<String, List<SegmentationProperty>> historyProperties = new HashMap<>();
    for (Map.Entry<String, Map<String, SegmentationProperty>> entry : segmentationKeys.entrySet()) {
      String campaignId = entry.getKey();
      boolean failed = false;
      for (SegmentationProperty property : entry.getValue().values()) {
        if (property.segmentationPropertyType == 1) {
          List<SegmentationProperty> properties;
          if (historyProperties.containsKey(campaignId)) {
            properties = historyProperties.get(campaignId);
          } else {
            properties = new LinkedList<>();
            historyProperties.put(campaignId, properties);
          }
          properties.add(property);
        } else {
          // A property whose qualified key has no current value fails outright, without calling
          // the evaluator.
          String propertyKey = property.qualifiedKey();
          if (!segmentationValues.containsKey(propertyKey)
              || !segmentationEvaluator.matchesString(
                  property, segmentationValues.get(property.qualifiedKey()))) {
            failed = true;
            break;
          }
        }
      }
      if (failed) {
        campaignsWithFailedSegmentation.add(entry.getKey());
      }
    }

    // All history properties go into one UNION ALL query, so a single round trip returns a count
    // per segmentation id.
    if (!historyProperties.isEmpty()) {
      Map<String, String> campaignBySegmentationId = new HashMap<>();
      List<SegmentationProperty> allHistoryProperties = new LinkedList<>();
      for (Map.Entry<String, List<SegmentationProperty>> entry : historyProperties.entrySet()) {
        for (SegmentationProperty property : entry.getValue()) {
          campaignBySegmentationId.put(property.key, entry.getKey());
          allHistoryProperties.add(property);
        }
      }
      SegmentationHistoryStore history = segmentationEvaluator.settings;
      // The window is measured from system time, not from clock, so it can differ from the now
      // used for timespans.
      long time = new Date().getTime();
      List<String> historyArguments = new ArrayList<>(allHistoryProperties.size() * 2);
      StringBuilder historyQuery = new StringBuilder();
      int i = 1;
      for (SegmentationProperty property : allHistoryProperties) {
        // A missing interval becomes 0, which puts the cutoff at the current time and counts only
        // entries stamped later. With an interval of 3600, the cutoff is now - 3,600,000 ms, and
        // the long multiplier keeps the product from overflowing int.
        int interval = property.intervalSeconds.orElse(0).intValue();
        historyQuery.append("SELECT segmentation_id, count(*) FROM ");
        historyQuery.append("notification_segmentation_history");
        historyQuery.append(" WHERE segmentation_id=? AND timestamp > ? GROUP BY segmentation_id");
        historyArguments.add(property.key);
        historyArguments.add(Long.toString(time - interval * 1000L));
        // Same separator rule as the region list: " UNION ALL " goes between SELECTs, never after
        // the last one.
        if (i < allHistoryProperties.size()) {
          historyQuery.append(" UNION ALL ");
          i++;
        }
      }
      // GROUP BY returns no row for an id with zero matches, which is why a missing key is read as
      // a count of 0 below.
      Map<String, Integer> occurrenceCounts = new HashMap<>(allHistoryProperties.size());
      Cursor historyCursor =
          history.databaseHelper.getDatabase().rawQuery(
              historyQuery.toString(),
              historyArguments.toArray(new String[historyArguments.size()]));
      try {
        while (historyCursor.moveToNext()) {
          occurrenceCounts.put(historyCursor.getString(0), historyCursor.getInt(1));
        }
      } finally {
        historyCursor.close();
      }
      Set<String> campaignsWithFailedHistory = new HashSet<>();
      for (Map.Entry<String, List<SegmentationProperty>> entry : historyProperties.entrySet()) {
        for (SegmentationProperty property : entry.getValue()) {
          int count =
              occurrenceCounts.containsKey(property.key)
                  ? occurrenceCounts.get(property.key)
                  : 0;
          // A history property must carry an occurrences value, because it is read without a
          // presence check.
          int occurrences = property.occurrences.get().intValue();
          boolean satisfied;
          // Operator ordinals 0, 1, 4, 5, 6 and 7 compare the count with the occurrences as ==,
          // !=, >, >=, < and <=; any other ordinal fails the property. For example, with
          // occurrences 3, count 2 and ordinal 6, 2 < 3 is satisfied.
          switch (property.operator.ordinal()) {
            case 0:
              satisfied = count == occurrences;
              break;
            case 1:
              satisfied = count != occurrences;
              break;
            case 4:
              satisfied = count > occurrences;
              break;
            case 5:
              satisfied = count >= occurrences;
              break;
            case 6:
              satisfied = count < occurrences;
              break;
            case 7:
              satisfied = count <= occurrences;
              break;
            default:
              satisfied = false;
              break;
          }
          // A campaign fails on its first unsatisfied property, and the rest of its properties are
          // skipped.
          if (!satisfied) {
            campaignsWithFailedHistory.add(entry.getKey());
            break;
          }
        }
      }
      // History failures join the value failures so a single pass below removes both.
      campaignsWithFailedSegmentation.addAll(campaignsWithFailedHistory);
    }

    final List<IntermediateNotification> segmentationFiltered =
        new LinkedList<>();
    // Filtering is per campaign: every notification of a failed campaign is dropped, and the drop
    // is recorded with the SEGMENTATION_FILTERED reason when results are saved.
    for (IntermediateNotification n : timespanFiltered) {
      if (!campaignsWithFailedSegmentation.contains(n.notification.campaignId)) {
        segmentationFiltered.add(n);
      } else {
        if (saveMatchResults) {
          matchResults.add(new MatchResult(n.notification, NotificationReason.SEGMENTATION_FILTERED));
        }
      }
    }

    // The side data for dropped notifications was already loaded but is simply never looked up.
    return assembleNotifications(
        segmentationFiltered,
        cooldowns,
        campaignTimespans,
        customRegionFields,
        segmentationKeys,
        triggerProperties);
  }

  /**
   * Completes the notifications with their cooldowns, timespans, segmentation properties, custom
   * region fields and trigger properties.
   */
  public final List<Notification2> assembleNotifications(
      Collection<IntermediateNotification> intermediateNotifications,
      Map<String, Cooldown> cooldowns,
      Map<String, List<Timespan>> campaignTimespans,
      Map<Integer, Map<String, String>> customRegionFields,
      Map<String, Map<String, SegmentationProperty>> campaignProperties,
      Map<Integer, Map<String, String>> triggerProperties) {
    // Filter out duplicates:
    final HashSet<Integer> ids =
        new HashSet<>(intermediateNotifications.size());
    final ArrayList<Notification2> notifications =
        new ArrayList<>(intermediateNotifications.size());
    // Keeps the first entry for each notification id unless it is a polygon. Polygon notifications
    // repeat once per polygon row and every such row is kept. Because polygon ids are also
    // recorded, a later non-polygon entry with the same id is skipped.
    for (IntermediateNotification n : intermediateNotifications) {
      if (ids.contains(n.notification.internalId) && !n.notification.isPolygon) {
        continue;
      }
      Notification2 notification = n.notification;
      // Cooldowns are added to the notification's own list in a fixed order: app-wide (unless
      // ignored), then campaign, then region. Ids with no cooldown_group row add nothing.
      List<Cooldown> notificationCooldowns = notification.cooldownGroups;
      // Add campaign independent cooldown:
      if (!n.ignoreAppCooldown) {
        addCooldownGroup("00000000000000000000000000000000", notificationCooldowns, cooldowns);
      }
      // Add campaign cooldown:
      addCooldownGroup(notification.campaignId, notificationCooldowns, cooldowns);
      // Add region cooldown:
      addCooldownGroup(notification.regionCooldownId(), notificationCooldowns, cooldowns);
      // Lookup uses the campaign row id carried on the intermediate entry, not
      // notification.internalId.
      List<Timespan> timespans = campaignTimespans.get(Long.toString(n.internalId));
      if (timespans != null) {
        notification.timespans.addAll(timespans);
      }

      // All properties collected for the campaign are attached, whichever row supplied them.
      if (campaignProperties.containsKey(notification.campaignId)) {
        notification.segmentationProperties.addAll(
            campaignProperties.get(notification.campaignId).values());
      }

      // Custom fields and trigger properties are keyed by the notification row id, so every row of
      // a polygon notification receives the same maps.
      Map<String, String> customFields = customRegionFields.get(notification.internalId);
      if (customFields != null) {
        notification.customFields.putAll(customFields);
      }
      Map<String, String> triggerFields = triggerProperties.get(notification.internalId);
      if (triggerFields != null) {
        notification.triggerProperties.putAll(triggerFields);
      }

      notifications.add(n.notification);
      ids.add(n.notification.internalId);
    }
    return notifications;
  }

  /** Loads cooldown groups for the supplied ids. */
  public final Map<String, Cooldown> loadCooldownGroups(SQLiteDatabase db, Set<String> cooldownIds) {
    // Only ids that have a cooldown_group row appear in the result, and addCooldownGroup skips the
    // rest.
    Map<String, Cooldown> cooldownGroups = new HashMap<>(cooldownIds.size());
    // The PARAMETERS token is expanded by PlotUtils.fillPlaceholders for the number of ids, and
    // the ids are passed as bind arguments. The set is never empty here because both callers add
    // the fixed app-wide id.
    Cursor cursor =
        db.rawQuery(
            PlotUtils.fillPlaceholders("SELECT id, value FROM cooldown_group WHERE id IN (PARAMETERS);",
                cooldownIds.size()),
            cooldownIds.toArray(new String[0]));

    try {
      while (cursor.moveToNext()) {
        String id = cursor.getString(0);
        int value = cursor.getInt(1);
        cooldownGroups.put(id, new Cooldown(id, value));
      }
    } finally {
      cursor.close();
    }
    return cooldownGroups;
  }

  // Collects the segmentation property of the current row per campaign
  public final void readSegmentationRules(
      Notification2 notification,
      Map<String, Map<String, SegmentationProperty>> segmentationKeys,
      Cursor cursor) {
    // Rows without a segmentation key come from the LEFT JOIN finding no property and add nothing.
    // The per-campaign map is created on the first property of a campaign.
    if (!cursor.isNull(20)) {
      Map<String, SegmentationProperty> propertyMap;
      if (segmentationKeys.containsKey(notification.campaignId)) {
        propertyMap = segmentationKeys.get(notification.campaignId);
      } else {
        propertyMap =
            new HashMap<>();
        segmentationKeys.put(notification.campaignId, propertyMap);
      }
      String propertyKey = cursor.getString(20);
      // The row is skipped when the map already holds an entry under the raw key, while new
      // entries are stored under qualifiedKey(), the form queryNotifications uses to look up
      // current values.
      if (!propertyMap.containsKey(propertyKey)) {
        SegmentationProperty property =
            SegmentationProperty.create(
                propertyKey,
                cursor.getString(21),
                cursor.getInt(23),
                cursor.getInt(22),
                cursor.isNull(24)
                    ? EmptyOption.<Integer>empty()
                    : new SomeOption<>(cursor.getInt(24)),
                cursor.isNull(25)
                    ? EmptyOption.<Integer>empty()
                    : new SomeOption<>(cursor.getInt(25)));
        propertyMap.put(property.qualifiedKey(), property);
      }
    }
  }

  /**
   * Appends the cooldown for the given id when one was loaded, and adds nothing for an unknown id.
   */
  public final void addCooldownGroup(
      String cooldownGroup, List<Cooldown> result, Map<String, Cooldown> cooldownGroups) {
    Cooldown cooldown = cooldownGroups.get(cooldownGroup);
    if (cooldown != null) {
      result.add(cooldown);
    }
  }

  /** Sets the 'offered' flag for the given notifications. */
  public void setOffered(Collection<Integer> identifiers, boolean offered) {
    // Returning early avoids formatting an empty IN () clause.
    if (identifiers.isEmpty()) {
      return;
    }

    // Builds the same comma list as loadNotifications, for example "3,7,9" for three ids.
    StringBuilder inStatement = new StringBuilder(identifiers.size());
    int i = 0;
    for (int id : identifiers) {
      inStatement.append(id);
      if (i < identifiers.size() - 1) {
        inStatement.append(",");
      }
      i++;
    }

    // The flag is bound as 1 or 0, which the location query compares against its own offered
    // argument. The returned cursor is closed right away, because the statement yields no rows.
    databaseHelper
        .getDatabase()
        .rawQuery(
            String.format("UPDATE notification  SET offered=? WHERE id IN (%s)", inStatement.toString()),
            new String[] {String.valueOf(offered ? 1 : 0)}).close();
  }

  /**
   * The flag says whether opening hours are set for any day, and time is today's packed value.
   * Without any opening hours the notification is always open, and with hours set but none for
   * today it is closed.
   */
  public final boolean isWithinOpeningHours(Integer time, boolean hasTimespans) {
    if (!hasTimespans) {
      // no constraint
      return true;
    }
    if (time == null) {
      // opening hours are set, but not for today
      return false;
    }

    Date now = new Date(System.currentTimeMillis());

    Calendar calendar = Calendar.getInstance();

    calendar.setTime(now);

    // The int packs four bytes, lowest first: from-hour, from-minute, to-hour and to-minute. For
    // 9:30 to 17:45 the value is 9 + 30·256 + 17·65536 + 45·16777216 = 756096521. The top byte
    // uses an arithmetic shift, so values stay correct only while the to-minute is below 128.
    int fromHour = (time & 0xff) >> 0;
    int fromMinute = (time & 0xff00) >> 8;
    int toHour = (time & 0xff0000) >> 16;
    int toMinute = (time & ~0xffffff) >> 24;
    int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
    int currentMinute = calendar.get(Calendar.MINUTE);

    // Open means not before the start and not after the end, with both ends inclusive to the
    // minute. With 9:30 to 17:45, both 9:30 and 17:45 are open and 17:46 is closed. A range whose
    // end is earlier than its start matches no time of day.
    return !(currentHour <= fromHour && (currentHour != fromHour || currentMinute < fromMinute))
        && !(currentHour >= toHour && (currentHour != toHour || currentMinute > toMinute));
  }

  /**
   * Groups timespan rows by their campaignId column, which callers fill with campaign row ids as
   * strings. An empty key set returns an empty immutable map without a query, and every list in
   * the result holds at least one span.
   */
  public final Map<String, List<Timespan>> loadTimespans(SQLiteDatabase db, Set<String> campaignKeys) {
    if (campaignKeys.isEmpty()) {
      return Collections.emptyMap();
    }
    Map<String, List<Timespan>> result = new HashMap<>();
    Cursor cursor =
        db.rawQuery(PlotUtils.fillPlaceholders("SELECT campaignId, startTimestamp, endTimestamp FROM timespan "
                + "WHERE campaignId IN (PARAMETERS);", campaignKeys.size()),
            campaignKeys.toArray(new String[0]));

    try {
      while (cursor.moveToNext()) {
        String campaignId = cursor.getString(0);
        Option<Date> startDate =
            cursor.isNull(1) ? EmptyOption.<Date>empty() : new SomeOption<>(new Date(cursor.getLong(1)));
        Option<Date> endDate =
            cursor.isNull(2) ? EmptyOption.<Date>empty() : new SomeOption<>(new Date(cursor.getLong(2)));
        Timespan timespan = new Timespan(startDate, endDate);
        // The list is created on the first row for a campaign, so rows keep their cursor order
        // within each list.
        List<Timespan> timespans = result.get(campaignId);
        if (timespans == null) {
          timespans = new ArrayList<>(2);
          result.put(campaignId, timespans);
        }
        timespans.add(timespan);
      }
    } finally {
      cursor.close();
    }
    String message = "found timespans: " + result;
    return result;
  }

  /**
   * Builds bind arguments from toString() in the collection's iteration order; for integer ids
   * this gives their decimal text.
   */
  public final String[] toStringArray(Collection<?> collection) {
    String[] strings = new String[collection.size()];
    int i = 0;
    for (Object object : collection) {
      strings[i] = object.toString();
      i++;
    }
    return strings;
  }

  /**
   * Returns a map per notification id of its custom region key/value rows. An empty id set skips
   * the query, and for a repeated key the last row read wins. The key column is quoted so SQLite
   * reads it as a column name.
   */
  public final Map<Integer, Map<String, String>> loadCustomRegionFields(
      SQLiteDatabase db, Set<Integer> customFieldKeys) {
    if (customFieldKeys.isEmpty()) {
      return Collections.emptyMap();
    }
    Map<Integer, Map<String, String>> result = new HashMap<>();
    Cursor cursor =
        db.rawQuery(
            PlotUtils.fillPlaceholders("SELECT notificationid, \"key\", value FROM custom_region_fields "
                    + "WHERE notificationid IN (PARAMETERS);", customFieldKeys.size()),
                toStringArray(customFieldKeys));
    try {
      while (cursor.moveToNext()) {
        int notificationId = cursor.getInt(0);
        // Ids with no rows get no entry, which assembleNotifications reads as a null map and
        // skips.
        Map<String, String> keyValues = result.get(notificationId);
        if (keyValues == null) {
          keyValues = new HashMap<>();
          result.put(notificationId, keyValues);
        }
        String key = cursor.getString(1);
        String value = cursor.getString(2);
        keyValues.put(key, value);
      }
    } finally {
      cursor.close();
    }
    return result;
  }

  /**
   * Same pattern as loadCustomRegionFields, reading trigger_properties instead: ids with no rows
   * are absent, and a repeated key keeps the last value.
   */
  public final Map<Integer, Map<String, String>> loadTriggerProperties(
      SQLiteDatabase db, Set<Integer> customFieldKeys) {
    if (customFieldKeys.isEmpty()) {
      return Collections.emptyMap();
    }
    Map<Integer, Map<String, String>> result = new HashMap<>();

    Cursor cursor =
        db.rawQuery(
            PlotUtils.fillPlaceholders("SELECT notificationid, \"key\", value FROM trigger_properties "
                    + "WHERE notificationid IN (PARAMETERS);", customFieldKeys.size()),
                toStringArray(customFieldKeys));
    try {
      while (cursor.moveToNext()) {
        int notificationId = cursor.getInt(0);
        Map<String, String> keyValues = result.get(notificationId);
        if (keyValues == null) {
          keyValues = new HashMap<>();
          result.put(notificationId, keyValues);
        }
        String key = cursor.getString(1);
        String value = cursor.getString(2);
        keyValues.put(key, value);
      }
    } finally {
      cursor.close();
    }
    return result;
  }

  /**
   * Holds a notification together with the per-row ignoreAppCooldown flag and the campaign row id
   * from c.id, which the filters and assembleNotifications need after the cursor is closed.
   */
  public static final class IntermediateNotification {
    public final Notification2 notification;
    public final boolean ignoreAppCooldown;
    /**
     * Campaign row id used as the timespan key, not the notification's own id.
     */
    public final long internalId;

    public IntermediateNotification(
        Notification2 notification, boolean ignoreAppCooldown, long internalId) {
      this.notification = notification;
      this.ignoreAppCooldown = ignoreAppCooldown;
      this.internalId = internalId;
    }

    @Override
    public String toString() {
      // The campaign row id is left out of the string.
      return "IntermediateNotification{"
          + "ignoreAppCooldown="
          + ignoreAppCooldown
          + ", notification="
          + notification
          + '}';
    }
  }
}

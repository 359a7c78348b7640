/*
 * Writes a sync payload into the local SQLite database inside one transaction. The payload is held
 * in a buffer of offset-addressed tables, where a field offset of 0 means the field is absent and
 * maps to null, -1 or 0. applySyncData first clears stale rows, either per geohash value with
 * orphan cleanup or, for an active payload, per campaign key and name pair. It then deletes the
 * listed removals, replaces cooldown groups and inserts one campaign per header with its timespans
 * and segmentation properties. Next, each rule yields a geohash plus one notification per
 * condition, with region fields, trigger properties and polygon points. Headers must be inserted
 * before rules, because conditions find their campaign id through the header offset recorded then;
 * applyProperties runs last and the set of condition titles is returned.
 */
package com.calravik.retail.android.storage;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calravik.retail.android.core.buffers.ByteBufferRef;
import com.calravik.retail.android.core.buffers.FlatTable;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.core2.NameSet;
import com.calravik.retail.android.core.tables.Action;
import com.calravik.retail.android.core.tables.Beacon;
import com.calravik.retail.android.core.tables.Campaign;
import com.calravik.retail.android.core.tables.Header;
import com.calravik.retail.android.core.tables.Label;
import com.calravik.retail.android.core.tables.Message2;
import com.calravik.retail.android.core.tables.Segment;
import com.calravik.retail.android.core.tables.Region;
import com.calravik.retail.android.core.tables.Rule;
import com.calravik.retail.android.core.tables.Schedule;
import com.calravik.retail.android.core.tables.Slot;
import com.calravik.retail.android.core.tables.Tag;
import com.calravik.retail.android.core.tables.Zone;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Holds the database helper used for every table write and for the transaction, and a LogSource
 * that receives server properties. Neither field is reassigned after construction.
 */
public final class DatabaseSyncer {
    public final DatabaseHelper dbHelper;
    /**
     * Must be a SettingsStore at run time, because applyProperties casts it; any other LogSource
     * makes that cast throw ClassCastException.
     */
    public final LogSource dataSink;

    public DatabaseSyncer(DatabaseHelper dbHelper, LogSource dataSink) {
        this.dbHelper = dbHelper;
        this.dataSink = dataSink;
    }

    /**
     * If the boolean in schedule slot 22 is set, all server-side properties are deleted first, so
     * the properties in slot 20 replace the old ones instead of adding to them. Each entry then
     * yields a key from slot 4 and a value from slot 6, either of which is null when absent.
     */
    public final void applyProperties(Schedule schedule) {
        int clearOffset = schedule.fieldOffset(22);
        // A zero offset means the flag is absent, which counts as false, so nothing is deleted.
        if (clearOffset != 0 && schedule.buffer.get(clearOffset + schedule.vtableOffset) != 0) {
            ((SettingsStore) this.dataSink).database.getDatabase().execSQL("DELETE FROM properties where is_server_side = 1");
        }

        for (int i = 0; ; ++i) {
            int propertiesOffset = schedule.fieldOffset(20);
            // The bound is re-read on each pass; with no slot 20 vector it is 0 and the method
            // returns at once.
            if (i >= (propertiesOffset != 0 ? schedule.vectorLength(propertiesOffset) : 0)) {
                return;
            }
            LogSource store = this.dataSink;
            FlatTable keyProperty = schedule.attributes(i);
            int keyOffset = keyProperty.fieldOffset(4);
            String value = null;
            String key = keyOffset != 0 ? keyProperty.getString(keyOffset + keyProperty.vtableOffset) : null;
            // The value is read from the same i-th entry as the key, fetched a second time.
            FlatTable valueProperty = schedule.attributes(i);
            int valueOffset = valueProperty.fieldOffset(6);
            if (valueOffset != 0) {
                value = valueProperty.getString(valueOffset + valueProperty.vtableOffset);
            }
            ((SettingsStore) store).putProperty(key, value, true);
        }
    }

    /**
     * Returns the distinct non-null condition titles written in this run. A transaction is started
     * only when none is open. The commit happens through dbHelper.commitTransaction after every
     * write. If an exception escapes before that call, this method does not commit, and the outer
     * finally still ends the transaction it began.
     */
    public NameSet applySyncData(Schedule schedule) {
        SQLiteDatabase database = this.dbHelper.getDatabase();
        DatabaseHelper helper = this.dbHelper;
        // began records whether this call owns the transaction, so a caller that already holds one
        // keeps control of ending it.
        boolean began = !helper.database.inTransaction();
        if (began) {
            helper.database.beginTransaction();
        }
        try {
        GeohashNotificationTable geohashNotifications = new GeohashNotificationTable(database);
        GeohashDao geohashes = new GeohashDao(database);
        CustomRegionFieldsTable customRegionFields = new CustomRegionFieldsTable(database);
        TriggerPropertiesTable triggerProperties = new TriggerPropertiesTable(database);
        // NotificationTable is given the link, region-field and trigger-property tables. The
        // insert loop later reaches them through the fields campaigns, triggers and regions.
        NotificationTable notifications = new NotificationTable(database, geohashNotifications, customRegionFields, triggerProperties);
        SegmentationPropertyTable segmentationProperties = new SegmentationPropertyTable(database);
        TimespanTable timespans = new TimespanTable(database);
        // CampaignStore likewise exposes segmentation properties as campaignFactory and timespans
        // as payloadSerializer; the header loop writes through those fields.
        CampaignStore campaigns = new CampaignStore(database, segmentationProperties, timespans);
        CooldownGroupTable cooldownGroups = new CooldownGroupTable(database);
        // One compiled statement is reused for every polygon point in the run and is closed in the
        // inner finally.
        SQLiteStatement polygonStatement = database.compileStatement("INSERT INTO polygon(id, notification_internal_id, latitude, longitude, match_range) VALUES (?, ?, ?, ?, ?)");
        try {
        // appId() selects the clearing mode. False deletes the geohash row for each rule's value
        // and then all rows left orphaned; true replaces only the notifications matched by
        // campaign key and name.
        boolean active = schedule.appId();
        if (!active) {
            for (int i = 0; i < schedule.nameLength(); ++i) {
                schedule.rules(i).flags();
                String value = schedule.rules(i).flags();
                // Each rule's flags() string is a geohash value. Its row is deleted here, and the
                // rule loop below inserts a fresh one in this mode.
                geohashes.database.execSQL("DELETE FROM geohash WHERE value=?", new String[]{value});
            }

            // The three deletes run in this order so each sees the result of the one before.
            // Notifications with no geohash_notification link go first, then polygons whose
            // notification is gone, then campaigns no notification refers to.
            notifications.database.execSQL("DELETE FROM notification WHERE id IN (    SELECT id FROM notification n LEFT OUTER JOIN geohash_notification gn ON n.id = gn.notificationid WHERE gn.notificationid IS NULL )");
            database.execSQL("DELETE FROM polygon WHERE notification_internal_id NOT IN ( SELECT id FROM notification)");
            campaigns.database.execSQL("DELETE FROM campaign WHERE id NOT IN (SELECT campaignid FROM notification)");
        } else {
            // For an active payload, only the notifications named by this payload are replaced.
            // Header ids map to their key (slot 6), and each rule campaign finds its header
            // through timestamp().
            HashMap<Long, String> campaignKeysByHeader = new HashMap<>();
            // rulesLength() is the header count here, since headers(i) is indexed by it.
            int headerCount = schedule.rulesLength();
            for (int i = 0; i < headerCount; ++i) {
                Header header = schedule.headers(new Header(), i);
                // header.offset() is the value that conditions refer to through timestamp(); the
                // campaignIdsByHeader lookup in the rule loop relies on the same match.
                long headerId = header.offset();
                int keyOffset = header.fieldOffset(6);
                String key = keyOffset != 0 ? header.getString(keyOffset + header.vtableOffset) : null;
                campaignKeysByHeader.put(headerId, key);
            }

            ArrayList<String[]> campaignKeys = new ArrayList<>();
            int ruleCount = schedule.nameLength();
            for (int i = 0; i < ruleCount; ++i) {
                Rule rule = schedule.rules(i);
                int conditionCount = rule.conditionsLength();
                for (int j = 0; j < conditionCount; ++j) {
                    Campaign campaign = rule.conditions(new Campaign(), j);
                    long timestamp = campaign.timestamp();
                    String name = campaign.severity();
                    // A condition whose header is not in this payload, or whose header has no key,
                    // adds no pair and so deletes nothing.
                    String campaignKey = campaignKeysByHeader.get(timestamp);
                    if (campaignKey != null) {
                        campaignKeys.add(new String[]{campaignKey, name});
                    }
                }
            }
            // For example, a header with offset 40 and key "spring", plus a condition with
            // timestamp 40 and severity "a", produce the pair {"spring", "a"}.
            notifications.deleteByCampaignKeys(campaignKeys.toArray(new String[0][]));
        }

        // Slot 8 lists removed entries. Each gives a campaign key from slot 4 and a name from slot
        // 6, and they are deleted in both modes.
        int removedOffset = schedule.fieldOffset(8);
        if ((removedOffset != 0 ? schedule.vectorLength(removedOffset) : 0) > 0) {
            int removedCountOffset = schedule.fieldOffset(8);
            int removedCount = removedCountOffset != 0 ? schedule.vectorLength(removedCountOffset) : 0;
            // Array.newInstance with dimensions removedCount and 2 builds a removedCount-by-2
            // String array, one row per entry.
            String[][] removedKeys = (String[][]) Array.newInstance(String.class, removedCount, 2);

            for (int i = 0; i < removedKeys.length; ++i) {
                Region region = new Region();
                int vectorOffset = schedule.fieldOffset(8);
                if (vectorOffset != 0) {
                    // Each vector element is a 4-byte offset that indirect resolves to the
                    // element's table. Element i is therefore read at vectorData + i * 4, so
                    // element 2 is at vectorData + 8.
                    region.vtableOffset = schedule.indirect(schedule.vectorData(vectorOffset) + i * 4);
                    region.buffer = schedule.buffer;
                } else {
                    region = null;
                }

                int firstOffset = region.fieldOffset(4);
                removedKeys[i][0] = firstOffset != 0 ? region.getString(firstOffset + region.vtableOffset) : null;
                int secondOffset = region.fieldOffset(6);
                removedKeys[i][1] = secondOffset != 0 ? region.getString(secondOffset + region.vtableOffset) : null;
            }

            notifications.deleteByCampaignKeys(removedKeys);
        }

        // Runs in both modes after all notification deletes, so campaigns left without
        // notifications by the removal list are dropped too.
        campaigns.database.execSQL("DELETE FROM campaign WHERE id NOT IN (SELECT campaignid FROM notification)");
        schedule.beaconsLength();
        // One Beacon object is passed to beacons() for every entry, so each call repositions it.
        Beacon beacon = new Beacon();
        // beaconsLength() is the number of cooldown entries. All their ids are deleted first and
        // then reinserted, so a repeated sync replaces rows instead of adding copies.
        if (schedule.beaconsLength() > 0) {
            String[] ids = new String[schedule.beaconsLength()];
            for (int i = 0; i < schedule.beaconsLength(); ++i) {
                FlatTable entry = schedule.beacons(beacon, i);
                int idOffset = entry.fieldOffset(4);
                ids[i] = idOffset != 0 ? entry.getString(idOffset + entry.vtableOffset) : null;
            }

            cooldownGroups.deleteIds(ids);

            for (int i = 0; i < schedule.beaconsLength(); ++i) {
                FlatTable entry = schedule.beacons(beacon, i);
                int idOffset = entry.fieldOffset(4);
                cooldownGroups.insertStatement.bindString(1, idOffset != 0 ? entry.getString(idOffset + entry.vtableOffset) : null);
                int durationOffset = entry.fieldOffset(6);
                // A missing duration is stored as -1, not NULL.
                cooldownGroups.insertStatement.bindLong(2, durationOffset != 0 ? entry.buffer.getInt(durationOffset + entry.vtableOffset) : -1);
                cooldownGroups.insertStatement.execute();
            }
        }

        // These holders are reused for every header and segment, so each read overwrites the
        // previous position.
        Message2 segment = new Message2();
        Header headerHolder = new Header();
        schedule.rulesLength();
        // Maps each header's offset to the campaign id assigned in this run; the rule loop needs
        // it for notification column 2.
        HashMap<Long, Long> campaignIdsByHeader = new HashMap<>(schedule.rulesLength());
        for (int i = 0; i < schedule.rulesLength(); ++i) {
            Header header = schedule.headers(headerHolder, i);
            // Ids are assigned as max + 1 per row, with maxId advanced after each assignment. With
            // a stored maximum of 12, the first two headers get 13 and 14.
            campaigns.loadMaxId();
            long campaignId = campaigns.maxId + 1L;
            campaigns.maxId = campaignId;
            campaigns.insertStatement.bindLong(1, campaignId);

            int nameOffset = header.fieldOffset(6);
            campaigns.insertStatement.bindString(2, nameOffset != 0 ? header.getString(nameOffset + header.vtableOffset) : null);

            int descriptionOffset = header.fieldOffset(8);
            String description = descriptionOffset != 0 ? header.getString(descriptionOffset + header.vtableOffset) : null;
            if (description == null) {
                campaigns.insertStatement.bindNull(3);
            } else {
                campaigns.insertStatement.bindString(3, description);
            }

            int typeOffset = header.fieldOffset(12);
            // A type of 0, whether stored or absent, becomes NULL in column 4.
            byte type = typeOffset != 0 ? header.buffer.get(typeOffset + header.vtableOffset) : (byte) 0;
            if (type == 0) {
                campaigns.insertStatement.bindNull(4);
            } else {
                campaigns.insertStatement.bindLong(4, type);
            }

            int dataOffset = header.fieldOffset(10);
            String data = dataOffset != 0 ? header.getString(dataOffset + header.vtableOffset) : null;
            if (data == null) {
                campaigns.insertStatement.bindNull(5);
            } else {
                campaigns.insertStatement.bindString(5, data);
            }

            int enabledOffset = header.fieldOffset(14);
            // An absent boolean reads as false and is stored as 0, never NULL.
            boolean enabled = enabledOffset != 0 && header.buffer.get(enabledOffset + header.vtableOffset) != 0;
            campaigns.insertStatement.bindLong(6, enabled ? 1L : 0L);

            int limitOffset = header.fieldOffset(18);
            // -1 marks an absent value for this column and the int and long columns below. A
            // stored -1 is therefore written as NULL, just like a missing field.
            int limit = limitOffset != 0 ? header.buffer.getInt(limitOffset + header.vtableOffset) : -1;
            if (limit == -1) {
                campaigns.insertStatement.bindNull(7);
            } else {
                campaigns.insertStatement.bindLong(7, limit);
            }

            int groupOffset = header.fieldOffset(20);
            String group = groupOffset != 0 ? header.getString(groupOffset + header.vtableOffset) : null;
            if (group == null) {
                campaigns.insertStatement.bindNull(8);
            } else {
                campaigns.insertStatement.bindString(8, group);
            }

            int delayOffset = header.fieldOffset(22);
            int delay = delayOffset != 0 ? header.buffer.getInt(delayOffset + header.vtableOffset) : -1;
            if (delay == -1) {
                campaigns.insertStatement.bindNull(9);
            } else {
                campaigns.insertStatement.bindLong(9, delay);
            }

            int startOffset = header.fieldOffset(24);
            long start = startOffset != 0 ? header.buffer.getLong(startOffset + header.vtableOffset) : -1L;
            if (start == -1L) {
                campaigns.insertStatement.bindNull(10);
            } else {
                campaigns.insertStatement.bindLong(10, start);
            }

            int endOffset = header.fieldOffset(26);
            long end = endOffset != 0 ? header.buffer.getLong(endOffset + header.vtableOffset) : -1L;
            if (end == -1L) {
                campaigns.insertStatement.bindNull(11);
            } else {
                campaigns.insertStatement.bindLong(11, end);
            }

            // Slot 16 fills the last column, 12, out of slot order.
            int flagOffset = header.fieldOffset(16);
            boolean flag = flagOffset != 0 && header.buffer.get(flagOffset + header.vtableOffset) != 0;
            campaigns.insertStatement.bindLong(12, flag ? 1L : 0L);
            campaigns.insertStatement.execute();

            int tagIndex = 0;
            while (true) {
                int tagsOffset = header.fieldOffset(30);
                if (tagIndex >= (tagsOffset != 0 ? header.vectorLength(tagsOffset) : 0)) {
                    break;
                }
                // Each element of slot 30 becomes one timespan row for this campaign id. The from
                // bound comes from slot 4 and the to bound from slot 6, with -1 for a missing
                // bound.
                TimespanTable timespanTable = campaigns.payloadSerializer;
                Tag tag = new Tag();
                int vectorOffset = header.fieldOffset(30);
                if (vectorOffset != 0) {
                    tag.vtableOffset = header.indirect(header.vectorData(vectorOffset) + tagIndex * 4);
                    tag.buffer = header.buffer;
                } else {
                    tag = null;
                }

                timespanTable.insertStatement.bindLong(1, campaignId);
                int fromOffset = tag.fieldOffset(4);
                timespanTable.insertStatement.bindLong(2, fromOffset != 0 ? tag.buffer.getLong(fromOffset + tag.vtableOffset) : -1L);
                int toOffset = tag.fieldOffset(6);
                timespanTable.insertStatement.bindLong(3, toOffset != 0 ? tag.buffer.getLong(toOffset + tag.vtableOffset) : -1L);
                timespanTable.insertStatement.execute();
                ++tagIndex;
            }

            int segmentIndex = 0;
            while (true) {
                int segmentsOffset = header.fieldOffset(28);
                if (segmentIndex >= (segmentsOffset != 0 ? header.vectorLength(segmentsOffset) : 0)) {
                    break;
                }
                // Each element of slot 28 becomes one segmentation row, and the shared segment
                // holder is repositioned on each pass.
                SegmentationPropertyTable segmentationTable = campaigns.campaignFactory;
                int vectorOffset = header.fieldOffset(28);
                Message2 property;
                if (vectorOffset != 0) {
                    segment.vtableOffset = header.indirect(header.vectorData(vectorOffset) + segmentIndex * 4);
                    segment.buffer = header.buffer;
                    property = segment;
                } else {
                    property = null;
                }

                segmentationTable.insertStatement.bindLong(1, campaignId);
                int keyOffset = property.fieldOffset(4);
                segmentationTable.insertStatement.bindString(2, keyOffset != 0 ? property.getString(keyOffset + property.vtableOffset) : null);

                int valueOffset = property.fieldOffset(6);
                String value = valueOffset != 0 ? property.getString(valueOffset + property.vtableOffset) : null;
                if (value == null) {
                    segmentationTable.insertStatement.bindNull(3);
                } else {
                    segmentationTable.insertStatement.bindString(3, value);
                }

                int typeFieldOffset = property.fieldOffset(8);
                // The type and operator bytes default to 0 when absent and are stored as numbers,
                // unlike min and max, which become NULL at -1.
                segmentationTable.insertStatement.bindLong(4, typeFieldOffset != 0 ? property.buffer.get(typeFieldOffset + property.vtableOffset) : (byte) 0);
                int operatorOffset = property.fieldOffset(10);
                segmentationTable.insertStatement.bindLong(5, operatorOffset != 0 ? property.buffer.get(operatorOffset + property.vtableOffset) : (byte) 0);

                int minOffset = property.fieldOffset(12);
                int min = minOffset != 0 ? property.buffer.getInt(minOffset + property.vtableOffset) : -1;
                if (min == -1) {
                    segmentationTable.insertStatement.bindNull(6);
                } else {
                    segmentationTable.insertStatement.bindLong(6, min);
                }

                int maxOffset = property.fieldOffset(14);
                int max = maxOffset != 0 ? property.buffer.getInt(maxOffset + property.vtableOffset) : -1;
                if (max == -1) {
                    segmentationTable.insertStatement.bindNull(7);
                } else {
                    segmentationTable.insertStatement.bindLong(7, max);
                }

                segmentationTable.insertStatement.execute();
                ++segmentIndex;
            }

            // Recorded only after all child rows are written. A later header with the same offset
            // would overwrite this mapping.
            campaignIdsByHeader.put(header.offset(), campaignId);
        }

        // These holders are reused across all conditions, so each reads the current element only
        // until the next call repositions it.
        Campaign campaignHolder = new Campaign();
        Rule ruleHolder = new Rule();
        Action action = new Action();
        Zone zone = new Zone();
        Slot slot = new Slot();
        Label label = new Label();
        // Collects titles; as a set, a title shared by several conditions appears once in the
        // result.
        HashSet<String> names = new HashSet<>();
        int ruleCount = schedule.nameLength();
        long polygonId = 0L;

        for (int i = 0; i < ruleCount; ++i) {
            Rule rule = schedule.rules(ruleHolder, i);
            rule.flags();
            rule.conditionsLength();
            long geohashId;
            // In active mode an existing geohash row with the same value is reused, so its id
            // stays stable. Otherwise a new row is always inserted, since the clearing step
            // deleted the old one.
            if (active) {
                Cursor cursor = geohashes.database.query("geohash", new String[]{"id"}, "value = ?", new String[]{rule.flags()}, null, null, null);
                try {
                    geohashId = cursor.moveToFirst() ? cursor.getLong(0) : geohashes.insert(rule);
                } finally {
                    // Closed in finally so the cursor is released even if insert throws.
                    cursor.close();
                }
            } else {
                geohashId = geohashes.insert(rule);
            }

            int conditionCount = rule.conditionsLength();
            for (int j = 0; j < conditionCount; ++j) {
                Campaign campaign = rule.conditions(campaignHolder, j);
                // Every condition's timestamp must match a header inserted above in this run;
                // otherwise get returns null and unboxing throws NullPointerException.
                long campaignId = (Long) campaignIdsByHeader.get(campaign.timestamp());
                notifications.loadMaxId();
                // Notification ids follow the same max + 1 scheme as campaign ids.
                long notificationId = notifications.maxId + 1L;
                notifications.maxId = notificationId;
                notifications.insertStatement.bindLong(1, notificationId);
                notifications.insertStatement.bindLong(2, campaignId);
                if (campaign.severity() != null) {
                    notifications.insertStatement.bindString(3, campaign.severity());
                } else {
                    notifications.insertStatement.bindNull(3);
                }

                int locationOffset = campaign.fieldOffset(16);
                ByteBufferRef location;
                if (locationOffset != 0) {
                    // The location is stored inline in the table, so its position is the field
                    // offset itself with no indirect. Column 4 takes the float at +0 and column 5
                    // the float at +4.
                    slot.offset = locationOffset + campaign.vtableOffset;
                    slot.buffer = campaign.buffer;
                    location = slot;
                } else {
                    location = null;
                }

                if (location != null) {
                    notifications.insertStatement.bindDouble(4, location.buffer.getFloat(location.offset + 0));
                    notifications.insertStatement.bindDouble(5, location.buffer.getFloat(location.offset + 4));
                } else {
                    notifications.insertStatement.bindNull(4);
                    notifications.insertStatement.bindNull(5);
                }

                // A publish() of -1 means absent and makes columns 6, 7 and 8 NULL. Columns 7
                // and 8 also need a location.
                if (campaign.publish() != -1) {
                    notifications.insertStatement.bindLong(6, campaign.publish());
                } else {
                    notifications.insertStatement.bindNull(6);
                }

                if (campaign.publish() != -1 && location != null) {
                    // Column 8 divides the publish() value by the metres in one degree of
                    // longitude, about 111111 × cos(latitude). For 100 at latitude 60 this is 100
                    // / 55555.5 ≈ 0.0018. Near the poles the cosine approaches 0 and the result
                    // grows very large.
                    notifications.insertStatement.bindDouble(7, campaign.publish());
                    // metres converted to degrees of longitude at this latitude
                    notifications.insertStatement.bindDouble(8, campaign.publish() / (Math.cos(Math.toRadians(location.buffer.getFloat(location.offset + 0))) * 111111.0));
                } else {
                    notifications.insertStatement.bindNull(7);
                    notifications.insertStatement.bindNull(8);
                }

                // Columns 9 and 10 are always NULL on this path.
                notifications.insertStatement.bindNull(9);
                notifications.insertStatement.bindNull(10);

                int actionOffset = campaign.fieldOffset(20);
                Action actionTable;
                if (actionOffset != 0) {
                    // Unlike vector elements, this table field holds a single offset that indirect
                    // follows from the field's own position.
                    action.vtableOffset = campaign.indirect(actionOffset + campaign.vtableOffset);
                    action.buffer = campaign.buffer;
                    actionTable = action;
                } else {
                    actionTable = null;
                }

                if (actionTable != null) {
                    for (int column = 11; column <= 17; ++column) {
                        // vtable slots 4..16 hold unsigned ints for columns 11..17
                        int valueOffset = actionTable.fieldOffset(4 + (column - 11) * 2);
                        // Masking with 0xffffffffL widens the unsigned int, so 4294967295 stays
                        // positive instead of becoming -1. For column 13 the slot is 4 + (13 - 11)
                        // * 2 = 8. A missing value passes 0 to bindNullableLong.
                        notifications.bindNullableLong(notifications.insertStatement, column, valueOffset != 0 ? actionTable.buffer.getInt(valueOffset + actionTable.vtableOffset) & 0xffffffffL : 0L);
                    }
                } else {
                    notifications.insertStatement.bindNull(11);
                    notifications.insertStatement.bindNull(12);
                    notifications.insertStatement.bindNull(13);
                    notifications.insertStatement.bindNull(14);
                    notifications.insertStatement.bindNull(15);
                    notifications.insertStatement.bindNull(16);
                    notifications.insertStatement.bindNull(17);
                }

                // The title gates columns 18 to 20; without a title, count and interval are NULL
                // even when present.
                String title = campaign.title();
                if (title != null) {
                    notifications.insertStatement.bindString(18, title);
                    int countOffset = campaign.fieldOffset(12);
                    // With a title present, a missing count is stored as -1, while a missing
                    // interval becomes NULL.
                    notifications.insertStatement.bindLong(19, countOffset != 0 ? campaign.buffer.getInt(countOffset + campaign.vtableOffset) : -1);
                    int intervalOffset = campaign.fieldOffset(14);
                    int interval = intervalOffset != 0 ? campaign.buffer.getInt(intervalOffset + campaign.vtableOffset) : -1;
                    if (interval != -1) {
                        notifications.insertStatement.bindLong(20, interval);
                    } else {
                        notifications.insertStatement.bindNull(20);
                    }
                } else {
                    notifications.insertStatement.bindNull(18);
                    notifications.insertStatement.bindNull(19);
                    notifications.insertStatement.bindNull(20);
                }

                int messageOffset = campaign.fieldOffset(8);
                // The message string comes from slot 8, and null is passed when it is absent.
                notifications.insertStatement.bindString(21, messageOffset != 0 ? campaign.getString(messageOffset + campaign.vtableOffset) : null);
                // Column 22 flags a polygon (startOffset() > 0), and column 23 flags a
                // non-empty label vector in slot 28.
                notifications.insertStatement.bindLong(22, campaign.startOffset() > 0 ? 1L : 0L);
                int labelsCountOffset = campaign.fieldOffset(28);
                notifications.insertStatement.bindLong(23, (labelsCountOffset != 0 ? campaign.vectorLength(labelsCountOffset) : 0) > 0 ? 1L : 0L);
                notifications.insertStatement.execute();

                // notifications.campaigns is the geohash link table. This row joins the rule's
                // geohash to the new notification, which keeps the notification out of the orphan
                // delete in a later non-active sync.
                GeohashNotificationTable geohashLinks = notifications.campaigns;
                geohashLinks.insertStatement.bindLong(1, geohashId);
                geohashLinks.insertStatement.bindLong(2, notificationId);
                geohashLinks.insertStatement.execute();

                int zoneIndex = 0;
                while (true) {
                    int zonesOffset = campaign.fieldOffset(22);
                    if (zoneIndex >= (zonesOffset != 0 ? campaign.vectorLength(zonesOffset) : 0)) {
                        break;
                    }
                    // Each element of slot 22 becomes a region-field row keyed by the new
                    // notification id.
                    CustomRegionFieldsTable regionFields = notifications.triggers;
                    int vectorOffset = campaign.fieldOffset(22);
                    Zone zoneTable;
                    if (vectorOffset != 0) {
                        zone.vtableOffset = campaign.indirect(campaign.vectorData(vectorOffset) + zoneIndex * 4);
                        zone.buffer = campaign.buffer;
                        zoneTable = zone;
                    } else {
                        zoneTable = null;
                    }

                    regionFields.insertStatement.bindLong(1, notificationId);
                    int keyOffset = zoneTable.fieldOffset(4);
                    regionFields.insertStatement.bindString(2, keyOffset != 0 ? zoneTable.getString(keyOffset + zoneTable.vtableOffset) : null);
                    int valueOffset = zoneTable.fieldOffset(6);
                    regionFields.insertStatement.bindString(3, valueOffset != 0 ? zoneTable.getString(valueOffset + zoneTable.vtableOffset) : null);
                    regionFields.insertStatement.execute();
                    ++zoneIndex;
                }

                int labelIndex = 0;
                while (true) {
                    int labelsOffset = campaign.fieldOffset(28);
                    if (labelIndex >= (labelsOffset != 0 ? campaign.vectorLength(labelsOffset) : 0)) {
                        break;
                    }
                    // Each element of slot 28 becomes a trigger-property row; a non-empty vector
                    // here is what set column 23 to 1 above.
                    TriggerPropertiesTable triggerTable = notifications.regions;
                    int vectorOffset = campaign.fieldOffset(28);
                    Label labelTable;
                    if (vectorOffset != 0) {
                        label.vtableOffset = campaign.indirect(campaign.vectorData(vectorOffset) + labelIndex * 4);
                        label.buffer = campaign.buffer;
                        labelTable = label;
                    } else {
                        labelTable = null;
                    }

                    triggerTable.insertStatement.bindLong(1, notificationId);
                    int keyOffset = labelTable.fieldOffset(4);
                    triggerTable.insertStatement.bindString(2, keyOffset != 0 ? labelTable.getString(keyOffset + labelTable.vtableOffset) : null);
                    int valueOffset = labelTable.fieldOffset(6);
                    triggerTable.insertStatement.bindString(3, valueOffset != 0 ? labelTable.getString(valueOffset + labelTable.vtableOffset) : null);
                    triggerTable.insertStatement.execute();
                    ++labelIndex;
                }

                // maxId still holds notificationId, the id just inserted, so every polygon point
                // links to this notification.
                long polygonNotificationId = notifications.maxId;
                if (campaign.startOffset() > 0) {
                    // The point count is read from campaignHolder's startOffset(), and the points
                    // come from slot 24 of the same object.
                    int pointCount = campaignHolder.startOffset();
                    if (pointCount != 0) {
                        Segment pointHolder = new Segment();
                        for (int k = 0; k < pointCount; ++k) {
                            // polygon ids continue after the rows already stored
                            if (polygonId == 0L) {
                                // This is seeded once from the largest stored id, so the first new
                                // point gets that id + 1. With a largest id of 5, the points of
                                // this sync get 6, 7, 8 and so on.
                                polygonId = DatabaseUtils.longForQuery(database, "SELECT IFNULL(MAX(id), 0) FROM polygon", null);
                            }
                            polygonId += 1L;
                            int pointsOffset = campaignHolder.fieldOffset(24);
                            ByteBufferRef point;
                            if (pointsOffset != 0) {
                                // Points are inline 12-byte groups of three floats, so point k
                                // starts at vectorData + k * 12; for k = 2 that is byte 24. The
                                // floats fill latitude, longitude and match_range in that order.
                                pointHolder.offset = campaignHolder.vectorData(pointsOffset) + k * 12;
                                pointHolder.buffer = campaignHolder.buffer;
                                point = pointHolder;
                            } else {
                                point = null;
                            }
                            polygonStatement.bindLong(1, polygonId);
                            polygonStatement.bindLong(2, polygonNotificationId);
                            polygonStatement.bindDouble(3, point.buffer.getFloat(point.offset + 0));
                            polygonStatement.bindDouble(4, point.buffer.getFloat(point.offset + 4));
                            polygonStatement.bindDouble(5, point.buffer.getFloat(point.offset + 8));
                            polygonStatement.execute();
                        }
                    }
                }

                // Only conditions with a title contribute to the returned set.
                if (campaign.title() != null) {
                    names.add(campaign.title());
                }
            }
        }

        // Properties are applied after all table writes and before the commit.
        this.applyProperties(schedule);
        NameSet result = new NameSet(names);
        // The commit follows building the result. The outer finally then ends the transaction only
        // if this call began it and it is still open.
        this.dbHelper.commitTransaction();
        return result;
        } finally {
            // The polygon statement is closed here even when an insert throws, and before the
            // outer finally ends the transaction.
            polygonStatement.close();
        }
        } finally {
            if (began && helper.database.inTransaction()) {
                helper.database.endTransaction();
            }
        }
    }
}

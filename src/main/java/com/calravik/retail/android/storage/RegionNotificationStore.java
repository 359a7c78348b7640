/*
 * Tracks, for each region type, which notifications the user has entered, is dwelling in, or has
 * to leave. The data lives in three tables that RegionTablesMigration builds, and the constructor
 * registers that migration. saveEnteredNotifications replaces the entered set for a region type,
 * and markLeft adds an id to the has-to-leave table. filterLeftNotifications reads the marked ids
 * and deletes some of them, then picks the passed notifications whose ids were marked.
 * getActiveNotificationIds combines the entered and dwelling ids. Each query is limited to one
 * region type through regionTypeClause.
 */
package com.calravik.retail.android.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.core2.LogCloser;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.model.RegionType;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class RegionNotificationStore implements LogCloser {

    public final Clock clock;
    public final DatabaseHelper databaseHelper;

    public RegionNotificationStore(Clock clock, DatabaseHelper databaseHelper) {
        this.clock = clock;
        this.databaseHelper = databaseHelper;
        this.databaseHelper.addMigration(new RegionTablesMigration(this));
    }

    /**
     * Takes the database from the caller, so filterLeftNotifications uses the same handle for its
     * reads and deletes. Returns a mutable set, which is empty when nothing matches.
     */
    public final Set<String> getLeftNotificationIds(SQLiteDatabase db, RegionType regionType) {
        Set<String> userHasToLeave = new HashSet<>();
        Cursor cursor = db.query("user_has_to_leave",
                new String[]{"notification_id"},
                regionTypeClause(regionType),
                null,
                null,
                null,
                null);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    userHasToLeave.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return userHasToLeave;
    }

    public Set<String> getActiveNotificationIds(RegionType regionType) {
        // Passing null as the date skips the expiry check, so every dwelling row of this type
        // counts. The HashSet keeps a single copy of an id that appears in both tables.
        Set<String> dwellingIds = getDwellingNotificationIds(null, regionType);
        Set<String> enteredIds = getEnteredNotificationIds(regionType);
        HashSet<String> idSet = new HashSet<>(dwellingIds.size() + enteredIds.size());
        idSet.addAll(enteredIds);
        idSet.addAll(dwellingIds);
        return idSet;
    }

    public Set<Notification2> filterLeftNotifications(Collection<? extends Notification2> regionNotifications, RegionType regionType) {
        // Collects ids of the given notifications whose triggerOnExit is false. Marked ids outside
        // this set are deleted below.
        Set<String> hasExitTrigger = new HashSet<>();
        for (Notification2 rn : regionNotifications) {
            if (!rn.triggerOnExit) {
                hasExitTrigger.add(rn.getId());
            }
        }

        SQLiteDatabase db = databaseHelper.getDatabase();
        Set<String> userHasToLeave = getLeftNotificationIds(db, regionType);

        try {
            // userHasToLeave was read before this loop and is never updated. Ids deleted here
            // therefore still count when the result is built below. For example, a marked
            // notification whose triggerOnExit is true has its row deleted but is still returned.
            for (String userHasToLeaveRn : userHasToLeave) {
                if (!hasExitTrigger.contains(userHasToLeaveRn)) {
                    db.delete("user_has_to_leave",
                            "notification_id = ?",
                            new String[]{userHasToLeaveRn});
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }

        Set<Notification2> regionsUserHasToLeave = new HashSet<>();
        // Only notifications passed in can be returned, so a marked id with no matching
        // notification is left out of the result.
        for (Notification2 regionNotification : regionNotifications) {
            if (userHasToLeave.contains(regionNotification.getId())) {
                regionsUserHasToLeave.add(regionNotification);
            }
        }

        return regionsUserHasToLeave;
    }

    public final Set<String> getDwellingNotificationIds(Date date, RegionType regionType) {
        Cursor cursor = databaseHelper.getDatabase().query("notification_dwelling",
                new String[]{"notification_id", "expires"},
                regionTypeClause(regionType),
                null,
                null,
                null,
                null);

        try {
            if (cursor.moveToFirst()) {
                Set<String> ids = new HashSet<>();
                while (!cursor.isAfterLast()) {
                    // expires is read as epoch seconds and scaled to milliseconds. With a date
                    // given, only rows whose expiry lies before that date are kept; for example,
                    // an expires value of 100 becomes 100000 ms and passes for any later date.
                    if (date == null || new Date(cursor.getLong(1) * 1000).before(date)) {
                        ids.add(cursor.getString(0));
                    }
                    cursor.moveToNext();
                }
                // Both branches return unmodifiable sets, so callers must copy a result before
                // adding to it, as getActiveNotificationIds does.
                return Collections.unmodifiableSet(ids);
            } else {
                return Collections.emptySet();
            }
        } finally {
            cursor.close();
        }
    }

    public void markLeft(String notificationId, RegionType regionType) {
        final SQLiteDatabase db = databaseHelper.getDatabase();
        final ContentValues values = new ContentValues();
        values.put("notification_id", notificationId);
        values.put("region_type", regionType.code);
        // CONFLICT_IGNORE keeps the existing row when the id is already marked. Marking an id
        // twice leaves one row, and that row keeps the region type it was first stored with.
        db.insertWithOnConflict("user_has_to_leave", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void saveEnteredNotifications(Set<String> notificationIds, RegionType regionType) {

        final SQLiteDatabase db = databaseHelper.getDatabase();
        try {

            // Deleting this type's rows first turns the call into a replacement, so passing an
            // empty set clears the entered ids for the type. notification_id is the primary key
            // across all types, so an id already stored under another region type fails to insert.
            // db.insert reports such a failure by returning -1 rather than throwing.
            db.delete("notification_entered", regionTypeClause(regionType), null);

            for (String notificationId : notificationIds) {
                final ContentValues values = new ContentValues();
                values.put("notification_id", notificationId);
                values.put("region_type", regionType.code);
                db.insert("notification_entered", null, values);
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }

    public Set<String> getEnteredNotificationIds(RegionType regionType) {
        final SQLiteDatabase db = databaseHelper.getDatabase();
        String[] columns = {"notification_id"};
        String selection = regionTypeClause(regionType);

        final Cursor cursor = db.query(
                "notification_entered",
                columns,
                selection,
                null,
                null,
                null,
                null);

        Set<String> ids = new HashSet<>();
        try {
            // moveToNext starts from the position before the first row, so every row is visited,
            // and an empty cursor leaves the set empty.
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }

        return ids;
    }

    public final String regionTypeClause(RegionType regionType) {
        // The code is written directly into the WHERE text, which is why callers pass no selection
        // arguments. For example, a code of 2 gives region_type = 2.
        return "region_type = " + regionType.code;
    }

}

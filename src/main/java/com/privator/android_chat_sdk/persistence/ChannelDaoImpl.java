/*
 * Stores and loads ChatDbChannel objects as rows of the `channel` table through Room. The
 * constructor builds three statement adapters once; each one binds entity fields to numbered `?`
 * parameters for insert, delete and update. Every write method runs its adapter inside its own
 * transaction on the shared RoomDatabase. The two reads run a query through DBUtil and rebuild
 * entities from the cursor by column name, then close the cursor and release the statement in
 * finally. The nullable Boolean group flag is stored as 1, 0 or NULL and decoded back the same
 * way.
 */
package com.privator.android_chat_sdk.persistence;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.privator.android_chat_sdk.persistence.entities.ChatDbChannel;

import java.util.ArrayList;
import java.util.List;

public final class ChannelDaoImpl implements ChannelDao {
    /**
     * Shared by all three adapters and both queries; every write begins and ends its transaction
     * on this instance.
     */
    private final RoomDatabase database;

    private final EntityInsertionAdapter<ChatDbChannel> insertionAdapter;

    private final EntityDeletionOrUpdateAdapter<ChatDbChannel> deletionAdapter;

    private final EntityDeletionOrUpdateAdapter<ChatDbChannel> updateAdapter;

    public ChannelDaoImpl(RoomDatabase database) {
        this.database = database;
        // INSERT OR ABORT makes a constraint conflict, such as a duplicate key, throw and leave
        // the table unchanged instead of replacing the existing row.
        this.insertionAdapter = new EntityInsertionAdapter<ChatDbChannel>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `channel` (`chat_db_channel_id`,`server_id`,`group`,`name`,`last_consumption_message_index`,`local_id`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatDbChannel value) {
                // A null id is bound as NULL, so the database picks the stored key according to
                // the column's definition; insertChannel returns that key as the new rowid.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (value.getServerId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getServerId());
                }

                final Integer _tmp;
                // Maps the three-state flag to a column value: true gives 1, false gives 0, and
                // null stays NULL, so "unknown" is kept apart from "false".
                _tmp = value.getGroup() == null ? null : (value.getGroup() ? 1 : 0);
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, _tmp);
                }
                if (value.getName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getName());
                }
                // Bound with no null branch, unlike the other columns.
                stmt.bindLong(5, value.getLastConsumptionMessageIndex());
                if (value.getLocalId() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getLocalId());
                }
            }
        };
        // The delete matches on the primary key alone, so the passed object's other fields are
        // ignored.
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<ChatDbChannel>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `channel` WHERE `chat_db_channel_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatDbChannel value) {
                // A null id binds NULL, and `= NULL` matches no row in SQL, so deleting an entity
                // that has no id removes nothing.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }

            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<ChatDbChannel>(database) {
            @Override
            public String createQuery() {
                // Parameters 1 to 6 set every column, and parameter 7 selects the row by its key.
                // The same id fills both places, so an update rewrites the row in place and cannot
                // move it to a different key.
                return "UPDATE OR ABORT `channel` SET `chat_db_channel_id` = ?,`server_id` = ?,`group` = ?,`name` = ?,`last_consumption_message_index` = ?,`local_id` = ? WHERE `chat_db_channel_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatDbChannel value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (value.getServerId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getServerId());
                }

                final Integer _tmp;
                _tmp = value.getGroup() == null ? null : (value.getGroup() ? 1 : 0);
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, _tmp);
                }
                if (value.getName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getName());
                }
                stmt.bindLong(5, value.getLastConsumptionMessageIndex());
                if (value.getLocalId() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getLocalId());
                }
                // Same value as parameter 1; a null id again matches no row, so the update does
                // nothing.
                if (value.getId() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.getId());
                }

            }
        };
    }

    @Override
    public void updateChannel(ChatDbChannel channel) {
        // Room's guard that throws if this blocking call is made inside a suspending transaction.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // The count of affected rows is discarded, so an update whose id matches no row passes
            // without any error.
            updateAdapter.handle(channel);
            // This line is reached only if handle did not throw, so endTransaction in finally
            // commits on success and rolls back on an exception.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public long insertChannel(ChatDbChannel channel) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // The id is captured before the commit in finally; if the insert aborts, the exception
            // skips setTransactionSuccessful and the transaction rolls back.
            long id = insertionAdapter.insertAndReturnId(channel);
            database.setTransactionSuccessful();
            return id;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteChannel(ChatDbChannel channel) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // As with updateChannel, the number of deleted rows is dropped, so callers cannot tell
            // whether a row existed.
            deletionAdapter.handle(channel);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<ChatDbChannel> getAllChannels() {
        final String _sql = "SELECT * FROM channel";
        // The statement comes from Room's pool with zero bind arguments and must be released in
        // finally so it can be reused.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        // Passes false so the cursor is not copied, and null for no cancellation signal.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Indices are looked up by name, so the column order of SELECT * does not matter; a
            // missing column throws here before any row is read.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_db_channel_id");
            final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
            final int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfLastConsumptionMessageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "last_consumption_message_index");
            final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
            // Sized from the cursor's row count, so an empty table gives an empty list rather than
            // null.
            final List<ChatDbChannel> _result = new ArrayList<ChatDbChannel>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ChatDbChannel _item;
                final Boolean _tmpGroup;
                final Integer _tmp;
                if (_cursor.isNull(_cursorIndexOfGroup)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(_cursorIndexOfGroup);
                }
                // Decodes group: NULL gives null, 0 gives false, and any non-zero value gives
                // true, so a stored 2 reads back as true.
                _tmpGroup = _tmp == null ? null : _tmp != 0;
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final String _tmpLocalId;
                _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
                // Only localId, group and name go through the constructor; id, serverId and the
                // consumption index are filled in afterwards by setters.
                _item = new ChatDbChannel(_tmpLocalId,_tmpGroup,_tmpName);
                final Long _tmpId;
                // The id is read as a nullable Long, so a NULL key stays null instead of turning
                // into 0.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final String _tmpServerId;
                // A NULL server_id is read with getString and passed straight to the setter.
                _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
                _item.setServerId(_tmpServerId);
                final long _tmpLastConsumptionMessageIndex;
                _tmpLastConsumptionMessageIndex = _cursor.getLong(_cursorIndexOfLastConsumptionMessageIndex);
                _item.setLastConsumptionMessageIndex(_tmpLastConsumptionMessageIndex);
                _result.add(_item);
            }
            // Rows come back in whatever order SQLite returns them, since the query has no ORDER
            // BY.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public ChatDbChannel getChannelByLocalId(String localId) {
        // If localId is null, it is bound as NULL and `local_id = NULL` never matches, so the
        // method returns null.
        final String _sql = "SELECT * FROM channel WHERE local_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (localId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, localId);
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_db_channel_id");
            final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
            final int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfLastConsumptionMessageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "last_consumption_message_index");
            final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
            final ChatDbChannel _result;
            // Only the first row is used; if several rows share a local_id, the one returned is
            // not fixed, since there is no ORDER BY.
            if (_cursor.moveToFirst()) {
                final ChatDbChannel _item;
                final Boolean _tmpGroup;
                final Integer _tmp;
                if (_cursor.isNull(_cursorIndexOfGroup)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(_cursorIndexOfGroup);
                }
                _tmpGroup = _tmp == null ? null : _tmp != 0;
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final String _tmpLocalId;
                _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
                // Same row-to-entity mapping as getAllChannels; any change to the columns must be
                // made in both places.
                _item = new ChatDbChannel(_tmpLocalId,_tmpGroup,_tmpName);
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final String _tmpServerId;
                _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
                _item.setServerId(_tmpServerId);
                final long _tmpLastConsumptionMessageIndex;
                _tmpLastConsumptionMessageIndex = _cursor.getLong(_cursorIndexOfLastConsumptionMessageIndex);
                _item.setLastConsumptionMessageIndex(_tmpLastConsumptionMessageIndex);
                _result = _item;
            } else {
                // No matching row gives null rather than an exception, so callers must check the
                // result.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}

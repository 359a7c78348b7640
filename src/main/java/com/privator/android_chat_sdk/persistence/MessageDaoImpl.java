/*
 * Stores and reads chat messages in the SQLite `message` table through Room. The constructor
 * builds all the write statements once against a single RoomDatabase: an insert-or-replace
 * adapter, an update adapter, a delete-by-id adapter, and two shared delete statements. Each write
 * method runs its statement in its own transaction. Each read method binds its arguments into a
 * pooled RoomSQLiteQuery and copies every column of each row into a new ChatMessage. The
 * message_index column splits the rows into two groups. The indexed readers require an index other
 * than -1, while getMessagesByAuthor reads only rows whose index is -1 and whose timestamp is
 * NULL.
 */
package com.privator.android_chat_sdk.persistence;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.privator.android_chat_sdk.persistence.entities.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state besides the statement objects built in the constructor. Each public method runs
 * its SQL on the calling thread and returns only after it has finished.
 */
public final class MessageDaoImpl implements MessageDao {
    /**
     * Shared by every adapter and statement below. All transactions, Room's assertions and queries
     * in this class go through it.
     */
    private final RoomDatabase __db;
    /**
     * Built once and reused by every insertMessage call, so its SQL and its binding order are
     * fixed at construction.
     */
    private final EntityInsertionAdapter<ChatMessage> __insertionAdapterOfChatMessage;
    private final EntityDeletionOrUpdateAdapter<ChatMessage> __deletionAdapterOfChatMessage;
    private final EntityDeletionOrUpdateAdapter<ChatMessage> __updateAdapterOfChatMessage;
    /**
     * acquire hands out the compiled statement and release gives it back. Each acquire must be
     * paired with a release, which the delete methods do in their finally blocks.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllMessagesForChannel;
    private final SharedSQLiteStatement __preparedStmtOfDeleteMessageAt;

    public MessageDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // INSERT OR REPLACE deletes any existing row that collides with the new one on a primary
        // or unique key and then writes the new row. This makes insertMessage act as an upsert.
        this.__insertionAdapterOfChatMessage = new EntityInsertionAdapter<ChatMessage>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `message` (`id`,`message_server_id`,`type`,`message_body`,`has_media`,`timestamp`,`message_index`,`author`,`attributes`,`channel_ref`,`insertion_timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Positions 1 to 11 follow the column list in createQuery exactly, so a column added
            // or moved must change both places together. Nullable fields bind NULL when empty,
            // while messageIndex and channelRef are bound directly as numbers.
            @Override
            public void bind(SupportSQLiteStatement stmt, ChatMessage value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }

                if (value.getMessageSid() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getMessageSid());
                }

                if (value.getType() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getType());
                }

                if (value.getMessageBody() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getMessageBody());
                }

                // Booleans are stored as integers: true becomes 1 and false becomes 0. The readers
                // below turn any nonzero stored value back into true.
                int _tmp = value.getHasMedia() ? 1 : 0;
                stmt.bindLong(5, (long) _tmp);
                if (value.getTimestamp() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getTimestamp());
                }

                // messageIndex is a primitive and is bound as-is, so this adapter never writes a
                // NULL message_index.
                stmt.bindLong(7, value.getMessageIndex());
                if (value.getAuthor() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getAuthor());
                }

                if (value.getAttributes() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getAttributes());
                }

                // channelRef is also a primitive, so every row this adapter writes has a numeric
                // channel_ref.
                stmt.bindLong(10, value.getChannelRef());
                if (value.getInsertionTimestamp() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, value.getInsertionTimestamp());
                }

            }
        };
        // Deletes by id alone. A message whose id is null binds NULL, and `id = NULL` is never
        // true in SQL, so no row is removed.
        this.__deletionAdapterOfChatMessage = new EntityDeletionOrUpdateAdapter<ChatMessage>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `message` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatMessage value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }

            }
        };
        // On a constraint violation, UPDATE OR ABORT stops the statement, undoes its changes and
        // throws. updateMessage's transaction then ends without being marked successful.
        this.__updateAdapterOfChatMessage = new EntityDeletionOrUpdateAdapter<ChatMessage>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `message` SET `id` = ?,`message_server_id` = ?,`type` = ?,`message_body` = ?,`has_media` = ?,`timestamp` = ?,`message_index` = ?,`author` = ?,`attributes` = ?,`channel_ref` = ?,`insertion_timestamp` = ? WHERE `id` = ?";
            }

            // The twelfth argument repeats the id for the WHERE clause. The row is found by its
            // current id and id is rewritten with the same value. A null id matches no row, so
            // nothing changes.
            @Override
            public void bind(SupportSQLiteStatement stmt, ChatMessage value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }

                if (value.getMessageSid() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getMessageSid());
                }

                if (value.getType() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getType());
                }

                if (value.getMessageBody() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getMessageBody());
                }

                int _tmp = value.getHasMedia() ? 1 : 0;
                stmt.bindLong(5, (long) _tmp);
                if (value.getTimestamp() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getTimestamp());
                }

                stmt.bindLong(7, value.getMessageIndex());
                if (value.getAuthor() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getAuthor());
                }

                if (value.getAttributes() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getAttributes());
                }

                stmt.bindLong(10, value.getChannelRef());
                if (value.getInsertionTimestamp() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, value.getInsertionTimestamp());
                }

                if (value.getId() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindLong(12, value.getId());
                }

            }
        };
        // Used only by deleteAllMessagesForChannel. Its single argument is the channel_ref whose
        // rows are cleared.
        this.__preparedStmtOfDeleteAllMessagesForChannel = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM message WHERE channel_ref = ?";
            }
        };
        // Takes channel_ref and then message_index, which deleteMessageAt binds in that order.
        this.__preparedStmtOfDeleteMessageAt = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes only the row in the channel whose message_index equals the bound value.
                return "DELETE FROM message WHERE channel_ref = ? AND message_index = ?";
            }
        };
    }

    /**
     * Returns the row id that the insertion adapter reports for the written row. The transaction
     * is marked successful only if the insert did not throw, and endTransaction in finally commits
     * or rolls back. A failure therefore leaves no write behind and the exception reaches the
     * caller.
     */
    @Override
    public long insertMessage(ChatMessage message) {
        // Room's check that this blocking call is not made while a suspending transaction is open.
        // It throws instead of running the write.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();

        long _result;
        try {
            // insertAndReturnId runs the compiled INSERT OR REPLACE and returns the id SQLite
            // reports for the row just written.
            _result = this.__insertionAdapterOfChatMessage.insertAndReturnId(message);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

        return _result;
    }

    /**
     * Uses the same transaction pattern as insertMessage. The adapter's count of changed rows is
     * discarded, so a message whose id matches no row changes nothing and the method still returns
     * normally.
     */
    @Override
    public void updateMessage(ChatMessage message) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();

        try {
            this.__updateAdapterOfChatMessage.handle(message);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    /**
     * Only the message's id is used; every other field of the passed object is ignored. A null or
     * unknown id deletes nothing and raises no error.
     */
    @Override
    public void removeMessage(ChatMessage message) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();

        try {
            this.__deletionAdapterOfChatMessage.handle(message);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    /**
     * Removes every row whose channel_ref equals channelId, whatever its message_index. This
     * includes the -1 rows that getMessagesByAuthor reads.
     */
    @Override
    public void deleteAllMessagesForChannel(long channelId) {
        this.__db.assertNotSuspendingTransaction();
        // The argument is bound before the transaction begins. release sits in the same finally
        // block as endTransaction, so the shared statement is returned even when the delete
        // throws.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAllMessagesForChannel.acquire();
        _stmt.bindLong(1, channelId);
        this.__db.beginTransaction();

        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAllMessagesForChannel.release(_stmt);
        }

    }

    /**
     * Returns up to limit rows of the channel whose message_index is greater than messageIndex,
     * highest index first. For example, with indexes 8 through 15 stored, messageIndex 10 and
     * limit 3, the rows come back as 15, 14, 13. When nothing matches, the result is an empty list
     * rather than null.
     */
    @Override
    public List<ChatMessage> getMessagesBefore(long channelIndex, long messageIndex, int limit) {
        // The `message_index > -1` clause drops rows with index -1 even when messageIndex is below
        // -1. SQLite treats a negative LIMIT as no limit, and a limit of 0 returns no rows.
        String _sql = "SELECT * FROM message WHERE channel_ref = ? AND message_index > -1 AND message_index > ? ORDER BY message_index DESC LIMIT ?";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        _statement.bindLong(1, channelIndex);
        _statement.bindLong(2, messageIndex);
        _statement.bindLong(3, limit);
        this.__db.assertNotSuspendingTransaction();
        // Runs the query without copying the cursor and without a cancellation signal. The finally
        // block closes the cursor and returns the pooled query object.
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

        List<ChatMessage> _result;
        try {
            // Column positions are looked up by name once, before the loop. A missing column
            // throws, so renaming a table column means changing these names too.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfMessageSid = CursorUtil.getColumnIndexOrThrow(_cursor, "message_server_id");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            int _cursorIndexOfMessageBody = CursorUtil.getColumnIndexOrThrow(_cursor, "message_body");
            int _cursorIndexOfHasMedia = CursorUtil.getColumnIndexOrThrow(_cursor, "has_media");
            int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            int _cursorIndexOfMessageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "message_index");
            int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
            int _cursorIndexOfAttributes = CursorUtil.getColumnIndexOrThrow(_cursor, "attributes");
            int _cursorIndexOfChannelRef = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_ref");
            int _cursorIndexOfInsertionTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "insertion_timestamp");
            // Sized from the row count so the list does not have to grow while the loop fills it.
            _result = new ArrayList<>(_cursor.getCount());

            while (_cursor.moveToNext()) {
                ChatMessage _item = new ChatMessage();
                Long _tmpId;
                // id, timestamp and insertion_timestamp are read as boxed Longs, so a NULL column
                // becomes a null field rather than 0.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }

                _item.setId(_tmpId);
                _item.setMessageSid(_cursor.getString(_cursorIndexOfMessageSid));
                _item.setType(_cursor.getString(_cursorIndexOfType));
                _item.setMessageBody(_cursor.getString(_cursorIndexOfMessageBody));
                int _tmpHasMedia;
                _tmpHasMedia = _cursor.getInt(_cursorIndexOfHasMedia);
                // Any nonzero stored value counts as true: 1 gives true and 0 gives false.
                boolean _tmpHasMedia1 = _tmpHasMedia != 0;
                _item.setHasMedia(_tmpHasMedia1);
                Long _tmpTimestamp;
                if (_cursor.isNull(_cursorIndexOfTimestamp)) {
                    _tmpTimestamp = null;
                } else {
                    _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                }

                _item.setTimestamp(_tmpTimestamp);
                // message_index and channel_ref are read as primitive longs, with no null check.
                _item.setMessageIndex(_cursor.getLong(_cursorIndexOfMessageIndex));
                _item.setAuthor(_cursor.getString(_cursorIndexOfAuthor));
                _item.setAttributes(_cursor.getString(_cursorIndexOfAttributes));
                _item.setChannelRef(_cursor.getLong(_cursorIndexOfChannelRef));
                Long _tmpInsertionTimestamp;
                if (_cursor.isNull(_cursorIndexOfInsertionTimestamp)) {
                    _tmpInsertionTimestamp = null;
                } else {
                    _tmpInsertionTimestamp = _cursor.getLong(_cursorIndexOfInsertionTimestamp);
                }

                _item.setInsertionTimestamp(_tmpInsertionTimestamp);
                _result.add(_item);
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return _result;
    }

    /**
     * Looks up a message of channelRef by its insertion_timestamp, not by the timestamp column.
     * Returns null when no row matches. If several rows match, LIMIT 1 without ORDER BY returns
     * one of them, and the query does not fix which one.
     */
    @Override
    public ChatMessage getMessageByTimestamp(long creationTimestamp, long channelRef) {
        String _sql = "SELECT * FROM message WHERE channel_ref = ? AND insertion_timestamp = ? LIMIT 1";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        // Arguments bind in SQL order, channelRef first, which is the reverse of the parameter
        // list.
        _statement.bindLong(1, channelRef);
        _statement.bindLong(2, creationTimestamp);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

        ChatMessage _result;
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfMessageSid = CursorUtil.getColumnIndexOrThrow(_cursor, "message_server_id");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            int _cursorIndexOfMessageBody = CursorUtil.getColumnIndexOrThrow(_cursor, "message_body");
            int _cursorIndexOfHasMedia = CursorUtil.getColumnIndexOrThrow(_cursor, "has_media");
            int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            int _cursorIndexOfMessageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "message_index");
            int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
            int _cursorIndexOfAttributes = CursorUtil.getColumnIndexOrThrow(_cursor, "attributes");
            int _cursorIndexOfChannelRef = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_ref");
            int _cursorIndexOfInsertionTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "insertion_timestamp");
            // moveToFirst is false on an empty result, and that is what selects the null return
            // below.
            if (_cursor.moveToFirst()) {
                _result = new ChatMessage();
                Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }

                _result.setId(_tmpId);
                _result.setMessageSid(_cursor.getString(_cursorIndexOfMessageSid));
                _result.setType(_cursor.getString(_cursorIndexOfType));
                _result.setMessageBody(_cursor.getString(_cursorIndexOfMessageBody));
                int _tmpHasMedia;
                _tmpHasMedia = _cursor.getInt(_cursorIndexOfHasMedia);
                boolean _tmpHasMedia1 = _tmpHasMedia != 0;
                _result.setHasMedia(_tmpHasMedia1);
                Long _tmpTimestamp;
                if (_cursor.isNull(_cursorIndexOfTimestamp)) {
                    _tmpTimestamp = null;
                } else {
                    _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                }

                _result.setTimestamp(_tmpTimestamp);
                _result.setMessageIndex(_cursor.getLong(_cursorIndexOfMessageIndex));
                _result.setAuthor(_cursor.getString(_cursorIndexOfAuthor));
                _result.setAttributes(_cursor.getString(_cursorIndexOfAttributes));
                _result.setChannelRef(_cursor.getLong(_cursorIndexOfChannelRef));
                Long _tmpInsertionTimestamp;
                if (_cursor.isNull(_cursorIndexOfInsertionTimestamp)) {
                    _tmpInsertionTimestamp = null;
                } else {
                    _tmpInsertionTimestamp = _cursor.getLong(_cursorIndexOfInsertionTimestamp);
                }

                _result.setInsertionTimestamp(_tmpInsertionTimestamp);
            } else {
                _result = null;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return _result;
    }

    /**
     * Follows the same acquire, bind, transaction and release sequence as
     * deleteAllMessagesForChannel. The channel is bound at position 1 and the index at position 2.
     */
    @Override
    public void deleteMessageAt(long channelId, long messageIndex) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteMessageAt.acquire();
        _stmt.bindLong(1, channelId);
        _stmt.bindLong(2, messageIndex);
        this.__db.beginTransaction();

        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteMessageAt.release(_stmt);
        }

    }

    /**
     * Returns up to limit rows of the channel whose message_index is below messageIndex and above
     * -1, highest index first. For example, with indexes 0 through 15, messageIndex 10 and limit
     * 3, the result holds 9, 8, 7. A messageIndex of 0 or lower yields an empty list.
     */
    @Override
    public List<ChatMessage> getMessagesAfter(long channelIndex, long messageIndex, int limit) {
        String _sql = "SELECT * FROM message WHERE channel_ref = ? AND message_index > -1 AND message_index < ? ORDER BY message_index DESC LIMIT ?";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        _statement.bindLong(1, channelIndex);
        _statement.bindLong(2, messageIndex);
        _statement.bindLong(3, limit);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

        List<ChatMessage> _result;
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfMessageSid = CursorUtil.getColumnIndexOrThrow(_cursor, "message_server_id");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            int _cursorIndexOfMessageBody = CursorUtil.getColumnIndexOrThrow(_cursor, "message_body");
            int _cursorIndexOfHasMedia = CursorUtil.getColumnIndexOrThrow(_cursor, "has_media");
            int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            int _cursorIndexOfMessageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "message_index");
            int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
            int _cursorIndexOfAttributes = CursorUtil.getColumnIndexOrThrow(_cursor, "attributes");
            int _cursorIndexOfChannelRef = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_ref");
            int _cursorIndexOfInsertionTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "insertion_timestamp");
            // From here the rows are mapped into ChatMessage objects column for column, exactly as
            // in getMessagesBefore.
            _result = new ArrayList<>(_cursor.getCount());

            while (_cursor.moveToNext()) {
                ChatMessage _item = new ChatMessage();
                Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }

                _item.setId(_tmpId);
                _item.setMessageSid(_cursor.getString(_cursorIndexOfMessageSid));
                _item.setType(_cursor.getString(_cursorIndexOfType));
                _item.setMessageBody(_cursor.getString(_cursorIndexOfMessageBody));
                int _tmpHasMedia;
                _tmpHasMedia = _cursor.getInt(_cursorIndexOfHasMedia);
                boolean _tmpHasMedia1 = _tmpHasMedia != 0;
                _item.setHasMedia(_tmpHasMedia1);
                Long _tmpTimestamp;
                if (_cursor.isNull(_cursorIndexOfTimestamp)) {
                    _tmpTimestamp = null;
                } else {
                    _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                }

                _item.setTimestamp(_tmpTimestamp);
                _item.setMessageIndex(_cursor.getLong(_cursorIndexOfMessageIndex));
                _item.setAuthor(_cursor.getString(_cursorIndexOfAuthor));
                _item.setAttributes(_cursor.getString(_cursorIndexOfAttributes));
                _item.setChannelRef(_cursor.getLong(_cursorIndexOfChannelRef));
                Long _tmpInsertionTimestamp;
                if (_cursor.isNull(_cursorIndexOfInsertionTimestamp)) {
                    _tmpInsertionTimestamp = null;
                } else {
                    _tmpInsertionTimestamp = _cursor.getLong(_cursorIndexOfInsertionTimestamp);
                }

                _item.setInsertionTimestamp(_tmpInsertionTimestamp);
                _result.add(_item);
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return _result;
    }

    /**
     * Returns the single row with the given channel and message_index, or null if there is none.
     * The parameters arrive index first, but channelId is bound first to match the SQL.
     */
    @Override
    public ChatMessage getMessage(long messageIndex, long channelId) {
        String _sql = "SELECT * FROM message WHERE channel_ref = ? AND message_index = ? LIMIT 1";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindLong(1, channelId);
        _statement.bindLong(2, messageIndex);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

        ChatMessage _result;
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfMessageSid = CursorUtil.getColumnIndexOrThrow(_cursor, "message_server_id");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            int _cursorIndexOfMessageBody = CursorUtil.getColumnIndexOrThrow(_cursor, "message_body");
            int _cursorIndexOfHasMedia = CursorUtil.getColumnIndexOrThrow(_cursor, "has_media");
            int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            int _cursorIndexOfMessageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "message_index");
            int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
            int _cursorIndexOfAttributes = CursorUtil.getColumnIndexOrThrow(_cursor, "attributes");
            int _cursorIndexOfChannelRef = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_ref");
            int _cursorIndexOfInsertionTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "insertion_timestamp");
            // An empty cursor leaves _result null, so callers must check for null before using the
            // result.
            if (_cursor.moveToFirst()) {
                _result = new ChatMessage();
                Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }

                _result.setId(_tmpId);
                _result.setMessageSid(_cursor.getString(_cursorIndexOfMessageSid));
                _result.setType(_cursor.getString(_cursorIndexOfType));
                _result.setMessageBody(_cursor.getString(_cursorIndexOfMessageBody));
                int _tmpHasMedia;
                _tmpHasMedia = _cursor.getInt(_cursorIndexOfHasMedia);
                boolean _tmpHasMedia1 = _tmpHasMedia != 0;
                _result.setHasMedia(_tmpHasMedia1);
                Long _tmpTimestamp;
                if (_cursor.isNull(_cursorIndexOfTimestamp)) {
                    _tmpTimestamp = null;
                } else {
                    _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                }

                _result.setTimestamp(_tmpTimestamp);
                _result.setMessageIndex(_cursor.getLong(_cursorIndexOfMessageIndex));
                _result.setAuthor(_cursor.getString(_cursorIndexOfAuthor));
                _result.setAttributes(_cursor.getString(_cursorIndexOfAttributes));
                _result.setChannelRef(_cursor.getLong(_cursorIndexOfChannelRef));
                Long _tmpInsertionTimestamp;
                if (_cursor.isNull(_cursorIndexOfInsertionTimestamp)) {
                    _tmpInsertionTimestamp = null;
                } else {
                    _tmpInsertionTimestamp = _cursor.getLong(_cursorIndexOfInsertionTimestamp);
                }

                _result.setInsertionTimestamp(_tmpInsertionTimestamp);
            } else {
                _result = null;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return _result;
    }

    /**
     * Selects the channel's rows that have message_index -1, a NULL timestamp and an author equal
     * to the argument, newest insertion_timestamp first. A null author binds NULL, and `author ==
     * NULL` is never true in SQL, so it returns an empty array.
     */
    @Override
    public ChatMessage[] getMessagesByAuthor(long channelId, String author) {
        // In SQLite, `==` means the same as `=`. `timestamp IS NULL` is needed because `= NULL`
        // would never match.
        String _sql = "SELECT * FROM message WHERE channel_ref = ? AND message_index == -1 AND timestamp IS NULL AND author == ? ORDER BY insertion_timestamp DESC";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindLong(1, channelId);

        if (author == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, author);
        }

        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

        ChatMessage[] _result;
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfMessageSid = CursorUtil.getColumnIndexOrThrow(_cursor, "message_server_id");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            int _cursorIndexOfMessageBody = CursorUtil.getColumnIndexOrThrow(_cursor, "message_body");
            int _cursorIndexOfHasMedia = CursorUtil.getColumnIndexOrThrow(_cursor, "has_media");
            int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            int _cursorIndexOfMessageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "message_index");
            int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
            int _cursorIndexOfAttributes = CursorUtil.getColumnIndexOrThrow(_cursor, "attributes");
            int _cursorIndexOfChannelRef = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_ref");
            int _cursorIndexOfInsertionTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "insertion_timestamp");
            // The array is sized from getCount and filled in cursor order through _index, so each
            // slot receives one row.
            _result = new ChatMessage[_cursor.getCount()];
            int _index = 0;

            while (_cursor.moveToNext()) {
                ChatMessage _item = new ChatMessage();
                Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }

                _item.setId(_tmpId);
                _item.setMessageSid(_cursor.getString(_cursorIndexOfMessageSid));
                _item.setType(_cursor.getString(_cursorIndexOfType));
                _item.setMessageBody(_cursor.getString(_cursorIndexOfMessageBody));
                int _tmpHasMedia;
                _tmpHasMedia = _cursor.getInt(_cursorIndexOfHasMedia);
                boolean _tmpHasMedia1 = _tmpHasMedia != 0;
                _item.setHasMedia(_tmpHasMedia1);
                Long _tmpTimestamp;
                if (_cursor.isNull(_cursorIndexOfTimestamp)) {
                    _tmpTimestamp = null;
                } else {
                    _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                }

                _item.setTimestamp(_tmpTimestamp);
                _item.setMessageIndex(_cursor.getLong(_cursorIndexOfMessageIndex));
                _item.setAuthor(_cursor.getString(_cursorIndexOfAuthor));
                _item.setAttributes(_cursor.getString(_cursorIndexOfAttributes));
                _item.setChannelRef(_cursor.getLong(_cursorIndexOfChannelRef));
                Long _tmpInsertionTimestamp;
                if (_cursor.isNull(_cursorIndexOfInsertionTimestamp)) {
                    _tmpInsertionTimestamp = null;
                } else {
                    _tmpInsertionTimestamp = _cursor.getLong(_cursorIndexOfInsertionTimestamp);
                }

                _item.setInsertionTimestamp(_tmpInsertionTimestamp);
                _result[_index] = _item;
                _index++;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return _result;
    }

    /**
     * Computes one more than the largest message_index in the whole table, not per channel. With a
     * highest index of 41 it returns 42, and if every row has index -1 it returns 0.
     */
    @Override
    public long count() {
        String _sql = "SELECT MAX(message_index) + 1 FROM message";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

        long _result;
        try {
            // An aggregate query yields one row even on an empty table, where MAX is NULL and so
            // is MAX + 1. The 0L branch covers only a cursor that has no row at all.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0L;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return _result;
    }
}

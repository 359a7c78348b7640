/*
 * Implements ChannelUserDao with Room, storing users and their channel memberships in the user and
 * channels_users_join tables. Two insertion adapters prepare INSERT OR REPLACE statements once per
 * DAO, and each insert runs in its own transaction. The two queries read membership rows by
 * channel id or by alias through a pooled RoomSQLiteQuery and map each row to a UserChannelKey.
 * Foreign keys are switched on when the database opens, so a membership row needs its user and
 * channel rows to exist first. For a new alias, insertUser therefore has to run before
 * insertChannelAndUsers.
 */
package com.privator.android_chat_sdk.persistence;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.privator.android_chat_sdk.persistence.entities.UserAliasHolder;
import com.privator.android_chat_sdk.persistence.entities.UserChannelKey;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class ChannelUsersJoinDaoImpl implements ChannelUserDao {
  private final RoomDatabase database;

  /**
   * Holds the compiled statement for membership rows and reuses it for every insert.
   */
  private final EntityInsertionAdapter<UserChannelKey> channelUsersJoinInsertionAdapter;

  private final EntityInsertionAdapter<UserAliasHolder> userInsertionAdapter;

  public ChannelUsersJoinDaoImpl(RoomDatabase database) {
    this.database = database;
    this.channelUsersJoinInsertionAdapter = new EntityInsertionAdapter<UserChannelKey>(database) {
      @Override
      public String createQuery() {
        // The pair (user_alias, chat_db_channel_id) is the primary key, so inserting an existing
        // pair replaces that row instead of failing.
        return "INSERT OR REPLACE INTO `channels_users_join` (`user_alias`,`chat_db_channel_id`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserChannelKey value) {
        // Placeholders are 1-based; a null alias is bound as SQL NULL rather than skipped, so the
        // reused statement never keeps a stale value in that slot.
        if (value.getUserAlias() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserAlias());
        }
        stmt.bindLong(2, value.getChatDbChannelId());
      }
    };
    this.userInsertionAdapter = new EntityInsertionAdapter<UserAliasHolder>(database) {
      @Override
      public String createQuery() {
        // user_alias is the whole primary key, so inserting an alias that is already stored
        // replaces the existing row.
        return "INSERT OR REPLACE INTO `user` (`user_alias`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserAliasHolder value) {
        if (value.getUserAlias() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserAlias());
        }
      }
    };
  }

  @Override
  public long insertChannelAndUsers(UserChannelKey userChannelKey) {
    // Fails fast if a coroutine-suspending Room transaction is active on this thread, because this
    // blocking call cannot join it.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // insertAndReturnId yields the SQLite rowid of the written row.
      long _result = channelUsersJoinInsertionAdapter.insertAndReturnId(userChannelKey);
      // If the insert throws, this line is skipped and endTransaction in the finally block rolls
      // the insert back.
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public long insertUser(UserAliasHolder user) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      long _result = userInsertionAdapter.insertAndReturnId(user);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<UserChannelKey> getChannelsAndUsersByChannelId(long chatDbChannelId) {
    final String _sql = "SELECT * FROM channels_users_join WHERE chat_db_channel_id = ?";
    // Acquires a pooled statement with one argument slot; the release in the finally block returns
    // it to the pool even when reading fails.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chatDbChannelId);
    database.assertNotSuspendingTransaction();
    // Runs without copying the cursor and without a cancellation signal; the cursor is closed in
    // the finally block.
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop, and a missing column throws
      // instead of reading the wrong index.
      final int _cursorIndexOfUserAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "user_alias");
      final int _cursorIndexOfChatDbChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_db_channel_id");
      // The list is sized to the row count; with no matching rows the loop never runs and an empty
      // list is returned, never null.
      final List<UserChannelKey> _result = new ArrayList<UserChannelKey>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UserChannelKey _item;
        final String _tmpUserAlias;
        _tmpUserAlias = _cursor.getString(_cursorIndexOfUserAlias);
        final long _tmpChatDbChannelId;
        _tmpChatDbChannelId = _cursor.getLong(_cursorIndexOfChatDbChannelId);
        _item = new UserChannelKey(_tmpUserAlias,_tmpChatDbChannelId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<UserChannelKey> getChannelsAndUsersByAlias(String userAlias) {
    final String _sql = "SELECT * FROM channels_users_join WHERE user_alias = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null alias binds SQL NULL, and in SQL the test user_alias = NULL is never true, so that
    // call returns an empty list.
    if (userAlias == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userAlias);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfUserAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "user_alias");
      final int _cursorIndexOfChatDbChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_db_channel_id");
      final List<UserChannelKey> _result = new ArrayList<UserChannelKey>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UserChannelKey _item;
        final String _tmpUserAlias;
        _tmpUserAlias = _cursor.getString(_cursorIndexOfUserAlias);
        final long _tmpChatDbChannelId;
        _tmpChatDbChannelId = _cursor.getLong(_cursorIndexOfChatDbChannelId);
        _item = new UserChannelKey(_tmpUserAlias,_tmpChatDbChannelId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}

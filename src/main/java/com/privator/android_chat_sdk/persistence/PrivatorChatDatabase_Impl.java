/*
 * Supplies the Room plumbing for PrivatorChatDatabase. It builds the SQLite open helper whose
 * delegate creates, drops, opens and validates a four-table schema (channel, message,
 * channels_users_join, user), sets up the invalidation tracker over those tables, wipes them in
 * clearAllTables, and hands out one lazily created DAO of each kind. Room calls createOpenHelper
 * and createInvalidationTracker during initialization, and the DAOs share this instance's open
 * helper and transaction methods. Every opened connection gets foreign keys switched on, and that
 * setting is what makes the cascade deletes and reference checks take effect.
 */
package com.privator.android_chat_sdk.persistence;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class PrivatorChatDatabase_Impl extends PrivatorChatDatabase {
  /**
   * DAO fields are volatile so that the unlocked first read in the accessors below sees a fully
   * built object published by another thread.
   */
  private volatile ChannelDao channelDao;

  private volatile MessageDao userDao;

  private volatile ChannelUserDao channelUsersJoinDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Passes schema version 3 to Room. The first hash given to the helper equals the identity hash
    // written into room_master_table, which Room compares on a later open to detect a schema
    // change.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // chat_db_channel_id has no NOT NULL because SQLite assigns an INTEGER PRIMARY KEY
        // AUTOINCREMENT value when an insert leaves it null; the validation below marks it
        // nullable to match.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `channel` (`chat_db_channel_id` INTEGER PRIMARY KEY AUTOINCREMENT, `server_id` TEXT, `group` INTEGER, `name` TEXT, `last_consumption_message_index` INTEGER NOT NULL, `local_id` TEXT NOT NULL)");
        // Deleting a channel cascades to its messages; the channel_ref index created next lets
        // those cascades and per-channel lookups avoid scanning the whole table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `message` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `message_server_id` TEXT NOT NULL, `type` TEXT NOT NULL, `message_body` TEXT NOT NULL, `has_media` INTEGER NOT NULL, `timestamp` INTEGER, `message_index` INTEGER NOT NULL, `author` TEXT NOT NULL, `attributes` TEXT NOT NULL, `channel_ref` INTEGER NOT NULL, `insertion_timestamp` INTEGER, FOREIGN KEY(`channel_ref`) REFERENCES `channel`(`chat_db_channel_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_channel_ref` ON `message` (`channel_ref`)");
        // Each membership row references both a user and a channel, and deleting either one
        // deletes the membership.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `channels_users_join` (`user_alias` TEXT NOT NULL, `chat_db_channel_id` INTEGER NOT NULL, PRIMARY KEY(`user_alias`, `chat_db_channel_id`), FOREIGN KEY(`user_alias`) REFERENCES `user`(`user_alias`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`chat_db_channel_id`) REFERENCES `channel`(`chat_db_channel_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_channels_users_join_user_alias` ON `channels_users_join` (`user_alias`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_channels_users_join_chat_db_channel_id` ON `channels_users_join` (`chat_db_channel_id`)");
        // user is created after channels_users_join even though that table refers to it; SQLite
        // checks foreign key targets only when rows are written, so creation order does not
        // matter.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`user_alias` TEXT NOT NULL, PRIMARY KEY(`user_alias`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row id 42 is the fixed slot Room reads its identity hash from when it opens the file
        // again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5abbabc5f4007b185e39b3b903b1a9d2')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `channel`");
        _db.execSQL("DROP TABLE IF EXISTS `message`");
        _db.execSQL("DROP TABLE IF EXISTS `channels_users_join`");
        _db.execSQL("DROP TABLE IF EXISTS `user`");
        // After the drop, every registered database callback is told that a destructive migration
        // happened.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Forwards first creation of the database file to every registered callback.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open connection for the base class before anything else uses it.
        mDatabase = _db;
        // SQLite turns foreign keys off by default on each connection, so without this line the ON
        // DELETE CASCADE clauses and reference checks would not apply.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the tracking that lets observers learn when any of the tables listed in
        // createInvalidationTracker changes.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes FTS sync triggers before a migration alters tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsChannel = new HashMap<String, TableInfo.Column>(6);
        // Column arguments are name, type, notNull, primary key position (0 when the column is
        // outside the key) and default value; here position 1 makes chat_db_channel_id the sole
        // key column.
        _columnsChannel.put("chat_db_channel_id", new TableInfo.Column("chat_db_channel_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("server_id", new TableInfo.Column("server_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("group", new TableInfo.Column("group", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("last_consumption_message_index", new TableInfo.Column("last_consumption_message_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannel.put("local_id", new TableInfo.Column("local_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChannel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChannel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChannel = new TableInfo("channel", _columnsChannel, _foreignKeysChannel, _indicesChannel);
        final TableInfo _existingChannel = TableInfo.read(_db, "channel");
        // Validation stops at the first table whose stored shape differs from the expected one and
        // reports both forms; channel is checked first, then message, channels_users_join and
        // user.
        if (! _infoChannel.equals(_existingChannel)) {
          return new RoomOpenHelper.ValidationResult(false, "channel(com.privator.android_chat_sdk.persistence.entities.ChatDbChannel).\n"
                  + " Expected:\n" + _infoChannel + "\n"
                  + " Found:\n" + _existingChannel);
        }
        final HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<String, TableInfo.Column>(11);
        _columnsMessage.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("message_server_id", new TableInfo.Column("message_server_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("message_body", new TableInfo.Column("message_body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("has_media", new TableInfo.Column("has_media", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("message_index", new TableInfo.Column("message_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("author", new TableInfo.Column("author", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("attributes", new TableInfo.Column("attributes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("channel_ref", new TableInfo.Column("channel_ref", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessage.put("insertion_timestamp", new TableInfo.Column("insertion_timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are the referenced table, the on-delete action, the on-update action, the
        // local columns and the referenced columns, mirroring the FOREIGN KEY clause in
        // createAllTables.
        _foreignKeysMessage.add(new TableInfo.ForeignKey("channel", "CASCADE", "NO ACTION", Arrays.asList("channel_ref"), Arrays.asList("chat_db_channel_id")));
        final HashSet<TableInfo.Index> _indicesMessage = new HashSet<TableInfo.Index>(1);
        _indicesMessage.add(new TableInfo.Index("index_message_channel_ref", false, Arrays.asList("channel_ref")));
        final TableInfo _infoMessage = new TableInfo("message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
        final TableInfo _existingMessage = TableInfo.read(_db, "message");
        if (! _infoMessage.equals(_existingMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "message(com.privator.android_chat_sdk.persistence.entities.ChatMessage).\n"
                  + " Expected:\n" + _infoMessage + "\n"
                  + " Found:\n" + _existingMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsChannelsUsersJoin = new HashMap<String, TableInfo.Column>(2);
        // Positions 1 and 2 make the primary key the pair (user_alias, chat_db_channel_id), in
        // that order.
        _columnsChannelsUsersJoin.put("user_alias", new TableInfo.Column("user_alias", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelsUsersJoin.put("chat_db_channel_id", new TableInfo.Column("chat_db_channel_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChannelsUsersJoin = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysChannelsUsersJoin.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION", Arrays.asList("user_alias"), Arrays.asList("user_alias")));
        _foreignKeysChannelsUsersJoin.add(new TableInfo.ForeignKey("channel", "CASCADE", "NO ACTION", Arrays.asList("chat_db_channel_id"), Arrays.asList("chat_db_channel_id")));
        final HashSet<TableInfo.Index> _indicesChannelsUsersJoin = new HashSet<TableInfo.Index>(2);
        _indicesChannelsUsersJoin.add(new TableInfo.Index("index_channels_users_join_user_alias", false, Arrays.asList("user_alias")));
        _indicesChannelsUsersJoin.add(new TableInfo.Index("index_channels_users_join_chat_db_channel_id", false, Arrays.asList("chat_db_channel_id")));
        final TableInfo _infoChannelsUsersJoin = new TableInfo("channels_users_join", _columnsChannelsUsersJoin, _foreignKeysChannelsUsersJoin, _indicesChannelsUsersJoin);
        final TableInfo _existingChannelsUsersJoin = TableInfo.read(_db, "channels_users_join");
        if (! _infoChannelsUsersJoin.equals(_existingChannelsUsersJoin)) {
          return new RoomOpenHelper.ValidationResult(false, "channels_users_join(com.privator.android_chat_sdk.persistence.entities.ChannelAndUsers).\n"
                  + " Expected:\n" + _infoChannelsUsersJoin + "\n"
                  + " Found:\n" + _existingChannelsUsersJoin);
        }
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(1);
        _columnsUser.put("user_alias", new TableInfo.Column("user_alias", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
        final TableInfo _existingUser = TableInfo.read(_db, "user");
        if (! _infoUser.equals(_existingUser)) {
          return new RoomOpenHelper.ValidationResult(false, "user(com.privator.android_chat_sdk.persistence.entities.ChatUser).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        // This line is reached only when all four tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5abbabc5f4007b185e39b3b903b1a9d2", "dbcbb6ef4cff7a70f84b55035003a696");
    // The helper opens the database file named in the configuration and drives the callback built
    // above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory taken from the configuration decides which SQLite implementation backs the
    // helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observers of these four table names are notified on change; there are no shadow tables or
    // views to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "channel","message","channels_users_join","user");
  }

  @Override
  public void clearAllTables() {
    // Clearing runs several statements and a VACUUM, so it is refused on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Deferring foreign keys needs API 21; older versions switch them off instead
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        // SQLite ignores changes to foreign_keys inside a transaction, so the setting is switched
        // off before the transaction begins.
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // The deferral lasts only for this transaction and postpones reference checks until
        // commit, when all rows are gone, so the delete order cannot trip a constraint midway.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // While foreign keys are on, deleting channel first also cascades to message and
      // channels_users_join rows; the deletes that follow remove whatever remains.
      _db.execSQL("DELETE FROM `channel`");
      _db.execSQL("DELETE FROM `message`");
      _db.execSQL("DELETE FROM `channels_users_join`");
      _db.execSQL("DELETE FROM `user`");
      super.setTransactionSuccessful();
    } finally {
      // Ends the transaction whether or not the deletes succeeded; if setTransactionSuccessful did
      // not run, the deletes are rolled back.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        // Restores the foreign key setting that was switched off above on older releases.
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full checkpoint copies write-ahead log content back into the main database file; the
      // returned cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open; when it does run, it rebuilds the file to give freed space back.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ChannelDao channelDao() {
    // Double-checked lookup: the common path reads the volatile field without locking, and the
    // synchronized block ensures only one ChannelDaoImpl is built per database instance.
    if (channelDao != null) {
      return channelDao;
    } else {
      synchronized(this) {
        if(channelDao == null) {
          channelDao = new ChannelDaoImpl(this);
        }
        return channelDao;
      }
    }
  }

  @Override
  public MessageDao messageDao() {
    // Follows the same pattern for the MessageDao held in userDao.
    if (userDao != null) {
      return userDao;
    } else {
      synchronized(this) {
        if(userDao == null) {
          userDao = new MessageDaoImpl(this);
        }
        return userDao;
      }
    }
  }

  @Override
  public ChannelUserDao channelUserDao() {
    // Follows the same pattern; the ChannelUsersJoinDaoImpl receives this database and shares its
    // transactions and open helper.
    if (channelUsersJoinDao != null) {
      return channelUsersJoinDao;
    } else {
      synchronized(this) {
        if(channelUsersJoinDao == null) {
          channelUsersJoinDao = new ChannelUsersJoinDaoImpl(this);
        }
        return channelUsersJoinDao;
      }
    }
  }
}

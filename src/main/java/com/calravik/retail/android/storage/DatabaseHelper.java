/*
 * Opens one SQLite database lazily and builds or upgrades its schema from the migrations that
 * stores register. Stores call addMigration to add them. The first getDatabase call that opens a
 * database whose stored version is below the configured one runs every registered migration in
 * registration order and then stamps the configured version. Migrations added after that stamp do
 * not run for the same version. A lock guards opening, and the optional thread check limits
 * callers to a thread named plot that is not the main thread.
 */
package com.calravik.retail.android.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/* If enforceThread is set, the database may only be used from the "plot" thread and never
 * from the main thread.
 */


public final class DatabaseHelper {
	public final Lock lock = new ReentrantLock();
	public final Context context;
	public final boolean enforceThread;

	public final List<DatabaseMigration> migrations;
	public SQLiteDatabase database;
	public int version;
	public final String name;

	public DatabaseHelper(Context context, String databaseName, int version, boolean enforceThread) {
		this.version = version;
		this.name = databaseName;
		this.context = context;

		this.migrations = new ArrayList<>();
		this.enforceThread = enforceThread;
    }

	/**
	 * Reads the database field directly, so getDatabase must have been called first. When no
	 * transaction is open it does nothing; otherwise it marks the current transaction successful
	 * and ends it.
	 */
	public void commitTransaction(){
	    if(database.inTransaction()){
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

	public final void runMigrations(SQLiteDatabase db, int oldVersion) {

        // A stored version below 1 means a fresh database, so every migration's onCreate runs.
        // Otherwise each onUpgrade receives the old and configured versions and decides for itself
        // whether to change anything.
        if (oldVersion < 1) {
            for (DatabaseMigration migration : migrations) {
                migration.onCreate(db);
            }
        } else {
            int newVersion = version;
            for (DatabaseMigration migration : migrations) {
                migration.onUpgrade(db, oldVersion, newVersion);
            }
        }

        // Stamping the configured version afterwards keeps the next open from running the
        // migrations again.
        db.setVersion(version);
	}

	public void addMigration(final DatabaseMigration migration) {
	    migrations.add(migration);
    }

	public SQLiteDatabase getDatabase() {
		if (enforceThread && Looper.getMainLooper().getThread() == Thread.currentThread())
			throw new IllegalStateException("Cannot use DB from main thread");
		if (enforceThread && !Thread.currentThread().getName().equals("plot"))
			throw new IllegalStateException("Cannot use DB from a different thread");

		lock.lock();
		try {
			// The database is opened or reopened only while the lock is held, so two callers
			// cannot both open it and both run the migrations.
			if(database == null || !database.isOpen()) {
				database = context.openOrCreateDatabase(name, SQLiteDatabase.CREATE_IF_NECESSARY, null);
				int oldVersion = database.getVersion();
				if (oldVersion < version)
					runMigrations(database, oldVersion);

                // Foreign key enforcement is a per-connection setting in SQLite, so it is switched
                // on every time a connection is opened.
                database.execSQL("PRAGMA foreign_keys = ON;");
			}
			return database;
		} finally {
			lock.unlock();
		}
	}
}

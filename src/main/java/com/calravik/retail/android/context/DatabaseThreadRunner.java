/*
 * Runs database jobs one after another on a single background HandlerThread. enqueue lazily starts
 * the thread, appends the job to a lock-guarded queue and pings the handler. Each handler message
 * first tells any waiting listeners that the worker is up. It then drains the whole queue inside
 * one transaction, running each job through its cancel method, and afterwards commits and closes
 * the database. enqueueDelayed and post both need the handler, which exists only once the worker's
 * looper is prepared. Work handed to them before that point is dropped with a debug log.
 */
package com.calravik.retail.android.context;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.storage.DatabaseHelper;
import com.calravik.retail.android.internal.util.PlotLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class DatabaseThreadRunner implements BroadcastMarker {

    /**
     * Written on the worker thread and read from callers' threads; volatile makes the new handler
     * visible to them.
     */
    public volatile Handler handler;
    public final DatabaseHelper databaseHelper;
    /**
     * Created on the first enqueue, under lock, so only one worker thread is ever started.
     */
    public HandlerThread thread;
    /**
     * Guarded by lock. Jobs are taken from the head in the order they were added.
     */
    public final LinkedList<Cancellable> queue = new LinkedList<>();
    public final Object lock = new Object();
    public final Context context;
    /**
     * Maps a delayed task to the runnable that will enqueue it. It is written and cleared only on
     * the worker thread, through post and handleMessage.
     */
    public final HashMap<Cancellable, Runnable> pendingRunnables = new HashMap<>();
    /** Told once, on the worker thread, when it is up; guarded by listenerLock. */
    public final List<DataStoreListener> listeners = new ArrayList<>();
    public final Object listenerLock = new Object();

    /**
     * Enqueue operations to run off the UI thread
     */
    public DatabaseThreadRunner(DatabaseHelper dbHelper, Context context) {
        this.context = context;
        databaseHelper = dbHelper;
    }

    /**
     * Enqueue a job for immediate execution
     */
    public void enqueue(final Cancellable task) {
        Objects.requireNonNull(task);
        synchronized (lock) {
            if (thread == null) {
                thread = new WorkerThread();
                thread.start();
            }
            queue.add(task);
        }
        // make sure the queue gets processed after a while
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Enqueue a job for delay by delayMillis
     */
    public void enqueueDelayed(final Cancellable task, final int delayMillis) {
        Objects.requireNonNull(task);
        if (handler == null) {
            PlotLog.logDebug(context, EmptyOption.empty(), "BasicDatabaseThreadRunner", "Failed to schedule work: %s", task);
            return;
        }
        final Runnable tmp = new Runnable() {
            @Override
            public void run() {
                try {
                    enqueue(task);
                } catch (Exception e) {
                    PlotLog.logError(context, "BasicDatabaseThreadRunner", "Failed to perform delayed operation", e);
                }
            }
        };
        post(new Runnable() {
            @Override
            public void run() {
                pendingRunnables.put(task, tmp);
            }
        });
        handler.postDelayed(tmp, delayMillis);
    }

    /*
     * run on worker thread
     */
    public final void post(final Runnable runnable) {
        if (handler == null) {
            PlotLog.logDebug(context, EmptyOption.empty(), "BasicDatabaseThreadRunner", "Failed to run work");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    PlotLog.logError(context, "BasicDatabaseThreadRunner", "Failed to perform operation", e);
                }
            }
        });
    }

    public class WorkerThread extends HandlerThread {

        public WorkerThread() {
            // The worker thread is named "plot".
            super("plot");
        }

        @SuppressLint("HandlerLeak")
        @Override
        public void onLooperPrepared() {
            // Created on the worker thread itself, so the handler is bound to that thread's
            // looper. The message contents are ignored: any message drains the whole queue.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    synchronized (listenerLock) {
                        for (DataStoreListener listener : listeners) {
                            listener.onReady();
                        }
                        // Each listener is notified only once, then removed.
                        listeners.clear();
                    }
                    synchronized (lock) {
                        if (queue.isEmpty()) {
                            // Returning early here avoids opening the database and starting a
                            // transaction when there is no work.
                            return;
                        }
                    }
                    try {
                        final SQLiteDatabase db = databaseHelper.getDatabase();

                        // A transaction is begun only if none is open, so all jobs in this pass
                        // share one transaction.
                        if (!databaseHelper.database.inTransaction()) {
                            databaseHelper.database.beginTransaction();
                        }

                        try {
                            while (true) {
                                final Cancellable operation;

                                // Only the removal is done under lock. The job itself runs outside
                                // it, so other threads can keep enqueueing, and jobs added during
                                // the drain are picked up in this same pass.
                                synchronized (lock) {
                                    if (queue.isEmpty()) {
                                        break;
                                    }
                                    operation = queue.removeFirst();
                                }

                                // the operation's name is looked up but not used
                                if (operation instanceof NamedCancellable) {
                                    ((NamedCancellable) operation).getName();
                                } else {
                                    operation.getClass().getName();
                                }

                                // A delayed task that has reached the queue no longer needs its
                                // pending runnable entry.
                                pendingRunnables.remove(operation);
                                try {
                                    // Calling cancel is how a queued job is carried out. A failure
                                    // is logged and the loop moves on to the remaining jobs.
                                    operation.cancel();
                                } catch (Exception e) {
                                    PlotLog.logError(context, "BasicDatabaseThreadRunner", "Failed to perform operation", e);
                                }
                            }
                        } finally {
                            // commit and close the database so we don't leak it
                            synchronized (lock) {
                                // This runs even after a failure during the drain, so the
                                // transaction is committed and the connection closed on every pass
                                // that got a database.
                                if (db != null && db.isOpen()) {
                                    try {
                                        databaseHelper.commitTransaction();
                                        SQLiteDatabase openDatabase = databaseHelper.database;
                                        if (openDatabase != null && openDatabase.isOpen()) {
                                            databaseHelper.database.close();
                                        }
                                    } catch (Exception exception) {
                                        PlotLog.logError(context, "BasicDatabaseThreadRunner", "Failed to close DB connection", exception);
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Catching Throwable keeps the worker's looper alive after any error in a
                        // pass.
                        PlotLog.logError(context, "BasicDatabaseThreadRunner", "Unhandled exception in onPostExecute", e);
                    }
                }
            };

            // in case we queued before the thread was actually started, deque now.
            handler.sendEmptyMessage(0);
        }
    }
}

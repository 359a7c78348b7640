/*
 * Sends one broadcast and blocks a background thread until a reply with the given action arrives
 * or ten seconds pass. awaitResult registers this receiver, sends the request while holding the
 * lock and waits on the condition. onReceive takes the same lock, stores the reply's "value" list
 * and signals the waiter. The receiver is unregistered after the wait, whatever its outcome.
 */
package com.calravik.retail.android.internal.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Broadcast receiver that sends a broadcast and captures the result that is sent back. Unregisters
 * itself after waiting for the result.
 */
public final class CaptureReceiver extends BroadcastReceiver {

    public final Context context;

    public final String action;

    public final Intent intent;

    public final Lock lock = new ReentrantLock();

    public final Condition condition = lock.newCondition();

    public volatile List<Parcelable> result = null;

    public CaptureReceiver(Context context, String action, Intent intent) {
        this.context = context;
        this.action = action;
        this.intent = intent;
    }

    public Object awaitResult() {
        // registerReceiver is given no handler, so replies reach onReceive on the main thread; a
        // wait there would block the very delivery it waits for.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Cannot call this method from the main thread. Use a background thread or an AsyncTask to prevent blocking the main thread.");
        }

        IntentFilter intentFilter = new IntentFilter(action);
        // Registering before sending means a fast reply cannot arrive unheard.
        context.registerReceiver(this, intentFilter);

        lock.lock();
        try {
            // The broadcast goes out while the lock is held, so onReceive blocks on lock() until
            // await releases it, and the signal cannot come before the wait starts.
            context.sendBroadcast(intent);

            // Wait at most 10 seconds for the result broadcast.
            condition.await(10L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
        }

        context.unregisterReceiver(this);

        // A timeout, an interrupt or a failed onReceive leaves result null, which becomes an empty
        // list.
        List<Parcelable> captured = result;
        if (captured != null) {
            return captured;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        lock.lock();

        try {
            intent.setExtrasClassLoader(getClass().getClassLoader());
            result = intent.getParcelableArrayListExtra("value");
            condition.signalAll();
        } catch (Exception ex) {
            PlotLog.logError(context, "CaptureReceiver", "Unhandled exception", ex);
        } finally {
            lock.unlock();
        }
    }
}

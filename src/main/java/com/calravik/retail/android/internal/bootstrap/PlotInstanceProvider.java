/*
 * Lazily creates one shared BroadcastLockFactory from the application context and returns it on
 * every later call.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.content.Context;

import com.calravik.retail.android.internal.util.BroadcastLockFactory;
import com.calravik.retail.android.internal.util.LockFactory;

public class PlotInstanceProvider {
    public static final Object lock = new Object();

    public static LockFactory instance = null;

    public static LockFactory getInstance(Context context) {
        // The check and the creation happen under the lock, so concurrent first calls create only
        // one instance.
        synchronized (lock) {
            if (instance == null) {
                instance = new BroadcastLockFactory(context.getApplicationContext(), false);
            }
        }
        return instance;
    }
}

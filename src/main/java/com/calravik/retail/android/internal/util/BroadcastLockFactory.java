/*
 * Hands out partial wake locks wrapped in reference-counted handles, and registers each handle in
 * a shared id map so it can be looked up later. newLock takes the next id, creates the wake lock
 * and builds a LockHandle. The handle's constructor acquires the lock at once and posts an
 * 80-second timeout to the main thread. Callers then pair onStart and onComplete, and the final
 * onComplete releases the lock. The timeout logs a warning, dumps any debug trace, releases a lock
 * still held and drops the handle from the map. Each handle's own monitor guards its hold count
 * and trace, while ids are taken under the factory's lock.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.optional.EmptyOption;

import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An implementation for a lock factory that produces wake locks.
 */
public final class BroadcastLockFactory implements LockFactory {

    public final PowerManager powerManager;

    public final Context context;

    /**
     * When true, every handle records a stack trace for each init, increment and decrement, so a
     * lock that is still held at its timeout can be dumped.
     */
    public final boolean debugEnabled;

    /**
     * Bound to the main looper, so timeout callbacks run on the main thread whichever thread
     * created the handle.
     */
    public final Handler handler;

    /**
     * Synchronized map from id to handle. newLock puts entries, and only the 80-second timeout
     * callback removes them, so a handle stays findable until then even after it is released.
     */
    public Map<Integer, LockHandle> locksById;

    /**
     * Next id to hand out, starting at 0. It is read and bumped together under synchronized(this),
     * so two concurrent newLock calls get distinct ids.
     */
    public int nextLockId;

    public BroadcastLockFactory(Context context, boolean debugEnabled) {
        this.locksById = Collections.synchronizedMap(new HashMap<Integer, LockHandle>());
        this.nextLockId = 0;

        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.context = context;
        this.debugEnabled = debugEnabled;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * @return the registered handle, or null if no handle is registered under the id.
     */
    public CallCompletion getLock(int lock) {
        // Autoboxes the id and returns null for an id never issued or already removed by its
        // timeout.
        return locksById.get(lock);
    }

    /**
     * Creates and acquires a new wake lock that is released after 80 seconds if it was not closed before.
     *
     * @param tag Description of the lock used in log messages.
     * @return A closeable lock wrapper that also gets released after a timeout.
     */
    public CallCompletion newLock(String tag) {
        final int id;
        synchronized (this) {
            id = nextLockId;
            nextLockId += 1;
        }

        // PARTIAL_WAKE_LOCK keeps the CPU running without the screen. The name embeds the id, so
        // id 3 gives "Plot-3", while the caller's tag is kept separately for log messages.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "Plot-" + id);

        // The three-argument constructor acquires the lock and arms the 80-second timeout before
        // it returns, so the handle is already held when it is registered and returned.
        LockHandle handle = new LockHandle(wakeLock, tag, id);
        locksById.put(id, handle);
        return handle;
    }

    /**
     * One debug trace entry: the action (init, increment or decrement), the tag or comment passed
     * with it, and the stack captured at that moment.
     */
    public static final class LockEvent {
        public final String action;
        public final String detail;
        public final StackTraceElement[] stackTrace;

        public LockEvent(String action, String detail, StackTraceElement[] stackTrace) {
            this.action = action;
            this.detail = detail;
            this.stackTrace = stackTrace;
        }
    }

    /**
     * Reference-counted wake lock: it starts with one hold, onStart adds one and onComplete
     * removes one. Reaching zero releases it, and the timeout releases it anyway.
     */
    public final class LockHandle implements CallCompletion {

        public final PowerManager.WakeLock wakeLock;

        public final String tag;

        public final int id;

        /**
         * Guarded by monitor. Zero means closed, and any further onStart or onComplete then
         * throws.
         */
        public int holdCount = 1;

        public final Object monitor = new Object();

        /**
         * Created lazily by recordEvent only while debugging is enabled, and cleared by
         * releaseWakeLock, so a released lock's trace is never dumped.
         */
        public List<LockEvent> events = null;

        /**
         * Set when a release attempt or the timeout callback throws; from then on releaseWakeLock
         * returns without touching the wake lock.
         */
        public boolean broken = false;

        /**
         * Takes a caller-chosen timeout whose callback only releases the wake lock, with no
         * warning and no removal from the map. The fields are assigned before acquireWakeLock
         * because its init event reads tag.
         */
        public LockHandle(PowerManager.WakeLock wakeLock, String tag, long timeoutMilliseconds, int id) {
            this.wakeLock = wakeLock;
            this.tag = tag;
            this.id = id;

            // Release the wake lock when the timeout elapses.
            acquireWakeLock(wakeLock, timeoutMilliseconds, () -> releaseWakeLock());
        }

        public LockHandle(PowerManager.WakeLock wakeLock, String tag, int id) {
            this.wakeLock = wakeLock;
            this.tag = tag;
            this.id = id;

            // The callback fires even after a normal release. When holdCount is already zero, it
            // only drops the handle from the map.
            acquireWakeLock(wakeLock, 80_000L, () -> {
                try {
                    if (holdCount > 0) {
                        PlotLog.logWarning(context, "BroadcastLockFactory", "Lock not released on time: %s", tag);

                        synchronized (monitor) {
                        if (events != null) {
                            StringBuilder sb = new StringBuilder();
                            for (LockEvent e : events) {
                                StringBuilder trace = new StringBuilder();
                                for (StackTraceElement element : e.stackTrace) {
                                    trace.append(element.toString());
                                    trace.append("\n");
                                }
                                sb.append(String.format("Trace - %s - %s:%n%s%n", e.action, e.detail, trace.toString()));
                            }

                            PlotLog.logDebug(context, EmptyOption.empty(), "BroadcastLockFactory", "Lock %s:\n%s", tag, sb);
                        }
                        }

                        // While a debugger is attached, the overdue lock stays held, but the
                        // handle is still removed from the map below.
                        if (!Debug.isDebuggerConnected()) {
                            releaseWakeLock();
                        }
                    }

                    locksById.remove(id);
                } catch (Exception e) {
                    PlotLog.logError(context, "BroadcastLockFactory", "Failed to release lock after timeout", e);
                    broken = true;
                }
            });
        }

        @Override
        public int getPriority() {
            // The id doubles as the priority, so handles from later newLock calls report larger
            // values.
            return id;
        }

        @Override
        public void onStart(String tag) {
            // The event is recorded before the closed check, so a trace also shows a call that was
            // rejected.
            recordEvent("increment", tag);

            synchronized (monitor) {
                if (holdCount == 0) {
                    throw new IllegalStateException("Lock already closed: " + tag);
                }

                // A fresh handle at 1 goes to 2 here, and then needs two onComplete calls before
                // it is released.
                holdCount += 1;
            }
        }

        @Override
        public void onComplete(String comment) {
            recordEvent("decrement", comment);

            boolean release;
            synchronized (monitor) {
                if (holdCount == 0) {
                    throw new IllegalStateException("Lock already closed: " + tag);
                }

                holdCount -= 1;
                release = holdCount == 0;
            }

            // The release runs after the monitor is left. Only the call that took the count to
            // zero gets here, because later calls throw above.
            if (release) {
                releaseWakeLock();
            }
        }

        public final void acquireWakeLock(PowerManager.WakeLock wakeLock, long timeoutMilliseconds, Runnable timeoutCallback) {
            recordEvent("init", tag);

            // acquire without a timeout keeps the wake lock held until releaseWakeLock; the
            // handler post below supplies the time limit.
            wakeLock.acquire();

            handler.postDelayed(timeoutCallback, timeoutMilliseconds);
        }

        public final void recordEvent(String action, String detail) {
            // With debugging off nothing is stored, so events stays null and the timeout prints no
            // trace.
            if (!debugEnabled) {
                return;
            }

            synchronized (monitor) {
            if (events == null) {
                events = new ArrayList<>();
            }

            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            events.add(new LockEvent(action, detail, stackTrace));
            }
        }

        public final void releaseWakeLock() {
            if (broken) {
                // Something has already gone wrong, don't try to release this.
                return;
            }

            try {
                synchronized (monitor) {
                    // Dropping the trace first means a later timeout finds no events to print for
                    // this handle.
                    events = null;
                }

                // isHeld keeps release from being called on a lock that is no longer held, for
                // example when a short custom timeout and a final onComplete both try to release
                // it.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (RuntimeException e) {
                PlotLog.logError(context, "BroadcastLockFactory", "Failed to release lock", e);
                broken = true;
            }
        }
    }
}

package com.badoo.mobile.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for com.badoo.mobile:android-weak-handler (not served by the registry), with the members the
 * project calls. The message queue holds posted runnables only weakly; this handler holds them strongly
 * until they run or are removed, so nothing posted outlives the handler that posted it.
 */
public class WeakHandler {

    private final Handler handler;
    private final Set<Pending> pending = Collections.synchronizedSet(new HashSet<>());

    /** A handler on the calling thread's looper. */
    public WeakHandler() {
        this(Looper.myLooper());
    }

    public WeakHandler(Looper looper) {
        handler = new Handler(looper);
    }

    public final boolean post(Runnable r) {
        return handler.post(hold(r));
    }

    public final boolean postDelayed(Runnable r, long delayMillis) {
        return handler.postDelayed(hold(r), delayMillis);
    }

    public final Looper getLooper() {
        return handler.getLooper();
    }

    /** With a null token every pending runnable and message is removed. */
    public final void removeCallbacksAndMessages(Object token) {
        if (token == null) pending.clear();
        handler.removeCallbacksAndMessages(token);
    }

    private Runnable hold(Runnable r) {
        Pending p = new Pending(r);
        pending.add(p);
        return new WeakRunnable(p, pending);
    }

    private static final class Pending {
        final Runnable task;

        Pending(Runnable task) {
            this.task = task;
        }
    }

    private static final class WeakRunnable implements Runnable {
        private final WeakReference<Pending> pending;
        private final WeakReference<Set<Pending>> owner;

        WeakRunnable(Pending pending, Set<Pending> owner) {
            this.pending = new WeakReference<>(pending);
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void run() {
            Pending p = pending.get();
            Set<Pending> set = owner.get();
            if (p == null || set == null || !set.remove(p)) return;
            p.task.run();
        }
    }
}

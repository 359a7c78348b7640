package com.calravik.retail.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.calravik.retail.android.context.Cancellable;
import com.calravik.retail.android.executor.CachingLocationProvider;
import com.calravik.retail.android.internal.bootstrap.PlotInstanceProvider;
import com.calravik.retail.android.internal.bootstrap.PlotRuntime;
import com.calravik.retail.android.internal.bootstrap.QueuedPlotApi;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Helpers of the Plot tests: a fresh SDK per test, and waiting for its worker thread. */
public final class PlotTesting {
    private PlotTesting() {
    }

    /** Forgets the SDK singletons of the previous test, which held its application. */
    public static void reset() {
        PlotRuntime.instance = null;
        PlotRuntime.plotInterface = null;
        PlotRuntime.container = null;
        PlotRuntime.basicInterface = null;
        PlotInstanceProvider.instance = null;
        Plot.api = new QueuedPlotApi();
    }

    /** Lets the SDK read a fresh GPS fix at 52, 4, as a device with location permission would. */
    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        moveTo(52.0, 4.0);
    }

    /** The device's GPS reports a fresh fix at the given position. */
    static void moveTo(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /**
     * Lets time pass on the wall clock, which the SDK reads directly (Robolectric's clock doesn't
     * drive it): its stored match time and dwell ends move back, and its location cache ages.
     */
    static void passWallTime(int seconds) {
        execute("UPDATE settings SET value = value - ? WHERE key = 'PLOT_LAST_MATCH_TIMESTAMP'", seconds * 1000L);
        execute("UPDATE notification_dwelling SET expires = expires - ?", seconds);
        ((CachingLocationProvider) PlotRuntime.instance.locationSource).lastRequestTime -= seconds * 1000L;
    }

    /** Runs the main looper and the "plot" thread until both are idle. */
    public static void drain() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (PlotRuntime.instance == null || PlotRuntime.instance.asyncRunner == null) {
                return;
            }
            final CountDownLatch done = new CountDownLatch(1);
            PlotRuntime.instance.asyncRunner.enqueue(new Cancellable() {
                @Override
                public void cancel() {
                    done.countDown();
                }
            });
            try {
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a statement on the "plot" thread that owns the database. */
    static void execute(final String sql, final Object... args) {
        final CountDownLatch done = new CountDownLatch(1);
        PlotRuntime.instance.asyncRunner.enqueue(new Cancellable() {
            @Override
            public void cancel() {
                try {
                    PlotRuntime.instance.database.getDatabase().execSQL(sql, args);
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The first column of each row of a query, read on the "plot" thread that owns the database. */
    static List<String> query(final String sql, final String... args) {
        final List<String> rows = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        PlotRuntime.instance.asyncRunner.enqueue(new Cancellable() {
            @Override
            public void cancel() {
                try (Cursor cursor = PlotRuntime.instance.database.getDatabase().rawQuery(sql, args)) {
                    while (cursor.moveToNext()) {
                        rows.add(cursor.getString(0));
                    }
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return rows;
    }

    /** Lets the given time pass on the SDK's clock, so its delayed work runs, then drains. */
    static void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        drain();
    }

    /**
     * Drains until the condition holds, for work that crosses threads (HTTP), letting a second of
     * the SDK's clock pass each round so that its delayed work runs too.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            advance(Duration.ofSeconds(1));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

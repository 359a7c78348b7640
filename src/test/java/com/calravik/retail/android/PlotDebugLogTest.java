/*
 * Robolectric tests of the SDK's debug output after init on a FragmentActivity. One test covers
 * the log that Plot.api.start mails as a gzip attachment of an ACTION_SEND intent; the other
 * covers the console fragment, which shows the last match run in a WebView. setUp resets the SDK,
 * initializes it and drains pending work before each test.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.realemutua.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class PlotDebugLogTest {
    FragmentActivity activity;

    @Before
    public void setUp() {
        PlotTesting.reset();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Plot.init(activity);
        PlotTesting.drain();
    }

    @Test
    public void logLinesAreKeptAndMailedAsAGzip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Plot.api.start();
        // The first activity started is init's location permission request
        Intent[] mail = new Intent[1];
        // Started activities are taken one at a time until the ACTION_SEND one turns up. The
        // one-element array lets the lambda hand that intent out.
        PlotTesting.await(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && Intent.ACTION_SEND.equals(started.getAction())) {
                mail[0] = started;
            }
            return mail[0] != null;
        });
        Uri log = mail[0].getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI whose last path segment names the gzip file, so the test
        // reads that file straight from the cache directory.
        assertEquals("content://it.realemutua.plot.debuglogprovider/gzip/plotdebug.log.gz", log.toString());
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new FileInputStream(new File(app.getCacheDir(), log.getLastPathSegment())))) {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop; n is the number of
            // bytes to copy each time.
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        // The device information lines, then the SDK's own log lines of today
        assertTrue(text.toString(), text.toString().contains("plot_status: disabled"));
        assertTrue(text.toString(), text.toString().contains("Google Play Service dependencies unavailable"));
    }

    @Test
    public void theConsoleFragmentShowsTheLastMatchRun() {
        ConsoleFragment.NativeFragment console = ConsoleFragment.NativeFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, console).commitNow();
        SwipeRefreshLayout refresh = console.getView().findViewById(R.id.swipe_refresh);
        // The fragment is refreshing as soon as it is committed, before its data has loaded.
        assertTrue(refresh.isRefreshing());

        PlotTesting.await(() -> !refresh.isRefreshing());
        WebView page = console.getView().findViewById(R.id.plot_console_web_view);
        // Once refreshing stops, non-empty HTML passed to loadDataWithBaseURL shows the console
        // page was rendered.
        assertFalse(shadowOf(page).getLastLoadDataWithBaseURL().data.isEmpty());
    }
}

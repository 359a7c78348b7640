/*
 * Builds a pull-to-refresh console screen that shows location-tracking status as HTML in a
 * WebView. ConsoleFragment and NativeFragment both delegate to the static createView, which
 * inflates the layout, wires the refresh gesture, turns the spinner on and starts a first load.
 * loadConsole gets the tracking handler from PlotRuntime.container and queues a
 * NearestNotificationsTask on its notification sender. The task's listener receives a
 * MatchRunState and renders either the plain name text or a full page of check times, location and
 * per-geofence tables. It then loads that page on the UI thread and stops the spinner.
 */
package com.calravik.retail.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calravik.retail.android.context.DatabaseThreadRunner;
import com.calravik.retail.android.context.MatchRunHandler;
import com.calravik.retail.android.context.NearestNotificationsTask;
import com.calravik.retail.android.model.NotificationStatus;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.state.MatchRunState;
import com.calravik.retail.android.internal.bootstrap.PlotRuntime;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Outer fragment that shows the same view as NativeFragment by passing its hosting activity to
 * NativeFragment.createView.
 */
public final class ConsoleFragment extends Fragment {

    public static ConsoleFragment newInstance() {
        return new ConsoleFragment();
    }

    /**
     * Create the view containing the console.
     *
     * @param inflater The layout inflater
     * @param container The container of the fragment
     * @param savedInstanceState The state of the fragment
     * @return A view containing the console
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The hosting activity serves both as the context for the runtime lookup and as the target
        // for posting the rendered page back to the UI thread.
        return NativeFragment.createView(inflater, container, getActivity());
    }

    /**
     * Shows the native Console Fragment
     */
    public static final class NativeFragment extends Fragment {
        public static NativeFragment newInstance() {
            return new NativeFragment();
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {
            return createView(inflater, container, this.getActivity());
        }

        /**
         * The refresh listener is registered and the spinner turned on before the first load, so
         * the load's completion, which sets refreshing to false, clears a spinner that is already
         * showing.
         */
        public static View createView(final LayoutInflater inflater, final ViewGroup container,
                                      final Activity activity) {
            final View view = inflater.inflate(R.layout.plot_console_fragment, container, false);
            final WebView webView = (WebView) view.findViewById(R.id.plot_console_web_view);
            final SwipeRefreshLayout refreshLayout =
                    (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);

            registerRefreshListener(webView, activity, refreshLayout);
            refreshLayout.setRefreshing(true);
            loadConsole(webView, activity, refreshLayout);

            // Plain default clients are set so that pages and links open inside this WebView
            // instead of being handed to another app.
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient());
            return view;
        }

        /**
         * Each pull gesture reruns loadConsole with the same WebView, activity and layout, so a
         * refresh rebuilds and replaces the whole page.
         */
        public static void registerRefreshListener(final WebView webView,
                                                   final Activity activity,
            final SwipeRefreshLayout refreshLayout) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadConsole(webView, activity, refreshLayout);
                }
            });
        }

        /**
         * Rendering happens in the listener, not here: this method only builds the listener and,
         * when tracking is enabled, enqueues the task on the handler's notificationSender. The
         * sender is cast to DatabaseThreadRunner, so it must be one or the cast throws.
         */
        public static void loadConsole(final WebView webView, final Activity activity,
                                       final SwipeRefreshLayout refreshLayout) {
            // Called before PlotRuntime.container is read; its return value is not used here.
            PlotRuntime.getInterface(activity);
            final MatchRunHandler trackingService = PlotRuntime.container.getTrackingService();
            final MatchRunHandler.MatchRunListener listener = new MatchRunHandler.MatchRunListener() {
                public void onMatchRun(final MatchRunState state) {
                    final String html;
                    // With no nearby notifications the page content is just the state's name text,
                    // loaded as is without the HTML template or stylesheet.
                    if (state.notifications.isEmpty()) {
                        html = state.name.get();
                    } else {
                        // formatTime turns each absent date into an empty string, which leaves
                        // that value column blank on the page.
                        final String geofenceDate = formatTime(state.geofenceDate);
                        final String beaconDate = formatTime(state.beaconDate);
                        final String externalDate = formatTime(state.externalDate);
                        final String lastUpdate = formatTime(state.lastFullUpdate);
                        final String lastQuickUpdate = formatTime(state.lastQuickUpdate);
                        // Latitude and longitude are joined by a comma, for example 52.1 and 4.3
                        // give "52.1,4.3"; with no status, both this and the accuracy field are
                        // blank.
                        final String lastKnownLatLon = state.status.isEmpty() ? "" :
                                state.status.get().latitude + "," + state.status.get().longitude;
                        // Accuracy is rounded to whole metres, for example 12.6 becomes "13m".
                        final String accuracy = state.status.isEmpty() ? "" :
                                Math.round(state.status.get().accuracy) + "m";
                        final Collection<NotificationStatus> currentlyNearNotifications
                                = state.notifications.get();

                        // Each nearby notification adds one header row spanning both columns and
                        // then six label/value rows. All of them go into the single table that
                        // fills the %9$s slot.
                        final StringBuilder currentlyNearBuilder = new StringBuilder();
                            for (NotificationStatus currentlyNearNotification
                                    : currentlyNearNotifications) {
                                final String title = String.format(Locale.US,
                                        "<tr>\n"
                                                + "    <th colspan=\"2\">%1$s</th>\n"
                                                + "    </tr>\n",
                                        currentlyNearNotification.geofenceName);
                                // The distance to the edge is distance minus match range. With
                                // distance 120 and range 100 it is 20. With distance 80 and range
                                // 100 it is -20, which is shown as "20m (inside)". Without a
                                // match range the value is blank.
                                int distanceToEdge = -1;
                                if (currentlyNearNotification.matchRange.isPresent()) {
                                    distanceToEdge = currentlyNearNotification.distance -
                                            currentlyNearNotification.matchRange.get();
                                }

                                // The nested conditional picks a blank cell when there is no match
                                // range, the negated value with "(inside)" when the edge distance
                                // is negative, and otherwise the int distanceToEdge itself.
                                final String distance = PlotUtils.tableRow("Distance to edge",
                                        !currentlyNearNotification.matchRange.isPresent() ? ""
                                                : distanceToEdge < 0
                                                ? "" + -distanceToEdge + "m (inside)"
                                                : distanceToEdge);
                                currentlyNearBuilder.append(title).append(distance)
                                        .append(PlotUtils.tableRow("Region type", currentlyNearNotification.regionType))
                                        .append(PlotUtils.tableRow("Trigger type", currentlyNearNotification.triggerType))
                                        .append(PlotUtils.tableRow("Notification message", currentlyNearNotification.message))
                                        .append(PlotUtils.tableRow("Last received", currentlyNearNotification.lastReceived))
                                        .append(PlotUtils.tableRow("Notification status", currentlyNearNotification.reason));
                            }

                        // Arguments fill the template in order: %1$s takes the stylesheet, %2$s to
                        // %4$s the geofence, beacon and external check times, %5$s and %6$s the
                        // location and accuracy, %7$s and %8$s the full and quick update times,
                        // and %9$s the notification rows.
                        html = String.format(Locale.US,
                                "<!doctype html>\n"
                                        + "<html>\n"
                                        + "<head>\n"
                                        + "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                                        + "  <title>Location Console</title>\n"
                                        + "  <style>%1$s</style>\n"
                                        + "</head>\n"
                                        + "<body>\n"
                                        + "<br>   <div class=\"row\">\n"
                                        + "       <div class=\"column\">Last Geofence check:</div>\n"
                                        + "       <div class=\"column\">%2$s</div>\n"
                                        + "   </div>   <div class=\"row\">\n"
                                        + "       <div class=\"column\">Last Beacon check:</div>\n"
                                        + "       <div class=\"column\">%3$s</div>\n"
                                        + "   </div>   <div class=\"row\">\n"
                                        + "       <div class=\"column\">Last External region check:</div>\n"
                                        + "       <div class=\"column\">%4$s</div>\n"
                                        + "   </div><br>   <div class=\"row\">\n"
                                        + "       <div class=\"column\">Last location:</div>\n"
                                        + "       <div class=\"column\">%5$s</div>\n"
                                        + "   </div>   <div class=\"row\">\n"
                                        + "       <div class=\"column\">Last location accuracy:</div>\n"
                                        + "       <div class=\"column\">%6$s</div>\n"
                                        + "   </div><br>   <div class=\"row\">\n"
                                        + "       <div class=\"column\">Last full update:</div>\n"
                                        + "       <div class=\"column\">%7$s</div>\n"
                                        + "   </div>   <div class=\"row\">\n"
                                        + "       <div class=\"column\">Last quick update:</div>\n"
                                        + "       <div class=\"column\">%8$s</div>\n"
                                        + "   </div><br>"
                                        + "  <table class=\"location-status\">\n"
                                        + "  %9$s\n"
                                        + "  </table>\n"
                                        + "</body>\n"
                                        + "\n"
                                        + "</html>",
                                "body {\n"
                                        + "    font-family: Roboto, sans-serif;\n"
                                        + "    width: 100%; \n"
                                        + "    margin: 0px;"
                                        + "  }\n"
                                        + "  table {\n"
                                        + "    border-collapse:separate;\n"
                                        + "    border-spacing: 0 1em;\n"
                                        + "  }\n"
                                        + ".row {\n"
                                        + "    display: flex;\n"
                                        + " }\n"
                                        + ".column {\n"
                                        + "    flex: 50%;\n"
                                        + "    margin-left: 5px;"
                                        + "}"
                                        + "  .location-status {\n"
                                        + "    width: 100%;\n"
                                        + "    overflow-wrap: break-word; \n"
                                        + "    background-color: #f8f9fa;\n"
                                        + "    border: 1px solid #eaecf0;\n"
                                        + "    margin-bottom: 5px;\n"
                                        + "    border-collapse: collapse; \n"
                                        + "  }\n"
                                        + "  .location-status th[colspan=\"2\"] {\n"
                                        + "    color: white;\n"
                                        + "    text-align: center;\n"
                                        + "    background: #FE6B0C;\n"
                                        + "  }\n"
                                        + "  .location-status td {\n"
                                        + "    padding: 7px 10px;\n"
                                        + "    overflow-wrap: break-word;\n"
                                        + "    border-bottom: 1px solid #eaecf0;\n"
                                        + "  }\n"
                                        + "  .location-status th {\n"
                                        + "    padding: 7px 10px;\n"
                                        + "    width: 100px;\n"
                                        + "    font-weight: bold;\n"
                                        + "    vertical-align: top;\n"
                                        + "    text-align: left;\n"
                                        + "    border-bottom: 1px solid #eaecf0;\n"
                                        + "  }\n"
                                        + "  .location-status tr:last-child th {\n"
                                        + "    border-bottom: 0px;\n"
                                        + "  }\n"
                                        + "  .location-status tr:last-child td {\n"
                                        + "    border-bottom: 0px;\n"
                                        + "  }",
                                geofenceDate, beaconDate, externalDate, lastKnownLatLon, accuracy,
                                lastUpdate, lastQuickUpdate, currentlyNearBuilder.toString());
                    }
                    // The page is loaded via runOnUiThread because WebView and view methods must
                    // be called on the UI thread. The same step stops the spinner started by
                    // createView or by the pull gesture.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // A null base URL loads the page with no origin of its own. The HTML
                            // is passed as a string with its MIME type and UTF-8 encoding.
                            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }
            };
            // When tracking is disabled, no task is queued and the listener never runs, so nothing
            // here loads a page or clears the refresh spinner.
            if (trackingService.enabled) {
                final NearestNotificationsTask task =
                        new NearestNotificationsTask(trackingService, listener);
                ((DatabaseThreadRunner) trackingService.notificationSender).enqueue(task);
            }
        }

        /**
         * Returns an empty string for an absent date. Otherwise it formats with the pattern
         * hour:minute:second, short month name, day and four-digit year, using a new DateFormat
         * from PlotUtils on each call.
         */
        public static String formatTime(final Option<Date> date) {
            if (date.isEmpty()) {
                return "";
            }
            final DateFormat sdf = PlotUtils.createDateFormat("HH:mm:ss MMM d yyyy");
            return sdf.format(date.get());
        }
    }

}

/*
 * Sends one HTTP request per execute call over HttpURLConnection and turns each outcome into an
 * HttpResult rather than an exception. execute may start a Firebase HTTP metric, stored in the
 * monitor under the request. It then configures the connection with timeouts, the userAgent
 * string, a version header, no keep-alive, caller headers, Basic credentials and a JSON body. Next
 * it reads the status: 2xx bodies go through the caller's ResponseParser, and other codes become a
 * DetailedException. Every exit path reports to the monitor, and a connection that was opened is
 * disconnected in the finally block.
 */
package com.calravik.retail.android.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.calravik.retail.android.error.DetailedException;
import com.calravik.retail.android.monitoring.PerformanceMetrics;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public final class HttpClient implements HttpExecutor {

    private final static String UTF_8 = "UTF-8";
    private static final String CLOSE = "close";

    /**
     * Both timeouts are kept in seconds and converted to milliseconds when execute configures the
     * connection.
     */
    public final int readTimeoutSeconds;
    public final int connectTimeoutSeconds;

    public final Context context;
    public final String version;
    public final String productName;
    /**
     * Supplies the enabled flag and the per-request metric map that execute fills; execute later
     * passes the same request to completeHttpMetric or stopHttpMetric.
     */
    public final PerformanceMetrics monitor;

    public HttpClient(final Context ct, final int readTimeoutSeconds, final int connectTimeoutSeconds, final String version, final String productName, final PerformanceMetrics monitor) {
        this.context = ct;
        this.readTimeoutSeconds = readTimeoutSeconds;
        this.connectTimeoutSeconds = connectTimeoutSeconds;
        this.version = version;
        this.productName = productName;
        this.monitor = monitor;
    }

    /**
     * Network, HTTP and parse failures come back as a failed HttpResult with the exception set;
     * success is true only for a 2xx status whose body the parser read.
     */
    public final <T> HttpResult<T> execute(final HttpRequest request, final ResponseParser<T> parser) {

        // Start a Firebase HTTP metric for this request, if monitoring is enabled
        try {
            // Metric setup sits in its own try, so a failure there, such as a URI that cannot
            // become a URL, does not stop the request itself.
            if (this.monitor.enabled) {
                final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(request.uri.toURL(), request.method.name());
                metric.start();
                this.monitor.httpMetrics.put(request, metric);
            }
        } catch (final Exception e) {
            e.getMessage();
        }

        HttpURLConnection connection;
        try {
            // An IOException while opening returns early, before the try whose finally
            // disconnects, because no connection exists yet.
            connection = (HttpURLConnection) request.uri.toURL().openConnection();
        } catch (final IOException exception) {
            this.monitor.completeHttpMetric(request, EmptyOption.<HttpResponse<T>>empty());
            final HttpResult<T> result = new HttpResult<>(false, EmptyOption.<HttpResponse<T>>empty(), new SomeOption<Exception>(exception));
            return result;
        }

        int responseCode = 0;

        try {

            connection.setRequestMethod(request.method.toString());
            // Seconds become milliseconds here, so a readTimeoutSeconds of 30 gives 30000.
            connection.setReadTimeout(this.readTimeoutSeconds * 1000);
            connection.setConnectTimeout(this.connectTimeoutSeconds * 1000);

            connection.setRequestProperty("user-agent", userAgent());
            connection.setRequestProperty("x-plot-version", version);
            // Disable keep-alive
            try {
                // Any failure setting this header is ignored, so the caller headers below are
                // still applied.
                connection.setRequestProperty("connection", CLOSE);
            } catch (final Exception e) {

            }

            // Set all header attributes
            for (final Map.Entry<String, String> header : request.headers.entrySet()) {
                // Caller headers are set after the fixed ones, so a caller entry with the same
                // key, such as user-agent, replaces the earlier value.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            // Set credentials, if present
            if (!request.credentials.isEmpty()) {
                final HttpRequest.Credentials credentials = request.credentials.get();

                // For username user and password pw, the value is Basic followed by the Base64 of
                // the UTF-8 bytes of user:pw; NO_WRAP keeps it on one header line.
                final String header = credentials.username + ":" + credentials.password;

                final String encoded = "Basic " + Base64.encodeToString(header.getBytes(UTF_8), Base64.NO_WRAP);
                connection.setRequestProperty("Authorization", encoded);
            }

            // JSON body provided?
            if (!request.body.isEmpty()) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-type", "application/json");

                final String message = request.body.get();
                final byte[] messageBytes = message.getBytes(UTF_8);

                // The declared length is the UTF-8 byte count, not the character count: a body of
                // é is one character but two bytes. This mode must be set before getOutputStream
                // is called.
                connection.setFixedLengthStreamingMode(messageBytes.length);

                final OutputStream output = connection.getOutputStream();
                output.write(messageBytes);
            }

            connection.getRequestMethod();
            connection.getURL().toString();

            // Reading the status sends the request and waits for the reply; connection and timeout
            // failures thrown here land in the catch below.
            responseCode = connection.getResponseCode();

            final Map<String, List<String>> headers = connection.getHeaderFields();

            // Only 200 through 299 count as success, so a 304 or a 404 takes the error branch.
            if (responseCode >= 200 && responseCode < 300) {

                InputStream inputStream = connection.getInputStream();

                T body = parser.parse(inputStream);

                final HttpResponse<T> response = new HttpResponse<>(responseCode, body, headers);

                this.monitor.completeHttpMetric(request, new SomeOption<HttpResponse<T>>(response));

                return new HttpResult<>(
                    true,
                    new SomeOption<HttpResponse<T>>(response),
                    EmptyOption.<Exception>empty());

            } else {

                final InputStream error = connection.getErrorStream();
                final String plotErrorCode = connection.getHeaderField("X-Plot-ErrorCode");
                final String plotErrorMessage = connection.getHeaderField("X-Plot-ErrorMessage");

                final String prefix;
                // The X-Plot pair is used only when both headers are present; otherwise the prefix
                // falls back to the status, for example HTTP code: 503.
                if (plotErrorCode != null && plotErrorMessage != null) {
                    prefix = "Plot error: " + plotErrorCode + " - " + plotErrorMessage;
                } else {
                    prefix = "HTTP code: " + connection.getResponseCode();
                }

                String errorString = StringResponseParser.INSTANCE.parse(error);
                // The error body is cut to its first 1024 characters, so a 3000-character error
                // page keeps only its start in the exception message.
                if (errorString.length() > 1024) {
                    errorString = errorString.substring(0, 1024);
                }

                final DetailedException exception = new DetailedException(prefix + "\n" + errorString);
                this.monitor.stopHttpMetric(request, responseCode, exception);

                return new HttpResult<>(
                    false,
                    EmptyOption.<HttpResponse<T>>empty(),
                    new SomeOption<Exception>(exception));
            }

        } catch (final Exception exception) {

            this.monitor.completeHttpMetric(request, EmptyOption.<HttpResponse<T>>empty());
            final HttpResult<T> result = new HttpResult<>(false, EmptyOption.<HttpResponse<T>>empty(), new SomeOption<Exception>(exception));

            return result;
        } finally {
            // Runs after each return inside the try, so every configured connection is released
            // whatever the outcome.
            connection.disconnect();
        }
    }

    /**
     * @return e.g. "MyApp/1.0 PlotAndroid/28 (com.example.app; 1.0; 10)"
     */
    public final String userAgent() {

        // Strip all characters except alphanumerics and dots
        final String s = version.replaceAll("[^A-Za-z0-9.]", "");
        // Only letters, digits and dots survive from version, so version 1.0 beta! with
        // productName Shop gives Shop/1.0beta.
        String appAgent = productName + "/" + s;

        int apiVersion = android.os.Build.VERSION.SDK_INT;
        String platformAgent = "PlotAndroid/" + apiVersion;

        String appPackage = null;
        String appVersion = null;
        // Stays -1 when the package lookup throws; package and version then fall back to unknown
        // below.
        String appBuild = "-1";

        try {
            appPackage = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(appPackage, 0);
            appVersion = info.versionName;
            // The long version code exists from API 28 on; older releases only have the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= 28) {
                appBuild = Long.toString(info.getLongVersionCode());
            } else {
                appBuild = Integer.toString(info.versionCode);
            }
        } catch (Exception e) {
            e.toString();
        }

        appPackage = appPackage == null ? "unknown" : appPackage;
        // Strip all non-alphanumeric characters except "." or "-"
        appVersion = appVersion == null ? "unknown" : appVersion;
        appVersion = appVersion.replaceAll("[^A-Za-z0-9\\-.]", "");

        String bundleAgent = appPackage + "; " + appVersion + "; " + appBuild;

        return appAgent + " " + platformAgent + " (" + bundleAgent + ")";
    }

    /**
     * Returned by execute: success with a response, or failure with an exception and no response.
     */
    public static class HttpResult<T> {

        public final boolean success;
        public final Option<HttpResponse<T>> response;
        public final Option<Exception> error;

        public HttpResult(final boolean success, final Option<HttpResponse<T>> response, Option<Exception> error) {

            // Only failures are checked: success false with an empty error throws
            // IllegalArgumentException.
            if (!success && error.isEmpty()) {
                throw new IllegalArgumentException("Exception must be set on failure");
            }

            this.success = success;
            this.response = response;
            this.error = error;
        }
    }
}

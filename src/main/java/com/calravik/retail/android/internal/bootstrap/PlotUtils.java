/*
 * Collects static helpers used across the SDK: string and option conversions, argument checks,
 * Intent delivery, loading configuration from assets, decoding gzip/Base64 server messages into
 * Schedule buffers, building the JSON update request, reflective resource lookups and ordering of
 * notifications. Incoming broadcast Intents enter through handleBroadcastIntent, which takes a
 * lock-backed completion and queues work that calls dispatchIntent and then signals completion.
 * Outgoing notification and location updates go through sendNotificationRefresh, which
 * package-qualifies the action and hands the Intent to startReceiver; startReceiver constructs the
 * receiver class and posts it to the main thread. The class keeps no state of its own and reads
 * shared runtime state from PlotRuntime.instance.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StrictMode;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.core.BroadcastCall;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.device.AppInfo;
import com.calravik.retail.android.context.DatabaseThreadRunner;
import com.calravik.retail.android.context.NamedCancellable;
import com.calravik.retail.android.context.NotificationLoadCallback;
import com.calravik.retail.android.context.NotificationsLoadedCallback;
import com.calravik.retail.android.error.WrappedException;
import com.calravik.retail.android.launch.ActivityLauncher;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.core.tables.Schedule;
import com.calravik.retail.android.model.Location2;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TimestampedString;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.settings.ConfigEntry;
import com.calravik.retail.android.settings.ResendPolicy;
import com.calravik.retail.android.settings.ServerConfig;
import com.calravik.retail.android.state.FlaggedPair;
import com.calravik.retail.android.internal.util.LockFactory;
import com.calravik.retail.android.internal.util.BroadcastLockFactory;
import com.calravik.retail.android.internal.util.PlotLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Miscellaneous utility methods. */
public class PlotUtils {

	/** Creates a date format in a fixed format and locale. */
	public static SimpleDateFormat createDateFormat(String format) {
		// Locale.US keeps digits and month names the same whatever locale the device uses, so
		// formatted and parsed text stays stable.
		return new SimpleDateFormat(format, Locale.US);
	}

	/** Creates a date format in the default format (<tt>yyyy-MM-dd HH:mm:ss Z</tt>) and a fixed locale. */
	public static SimpleDateFormat createDefaultDateFormat() {
		return createDateFormat("yyyy-MM-dd HH:mm:ss Z");
	}

	public static String safeToString(Object obj) {
		// Gives the literal text "null" instead of throwing when obj is null.
		return obj != null ? obj.toString() : "null";
	}

	public static <T> Option<T> optionalOf(T val) {
		// A null value becomes the empty option, so callers can turn nullable results into Option
		// without their own checks.
		return val != null ? new SomeOption<T>(val) : EmptyOption.<T>empty();
	}

	public static String tableRow(String key, Object val) {
		// A null value produces an empty cell, and the value is passed through Html.escapeHtml
		// before it goes into the row.
		String valStr = val != null ? val.toString() : "";
		return String.format(Locale.US, "<tr>\n" +
				"      <th>%1$s:</th>\n" +
				"      <td>%2$s</td>\n" +
				"    </tr>", key, Html.escapeHtml(valStr));
	}

	public static String optionalToString(Option<?> opt) {
		// An empty option prints as "(undefined)"; otherwise the contained value's own toString is
		// used.
		return opt.isEmpty() ? "(undefined)" : opt.get().toString();
	}

	public static String collectionToString(Collection<?> val) {
		// Null prints as "(null)", unlike safeToString's "null".
		if (val == null)
			return "(null)";

		StringBuilder sb = new StringBuilder();

		sb.append('[');
		boolean first = true;

		// Items are joined with a bare comma and no space, so a list of 1 and 2 gives "[1,2]" and
		// an empty collection gives "[]".
		for (Object item : val) {
			if (first)
				first = false;
			else
				sb.append(",");

			sb.append(item);
		}

		sb.append(']');

		return sb.toString();
	}

	/**
	 * Formats entries in the map's own iteration order; for example a map of a to 1 and b to 2
	 * gives "{a: 1, b: 2}".
	 */
	public static String mapToString(Map<?,?> val) {
		if (val == null)
			return "(null)";

		StringBuilder sb = new StringBuilder();

		sb.append('{');
		boolean first = true;

		for (Map.Entry<?, ?> entry : val.entrySet()) {
			if (first)
				first = false;
			else
				sb.append(", ");

			sb.append(entry.getKey());
			sb.append(": ");
			sb.append(entry.getValue());
		}

		sb.append('}');

		return sb.toString();
	}

	/** Handles broadcast Intents sent by the Intent dispatching mechanism. */
	public static void handleBroadcastIntent(final String tag, final Context context, final Intent intent) {
		// Any exception raised while setting up the work is logged and swallowed, so the broadcast
		// caller never sees a failure.
		try {
			BaseBridge dispatchTarget = PlotRuntime.getInterface(context);
			LockFactory lockFactory = PlotInstanceProvider.getInstance(context);

			final String rawActionName = intent.getAction();
			final String lockName = "Handler: " + rawActionName;
			// The completion comes from the lock factory under the name "Handler: <action>", and
			// the same name is passed back to onComplete once dispatch ends.
			final CallCompletion completion = ((BroadcastLockFactory) lockFactory).newLock(lockName);
			final BaseBridge bridge = dispatchTarget;

			// The cast fails with ClassCastException, and the null check with
			// NullPointerException, if the bridge is not a non-null ContainerImpl; both land in
			// the catch below.
			Objects.requireNonNull((PlotRuntime.ContainerImpl) bridge);
			DatabaseThreadRunner asyncRunner = PlotRuntime.instance.asyncRunner;

			NamedCancellable asyncEntryPoint =
					new NamedCancellable() {
						@Override
						public String getName() {
							return "BroadcastHandlerEntryPoint: " + intent.getAction();
						}

						@Override
						public void cancel() {
							try {
								PlotUtils.dispatchIntent(tag, intent, bridge, completion);
							} finally {
								completion.onComplete(lockName);
							}
						}
					};

			// Dispatch happens later on the runner's thread, not inside this call.
			asyncRunner.enqueue(asyncEntryPoint);
		}
		catch (Exception ex) {
			PlotLog.logError(context, tag, "Failed to handle Intent", ex);
			return;
		}
	}

	/** Dispatches the provided Intent to any client code waiting for it */
	public static void dispatchIntent(
			String tag,
			Intent intent,
			BaseBridge bridge,
			CallCompletion completion) {

		String rawActionName = intent.getAction();
		// The bridge only has its type checked here; the handler itself is read from the shared
		// PlotRuntime.instance client registry, keyed by the raw, unqualified action.
		Objects.requireNonNull((PlotRuntime.ContainerImpl) bridge);
		IntentHandler userHandler = (IntentHandler) PlotRuntime.instance.clientRegistry.get(rawActionName);
		Option<IntentHandler> handler = optionalOf(userHandler);

		// When no handler is registered for the action, the Intent is dropped and the completion
		// is not touched here.
		if (handler.isEmpty()) {
			intent.getAction();
		}
		else {
			intent.getAction();
			handler.get().getClass().getName();

			// The handler receives the completion so it can report when its own possibly
			// asynchronous work finishes.
			handler.get().handle(intent, completion);
		}
	}

	/** Returns an optional String object from the given value. */
	public static Option<String> toOptionalString(String str) {
		// Both null and "" become the empty option, so an empty string is never carried as a
		// present value.
		return isNullOrEmpty(str) ? EmptyOption.<String>empty() :
				new SomeOption<String>(str);
	}

	/** Returns an optional integer that is only present if the given value is positive. */
	public static Option<Integer> toOptionalPositive(int val) {
		// Zero and negative numbers give the empty option; for example 0 is empty and 5 is
		// present.
		return val <= 0 ? EmptyOption.<Integer>empty() :
				new SomeOption<Integer>(val);
	}

	/**
	 * @return {@code true} if the string is null or empty
	 */
	public static boolean isNullOrEmpty(String str) {
		return str == null || "".equals(str);
	}

	/**
	 * Throws {@link IllegalArgumentException} if provided string is null or empty.
	 * @throws IllegalArgumentException
	 */
	public static void checkNotEmpty(String value, String name) throws IllegalArgumentException {
		// The message quotes the name it is given; checkNotEmpty("", "title") throws with "'title'
		// may not be null or empty.".
		if (isNullOrEmpty(value))
			throw new IllegalArgumentException("'" + name + "' may not be null or empty.");
	}

	/**
	 * Throws {@link java.lang.NullPointerException} if provided value is null.
	 * @throws NullPointerException
	 */
	public static void requireNonNull(Object value, String name) throws NullPointerException {
		if (value == null) {
			// Unlike checkNotNull below, the message names the offending argument.
			throw new NullPointerException("'" + name + "' may not be null.");
		}
	}

	/** Throws {@link java.lang.NullPointerException} if provided value is null. */
	public static void checkNotNull(Object value) {
		Objects.requireNonNull(value);
	}

	/** Dispatches the given Intent Runnable to the appropriate BroadcastHandler. */
	public static void startReceiver(String logName, final CallCompletion completion, Intent intent, Option<Class<?>> class_, final Context context) {
		// A null or empty class option does nothing: no receiver is built and the completion is
		// never started.
		if (class_ != null && !class_.isEmpty()) {
			BroadcastReceiver receiver;

			try {
				// The receiver is run on the application's main thread.
				receiver = (BroadcastReceiver) class_.get().getConstructor().newInstance();
				// The handler is bound to the main looper, so the receiver runs on the main
				// thread, as framework-delivered broadcasts do.
				Handler mainThreadHandler = new Handler(context.getMainLooper());

				// onStart is reached only after the constructor call succeeds, so a failed
				// construction never leaves a started completion behind.
				if (completion != null)
					completion.onStart(logName);

				BroadcastCall broadcastRunnable = new BroadcastCall(receiver, context, intent, completion, logName);
				// The receiver is called directly through BroadcastCall rather than through
				// Context.sendBroadcast, so only the one resolved class receives the Intent.
				mainThreadHandler.post(broadcastRunnable);
			} catch (Exception ex) {
				PlotLog.logError(context, logName, "Failed to construct BroadcastReceiver", ex);
				return;
			}
		}
	}

	/** Sends the plot.NearestNotificationsLoaded Intent. */
	public static void notifyNearestNotificationsLoaded(List<Notification2> nearbyNotifications, Context context, CallCompletion completion) {
		ArrayList<Parcelable> parcelableList = new ArrayList<Parcelable>();

		for (Notification2 n : nearbyNotifications) {
			// Each notification is wrapped as a FilterableNotification through the shared factory,
			// so it can travel as a Parcelable extra.
			FilterableNotification.FilterableNotificationFactory factory = (FilterableNotification.FilterableNotificationFactory) FilterableNotification.FACTORY;
			parcelableList.add(factory.create(n, null, 0, 0));
		}

		String action = "plot.NearestNotificationsLoaded";
		// The location option is empty, so sendNotificationRefresh attaches the list under the
		// "notifications" extra.
		PlotUtils.sendNotificationRefresh(action, context, EmptyOption.<Parcelable>empty(), new SomeOption<ArrayList<Parcelable>>(parcelableList), completion);
	}

	/** Sends an intent notifying clients about the current geolocated notifications. */
	public static void sendNotificationRefresh(
			String action,
			Context context,
			Option<Parcelable> location,
			Option<ArrayList<Parcelable>> filterableNotifications,
			CallCompletion completion
	) {
		// Without a context there is nothing to send, so the call is silently dropped and the
		// completion is never started.
		if (context == null)
			return;

		String fqAction = packageQualifiedAction(context, action);
		Intent intent = new Intent(fqAction);
		// Setting the package limits the Intent to this application.
		intent.setPackage(context.getPackageName());

		// A present location takes precedence; the notifications list is attached only when no
		// location is given.
		if (location.isPresent()) {
			intent.putExtra("location", location.get());
		}
		else {
			intent.putParcelableArrayListExtra("notifications", filterableNotifications.get());
		}

		PlotLog.logDebug(context, EmptyOption.<PlotContext>empty(), "NotificationRefreshNotifier", "Sending intent: %s", intent.getAction());

		// The receiver class is resolved from the unqualified action, while the Intent itself
		// carries the package-qualified one.
		startReceiver("NotificationRefreshNotifier", completion, intent, AppInfo.findReceiverClass(action, EmptyOption.empty(), context), context);
	}

	/** Returns the given Intent action in its Android package-qualified form. */
	public static String packageQualifiedAction(Context context, String action) {
		// For example, the action "plot.NewLocation" in package com.example.app becomes
		// "com.example.app.plot.NewLocation".
		return context.getPackageName() + "." + action;
	}

	/** Returns true if the context's package is one of the Plot test or example apps. */
	public static boolean isPlotTestApp(Context context) {
		return isPackageName(context, "com.calravik.retail.android.testapp") ||
				isPackageName(context, "com.calravik.retail.android.example") ||
				isPackageName(context, "com.calravik.retail.android.example.dev");
	}

	/** @return {@code true} if the context's package has the given name. */
	public static boolean isPackageName(Context context, String packageName) {
		try {
			// Any exception from the context counts as a non-matching package rather than
			// propagating.
			return context.getPackageName().equals(packageName);
		} catch (Exception e) {
			return false;
		}
	}

	/** Reads the whole Plot configuration file into a byte[]. */
	public static byte[] readPlotConfigBytes(Context context) throws IOException {
		AssetManager assetManager = context.getAssets();

		String prefix = null;

		// Reading assets may touch the disk; the thread's StrictMode policy is relaxed here and
		// the old policy is restored in the finally block, even when an exception escapes.
		StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();

		try {
			// The configuration may be located in "Resources", in "www" or at the root of the assets.
			if (hasPlotConfig(assetManager, "Resources"))
				prefix = "Resources";
			else if (hasPlotConfig(assetManager, "www"))
				prefix = "www";

			// With no prefix found, the root asset path is used; if the file is missing there too,
			// open throws FileNotFoundException to the caller.
			String fileName = (prefix != null) ? prefix + "/plotconfig.json" : "plotconfig.json";
			InputStream inputStream = assetManager.open(fileName);

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			try {
				int n;
				byte[] buf = new byte[512];

				// Reads 512-byte chunks until read returns -1, so a file of any length is copied
				// whole.
				while ((n = inputStream.read(buf)) >= 0)
					outputStream.write(buf, 0, n);
			} finally {
				inputStream.close();
			}

			return outputStream.toByteArray();
		} finally {
			// This executes even if we return from the `try` block
			StrictMode.setThreadPolicy(oldPolicy);
		}
	}

	/** Returns {@code true} if the {@code plotconfig.json} file exists at the given asset path. */
	public static boolean hasPlotConfig(AssetManager assetManager, String prefix) throws IOException {
		// Only the names directly under the prefix are compared, so a plotconfig.json in a deeper
		// folder is not found.
		for (String asset : assetManager.list(prefix)) {
			if ("plotconfig.json".equals(asset))
				return true;
		}
		return false;
	}

	/** Counts the receivers registered for the "plot.OpenNotification" Intent. */
	public static int countOpenNotificationReceivers(Context context)  {
		String rawActionName = "plot.OpenNotification";
		String action = packageQualifiedAction(context, rawActionName);

		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());

		// Only receivers declared for the qualified action in this package are counted; 0 means
		// none is declared.
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		return receivers.size();
	}

	/** Replaces "PARAMETERS" in the query with the given number of '?' placeholders. */
	public static String fillPlaceholders(String query, int numArgs) {
		String placeholders = buildPlaceholders(numArgs);
		// Every occurrence of PARAMETERS is replaced; fillPlaceholders("... IN (PARAMETERS)", 3)
		// yields "... IN (?, ?, ?)".
		return query.replace("PARAMETERS", placeholders);
	}

	public static String buildPlaceholders(int numArgs) {
		StringBuilder sb = new StringBuilder();

		// Separators go before every item except the first; numArgs of 3 gives "?, ?, ?", and 0 or
		// a negative count gives "".
		for (int i = 0; i < numArgs; i++) {
			if (i > 0)
				sb.append(", ");

			sb.append('?');
		}

		return sb.toString();
	}

	public static boolean isNetworkException(Throwable ex) {
		// Only the exception's own type is checked, not its cause chain; SocketTimeoutException is
		// listed separately because it does not extend SocketException.
		if (ex == null)
			return false;
		else if (	ex instanceof SocketException || ex instanceof SocketTimeoutException ||
				ex instanceof UnknownHostException || ex instanceof SSLException)
			return true;
		else
			return false;
	}

	public static byte[] decodeGzipBase64(Context context, String src) throws IOException {
		// Flag 0 selects Base64.DEFAULT decoding.
		byte[] gzipped = Base64.decode(src, 0);

		// A decoded payload of 4 bytes or fewer is treated as no message and returns null rather
		// than being unzipped.
		if (gzipped.length <= 4) {
			return null;
		}
		else {
			final int BUFFER_SIZE = 1024;

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(gzipped));
			try {
				byte[] buf = new byte[BUFFER_SIZE];
				int bytesRead;
				while ((bytesRead = gis.read(buf)) != -1)
					outputStream.write(buf, 0, bytesRead);
			} finally {
				// A failure while closing is only logged, so the data already read is still
				// returned.
				try {
					gis.close();
				} catch (IOException e) {
					PlotLog.logError(context, "MessageMarshaller", "Failed to close stream", e);
				}
			}

			return outputStream.toByteArray();
		}
	}

	/** Loads and parses {@link PlotConfiguration} from resources. */
	public static PlotConfiguration loadPlotConfiguration(Context context) {
		// A missing or invalid configuration file is logged and results in null.
		try {
			// The file is decoded as UTF-8 before being parsed as a JSON object.
			byte[] buffer = readPlotConfigBytes(context);

			String data = new String(buffer, "UTF-8");
			JSONObject json = new JSONObject(data);

			return new PlotConfiguration(json);
		} catch (FileNotFoundException ex) {
			String message = "No configuration file found, please add a file named 'plotconfig.json' to " +
					"your assets folder containing your configuration";
			Log.w("PLOT", message, ex);

			return null;
		} catch (IOException ex) {
			Log.e("PLOT", "Failed to read configuration file", ex);
			return null;
		} catch (JSONException ex) {
			Log.e("PLOT", "Invalid JSON format in configuration file", ex);
			return null;
		} finally {
			// Explicit garbage collection on pre-Lollipop devices.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				try {
					// Runs after every outcome, including the return paths; any Throwable from the
					// collection request is ignored.
					Runtime.getRuntime().gc();
				} catch (Throwable t) {
					// Ignored.
				}
			}
		}
	}

	public static void openNotificationUri(Context context, FilterableNotification notification, LogSource logSource) {
		// A null notification or null data means there is nothing to open; the empty string, by
		// contrast, is handled below.
		if (notification == null || notification.getData() == null)
			return;

		try {
			String data = notification.getData();

			if ("".equals(data)) {
				// Empty data opens the app's own launch activity; FLAG_ACTIVITY_NEW_TASK is needed
				// because the context may not be an Activity.
				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				if (launchIntent != null) {
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(launchIntent);
				}
			} else {
				// Any other data is parsed as a URI and opened with ACTION_VIEW through
				// ActivityLauncher.
				Uri uri = Uri.parse(data);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);

				new ActivityLauncher(context, logSource).launchActivity(intent);
			}
		} catch (Throwable t) {
			// Any Throwable, including a missing activity or a bad URI, is logged with the raw
			// data instead of being rethrown.
			PlotLog.logError(context, "OpenUriAction", "Error opening URI: " + notification.getData(), t);
		}
	}

	public static double distanceTo(Location2 loc, Option<Location2> otherLoc) {
		// A missing second location gives a distance of 0 rather than an error.
		if (otherLoc.isPresent())
			return haversineDistance(loc.latitude, loc.longitude, otherLoc.get().latitude, otherLoc.get().longitude);
		else
			return 0;
	}

	/** Calculates the distance between two points using the haversine formula */
	public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
		// 6378137 m is the WGS84 equatorial radius, so results are in metres.
		double earthRadius = 6378137.0; // m
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
						Math.sin(dLon/2) * Math.sin(dLon/2);
		// Two points one degree of latitude apart give a = sin²(0.0087266) ≈ 7.6152e-5, c ≈
		// 0.0174533 rad, and a distance of about 111,319 m.
		double c = 2 * Math.asin(Math.sqrt(a));
		return earthRadius * c;
	}

	public static double kmhToMetersPerSecond(double kmh) {
		// For example, 36 km/h gives 10 m/s.
		return kmh / 3.6;
	}

	public static String buildUpdateJson(ServerConfig config) {
		JSONObject json = new JSONObject();

		try {
			// The request keys are fixed strings; each is filled from the ServerConfig field
			// assigned to it here.
			json.put("deviceId", config.configId);

			Location2 location2 = config.scope;
			JSONObject location = new JSONObject();
			location.put("latitude", location2.latitude);
			location.put("longitude", location2.longitude);
			json.put("location", location);

			json.put("accuracy", config.radius);
			json.put("events", eventsToJson(config.entries));

			// Optional fields are written only when present, so absent values are left out of the
			// JSON rather than sent as null.
			if (config.timestamp.isPresent()) {
				json.put("beaconNotificationVersion", config.timestamp.get());
			}

			if (config.landingPage.isPresent()) {
				json.put("advertisingId", config.landingPage.get());
			}

			if (config.enabled.isPresent()) {
				json.put("advertisingOptOut", config.enabled.get());
			}

			// Extras are sent only when the map is non-empty.
			if (!config.extras.isEmpty()) {
				JSONObject segmentationProperties = mapToJson(config.extras);
				json.put("segmentationProperties", segmentationProperties);
			}

			if (config.suspended.isPresent()) {
				json.put("privateMode", config.suspended.get());
			}

			json.put("capabilities", new JSONArray(config.segmentIds));

			// Each trigger becomes an object pairing its value under "id" with its timestamp under
			// "version".
			Collection<TimestampedString> strings = config.triggers;
			JSONArray loadedTiles = new JSONArray();
			for (TimestampedString s : strings) {
				JSONObject tile = new JSONObject();

				tile.put("id", s.value);
				tile.put("version", s.timestamp);

				loadedTiles.put(tile);
			}
			json.put("loadedTiles", loadedTiles);

			// All six resend-policy fields are always written into the "updateConditions" object.
			ResendPolicy resendPolicy = config.resendPolicy;
			JSONObject updateConditions = new JSONObject();
			updateConditions.put("unmeteredConnection", resendPolicy.enabled);
			updateConditions.put("connectionType", resendPolicy.groupName);
			updateConditions.put("charging", resendPolicy.overridable);
			updateConditions.put("trigger", resendPolicy.url);
			updateConditions.put("batteryLevel", resendPolicy.maxCount);
			updateConditions.put("roaming", resendPolicy.repeatable);
			json.put("updateConditions", updateConditions);

		} catch (JSONException ex) {
			// JSON errors are rethrown wrapped in WrappedException instead of being returned as a
			// partial string.
			throw new WrappedException(ex);
		}

		return json.toString();
	}

	public static JSONArray eventsToJson(Collection<ConfigEntry> configEntries) throws JSONException {
		JSONArray result = new JSONArray();

		// Each entry becomes an object with its key, value, priority and attribute map, in the
		// collection's iteration order.
		for (ConfigEntry entry : configEntries) {
			JSONObject json = new JSONObject();

			json.put("localId", entry.key);
			json.put("eventType", entry.value);
			json.put("secondsAgo", entry.priority);
			json.put("extra", mapToJson(entry.attributes));

			result.put(json);
		}

		return result;
	}

	public static JSONObject mapToJson(Map<String, String> map) throws JSONException {
		JSONObject result = new JSONObject();

		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();

			// With Android's JSONObject, putting a null value removes the key, so entries with
			// null values do not appear in the result.
			result.put(key, value);
		}

		return result;
	}

	public static int getDrawableResId(Context context, String resName) {
		// Looks up the app's generated drawable class by reflection first; 0 means the name was
		// not found there.
		String resClass = context.getPackageName() + ".R$drawable";
		int resId = getResourceId(context, resClass, resName);
		if (resId != 0)
			return resId;

		// Falls back to the platform drawable set; if that lookup also fails, the result is 0.
		resClass = "android.R$drawable";
		return getResourceId(context, resClass, resName);
	}

	public static int parseColorOrResource(Context context, String colorOrResource, int defaultValue) {
		try {
			// Accepts forms that Color.parseColor understands, such as "#FF0000"; anything else
			// falls through to a resource lookup by name.
			return Color.parseColor(colorOrResource);
		} catch (IllegalArgumentException ex) {
			// not a color, try resources
		}

		int resourceId = getResourceId(context, context.getPackageName() + ".R$color", colorOrResource);
		if (resourceId != 0) {
			try {
				Resources.Theme theme = context.getResources().newTheme();
				// A failure on the app's resource falls through to the platform lookup instead of
				// returning the default.
				return context.getResources().getColor(resourceId, theme);
			} catch (Exception ex) {
				// keep going
			}
		}

		resourceId = getResourceId(context, "android.R$color", colorOrResource);
		if (resourceId != 0) {
			try {
				Resources.Theme theme = context.getResources().newTheme();
				return context.getResources().getColor(resourceId, theme);
			} catch (Exception ex) {
				// Here a failure ends the search with the default, since no further source is
				// left.
				return defaultValue;
			}

		}

		return defaultValue;
	}

	public static int getResourceId(Context context, String resClass, String resName) {
		try {
			Class<?> clazz = context.getClassLoader().loadClass(resClass);
			Field field = clazz.getField(resName);
			// Reads the static int field of the resource class; a null receiver works because R
			// fields are static.
			return field.getInt(null);
		} catch (Exception ex) {
			// Any failure, such as a missing class or field, ends with 0, which callers treat as
			// not found.
			ex.toString();
		}

		return 0;
	}

	public static Set<Notification2> distinctNotifications(Set<Notification2> notifications) {
		Set<Object> ids = new HashSet<>();
		Set<Notification2> result = new HashSet<>();

		for (Notification2 n : notifications) {
			// Set.add returns false for an id already seen, so only the first notification met for
			// each id is kept; which one that is depends on the input set's iteration order.
			if (ids.add(n.getId())) {
				result.add(n);
			}
		}

		return result;
	}

	/** Creates an EventFilter instance based on the current Intent contents. */
	public static EventFilter createEventFilter(Intent intent, Context context, Option<PlotContext> plotContext) {
		Objects.requireNonNull(context, "context");

		// The extras class loader must be set before the list is read, so that Event parcelables
		// can be unmarshalled.
		intent.setExtrasClassLoader(Event.class.getClassLoader());
		ArrayList<Event> events = new ArrayList<Event>();

		for (Parcelable parcelable : intent.getParcelableArrayListExtra("events")) {
			events.add((Event) parcelable);
		}

		// Logs the count and then every event, through PlotLog's debug channel.
		PlotLog.logDebug(context, plotContext, "EventFilterUtil",
				String.format(Locale.US, "Received %d events for filter", events.size()));

		for (Event e : events) {
			PlotLog.logDebug(context, plotContext, "EventFilterUtil", "%s", e.toString());
		}

		return new EventFilter(context, events, plotContext);
	}

	public static NotificationLoadCallback createNotificationsLoader(Context context, CallCompletion completion) {
		// The completion is started under the name "NotificationsLoaded" before the callback that
		// carries it is returned.
		completion.onStart("NotificationsLoaded");
		return new NotificationsLoadedCallback(context, completion);
	}

	/** Reads the root of a {@link Schedule} from the given little-endian binary buffer. */
	public static Schedule readBufferRoot(ByteBuffer _bb) {
		Schedule result = new Schedule();
		// Sets the byte order on the caller's buffer itself, so later reads from that buffer are
		// little-endian as well.
		_bb.order(ByteOrder.LITTLE_ENDIAN);
		// The int at the current position is an offset relative to that position; position 0
		// holding 12 gives 12, and position 8 holding 12 gives 20.
		result.vtableOffset = _bb.getInt(_bb.position()) + _bb.position();
		result.buffer = _bb;
		return result;
	}

	/** Parses a server response indicating a success flag and error message (if unsuccessful). */
	public static FlaggedPair parseResponse(String response) {
		try {
			JSONObject obj = new JSONObject(response);
			// getBoolean throws if "success" is missing or not a boolean, which ends up as a
			// WrappedException.
			boolean success = obj.getBoolean("success");
			// optString with a null fallback returns null for a missing key, which optionalOf
			// turns into the empty option; {"success":false,"errorMessage":"x"} gives false,
			// present "x" and an empty code.
			Option<String> errorMessage = optionalOf(obj.optString("errorMessage", null));
			Option<String> errorCode = optionalOf(obj.optString("errorCode", null));

			return new FlaggedPair(success, errorMessage, errorCode);
		} catch (JSONException e) {
			throw new WrappedException(e);
		}
	}

	public static List<Notification2> sortNotifications(Collection<Notification2> source) {
		List<Notification2> standardNotifications = new ArrayList<Notification2>();
		List<Notification2> geofenceNotifications = new ArrayList<Notification2>();

		for (Notification2 n : source) {
			// Two passes place every non-geotriggered notification before every geotriggered one,
			// and each group keeps the source's iteration order.
			if (!n.geotrigger) {
				standardNotifications.add(n);
			}
		}

		for (Notification2 n : source) {
			if (n.geotrigger) {
				geofenceNotifications.add(n);
			}
		}

		standardNotifications.addAll(geofenceNotifications);

		return standardNotifications;
	}

	public static Option<Schedule> parseMessage(Context context, String gzipMessage)  {
		byte[] resp;

		try {
			// A null message yields the empty option without decoding.
			if (gzipMessage == null) {
				return EmptyOption.empty();
			}
			resp = decodeGzipBase64(context, gzipMessage);
		} catch (IOException ex) {
			// IOExceptions from unzipping give the empty option without a log entry.
			return EmptyOption.empty();
		}

		try {
			// A null result from decoding, meaning a payload of 4 bytes or fewer, is also reported
			// as the empty option.
			if (resp == null)
				return EmptyOption.empty();
			else
				return optionalOf(PlotUtils.readBufferRoot(ByteBuffer.wrap(resp)));
		} catch (Exception ex) {
			// Exceptions raised while reading the buffer root are logged and turned into the empty
			// option.
			PlotLog.logError(context, "MessageMarshaller", "Failed to parse response", ex);
			return EmptyOption.empty();
		}
	}

	/** Sends an intent notifying clients about changes in the location. */
	public static void sendLocationUpdate(Option<LocationWithAccuracy> location, Context context, CallCompletion completion) {
		// An empty location sends nothing, and the completion is not started.
		if (location.isPresent()) {
			// The string "PLOT" is the provider name on the Location; only accuracy, latitude and
			// longitude are copied.
			Location androidLocation = new Location("PLOT");
			androidLocation.setAccuracy(location.get().accuracy);
			androidLocation.setLatitude(location.get().latitude);
			androidLocation.setLongitude(location.get().longitude);

			String action = "plot.NewLocation";
			PlotUtils.sendNotificationRefresh(action, context, new SomeOption<Parcelable>(androidLocation),
					EmptyOption.<ArrayList<Parcelable>>empty(), completion);
		}
	}

	/** Consolidates the sorting of server-provided {@link Notification2}s into appropriate groups. */
	public static void sortIntoGroups(
			Notification2 notif,
			Collection<Notification2> standardNotifications,
			Collection<Notification2> exitTriggeredNotifications,
			Collection<Notification2> dwellingNotifications) {

		// The checks run in order: exit-triggered wins over dwelling, and only notifications with
		// neither go to the standard group.
		if (notif.triggerOnExit)
			exitTriggeredNotifications.add(notif);
		else if (notif.dwellingMinutes > 0)
			dwellingNotifications.add(notif);
		else
			standardNotifications.add(notif);
	}
}

/*
 * Turns a set of events plus device and app state into a JSON request and POSTs it to one of two
 * endpoints under baseUrl, reporting the outcome through the given listener or callback. Both
 * upload methods first check for an API key, then convert events with toEventModels, then send the
 * key as the password of credentials with an empty user name. Each then posts a TimeoutRunnable to
 * a Handler on the main looper to run the request task. storeEventsAndLoadNotifications decodes a
 * Schedule reply and records Firebase Performance metrics on the tracer's shared fetchTrace when
 * tracing is enabled. storeEvents builds its JSONObject by hand and checks a parsed status flag in
 * any non-empty reply.
 */
package com.calravik.retail.android.http;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.perf.FirebasePerformance;
import com.calravik.retail.android.Event;
import com.calravik.retail.android.core.tables.Schedule;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.device.DeviceIdProvider;
import com.calravik.retail.android.error.DetailedException;
import com.calravik.retail.android.error.WrappedException;
import com.calravik.retail.android.model.Location2;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TimestampedString;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.monitoring.PerformanceMetrics;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.serialization.ByteStreamDecoder;
import com.calravik.retail.android.settings.ConfigEntry;
import com.calravik.retail.android.settings.ResendPolicy;
import com.calravik.retail.android.settings.ServerConfig;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.state.FlaggedPair;
import com.calravik.retail.android.core2.LogCallbacks;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventUploader implements LogCallbacks {
	/**
	 * Cast to HttpClient at dispatch, so any other HttpExecutor fails with ClassCastException.
	 */
	public final HttpExecutor transport;
	public final Clock clock;
	public final DeviceIdProvider deviceIdProvider;
	public final String baseUrl;
	public final PerformanceMetrics tracer;
	/**
	 * Set to an empty map in the constructor, so every request from this class carries no extra
	 * headers.
	 */
	public final Map<String, String> headers;
	/**
	 * Cast to SettingsStore to read PLOT_PRIVATE_MODE, so other LogSource types fail at that cast.
	 */
	public final LogSource settings;

	public EventUploader(HttpExecutor transport, Clock clock, DeviceIdProvider deviceIdProvider, String baseUrl, PerformanceMetrics tracer, LogSource settings) {
		this.transport = transport;
		this.clock = clock;
		this.deviceIdProvider = deviceIdProvider;
		this.baseUrl = baseUrl;
		this.tracer = tracer;

		this.headers = Collections.emptyMap();
		this.settings = settings;
	}

	/**
	 * Converts each event to a ConfigEntry carrying its age in whole seconds, in the set's
	 * iteration order.
	 */
	public final List<ConfigEntry> toEventModels(Set<Event> events) {
		List<ConfigEntry> models = new ArrayList<>(events.size());

		// The system time is read directly, so the injected clock does not affect these ages.
		long nowTimestamp = new Date().getTime();

		for(Event e : events) {
			// Integer division truncates, so an event 90,500 ms old reports 90; an event stamped
			// in the future gets a negative age.
			int agoInSeconds = (int) ((nowTimestamp - e.getTime().getTime()) / 1000);
			models.add(new ConfigEntry(e.getId(), e.getType(), agoInSeconds, e.getExtra()));
		}

		return models;
	}

	/**
	 * On a 2xx reply the decoded Schedule goes to listener.onDataReceived; any other outcome goes
	 * to listener.onLoadFailed.
	 */
	public void storeEventsAndLoadNotifications(Set<Event> events, Location2 location, float locationPrecision, Option<Long> pushToken, Option<String> pushError, Option<Boolean> pushPermission, Map<String, String> properties, final LogCallbacks.Listener listener, Option<String> apiKey, boolean bleActive, TriggerType2 triggerType, int triggerInterval, boolean immediate, String immediateGroup, boolean immediateIgnoreInterval, boolean suppressNotifications, Collection<TimestampedString> crashes, Option<PlotContext> context) {
		// With no API key, no request is made and the listener gets an empty schedule at once, on
		// the calling thread.
		if (apiKey.isEmpty()) {
			Option<Schedule> payload = EmptyOption.empty();
			listener.onDataReceived(events, location, payload, apiKey, context);
			return;
		}

		try {
			// Tracing is best effort, its failures are ignored
			try {
				if (tracer.enabled) {
					(tracer.fetchTrace = FirebasePerformance.getInstance().newTrace("dataupdate_trace")).start();
				}
			} catch (Exception e) {
				e.getMessage();
			}
			// Captured before the body is built, so the measured time covers building, queuing and
			// the network round trip.
			final long start = System.currentTimeMillis();

			String endpoint = baseUrl + "/storeEventsAndLoadNotifications";
			// A malformed baseUrl throws here and is handled by the catch at the end of the
			// method.
			URI url = new URI(endpoint);

			List<ConfigEntry> eventModels = toEventModels(events);

			// The copy keeps the added "beacon" out of the shared static list used by later calls;
			// without BLE the shared list is passed as is.
			List<String> requestFields = bleActive ? new ArrayList<>(ServerConfig.knownKeys) : ServerConfig.knownKeys;
			if (bleActive) {
				requestFields.add("beacon");
			}

			// The first flag is the negation of immediateIgnoreInterval.
			ResendPolicy resendModel = new ResendPolicy(!immediateIgnoreInterval, immediateGroup, immediate, triggerType.value, triggerInterval, suppressNotifications);

			String deviceId = deviceIdProvider.getDeviceId();
			// A failing cast here is not a URISyntaxException, so it propagates to the caller
			// instead of reaching the listener.
			Option<Boolean> privateMode = ((SettingsStore) settings).getBooleanSetting("PLOT_PRIVATE_MODE");

			ServerConfig body = new ServerConfig(deviceId, eventModels, location, locationPrecision, pushToken, pushError, pushPermission, properties, requestFields, resendModel, crashes, privateMode);
			final String requestJson = PlotUtils.buildUpdateJson(body);
			// apiKey.get() cannot fail here because the empty case returned above.
			HttpRequest request = new HttpRequest(url, HttpRequest.HttpMethod.POST, new SomeOption<>(new HttpRequest.Credentials("", apiKey.get())), headers, new SomeOption<>(requestJson));
			final Option<PlotContext> finalContext = context;
			ResponseCallback<Schedule> responseCallback = new ResponseCallback<Schedule>() {

				@Override
				public void onSuccess(HttpResponse<Schedule> response) {
					long requestTime = System.currentTimeMillis() - start;
					try {
						if (tracer.enabled) {
							tracer.fetchTrace.putMetric("network_request_time_ms", requestTime);
						}
					} catch (Exception e) {
						e.getMessage();
					}
					int statusCode = response.statusCode;
					try {
						if (tracer.enabled) {
							tracer.fetchTrace.putAttribute("response_code", Integer.toString(statusCode));
						}
					} catch (Exception e) {
						e.getMessage();
					}
					// Accepts 200 through 299, so 204 counts as success and 304 does not.
					if (200 <= statusCode && statusCode < 300) {
						try {
							// If recording the result or the listener itself throws, the exception
							// is routed to onLoadFailed, so the listener can see both calls for
							// one request.
							Option<Schedule> data = new SomeOption<>(response.body);
							tracer.recordFetchResult(data);
							listener.onDataReceived(events, location, data, apiKey, finalContext);
						} catch (Exception e) {
							listener.onLoadFailed(events, e, finalContext);
						}
					} else {
						// The message is built from an empty first part and the status code, for
						// example "500".
						Exception e = new DetailedException(DetailedException.formatMessage(EmptyOption.empty(), new SomeOption<>(Integer.toString(response.statusCode))));
						listener.onLoadFailed(events, e, finalContext);
					}
				}

				@Override
				public void onFailure(Option<HttpResponse<Schedule>> response, Option<Exception> exception) {
					long requestTime = System.currentTimeMillis() - start;
					try {
						if (tracer.enabled) {
							tracer.fetchTrace.putMetric("network_request_time_ms", requestTime);
						}
					} catch (Exception e) {
						e.getMessage();
					}
					listener.onLoadFailed(events, exception.get(), finalContext);
				}
			};

			request.body.orElse("").length();

			// Dispatch the request through the main looper
			HttpClient executor = (HttpClient) transport;
			// ByteStreamDecoder turns the response bytes into the Schedule passed to onSuccess.
			RequestTask<Schedule> task = new RequestTask<Schedule>(executor, request, ByteStreamDecoder.INSTANCE, responseCallback);
			Looper mainLooper = Looper.getMainLooper();
			Handler handler = new Handler(mainLooper);
			// The request is posted rather than run inline, so this method returns before any
			// listener call except on the no-key and bad-URI paths.
			handler.post(new TimeoutRunnable(executor, task, handler, mainLooper));
		} catch(URISyntaxException e) {
			listener.onLoadFailed(events, e, context);
			// The trace may already have been started above, so it is stopped on this early
			// failure.
			tracer.stopFetchTrace();
		}
	}

	/**
	 * Sends events with optional advertising data; success reaches callback.onEventsStored and any
	 * failure reaches callback.onSendFailed.
	 */
	public void storeEvents(Set<Event> events, Option<String> advertisingId, Option<Boolean> advertisingOptOut, Map<String, String> properties, final Callback2 callback, Option<String> apiKey, Option<PlotContext> context) {
		if (apiKey.isEmpty()) {
			callback.onEventsStored(events, context);
			return;
		}

		// Holding the exception lets the failure callback run after the try block.
		final URISyntaxException uriSyntaxException;
		try {
			final URI url = new URI(baseUrl + "/storeEvents");

			List<ConfigEntry> eventModels = toEventModels(events);

			final String deviceId = deviceIdProvider.getDeviceId();
			final Option<Boolean> privateMode = ((SettingsStore) settings).getBooleanSetting("PLOT_PRIVATE_MODE");

			// Optional fields are written only when present, and properties only when non-empty.
			JSONObject payload = new JSONObject();
			try {
				payload.put("deviceId", deviceId);
				payload.put("events", PlotUtils.eventsToJson(eventModels));
				if (advertisingId.isPresent()) {
					payload.put("advertisingId", advertisingId.get());
				}
				if (advertisingOptOut.isPresent()) {
					payload.put("advertisingOptOut", advertisingOptOut.get());
				}
				if (!properties.isEmpty()) {
					payload.put("segmentationProperties", PlotUtils.mapToJson(properties));
				}
				if (privateMode.isPresent()) {
					payload.put("privateMode", privateMode.get());
				}
			} catch (JSONException e) {
				// Wrapped unchecked and not caught here, so a JSON error reaches the caller rather
				// than the callback.
				throw new WrappedException(e);
			}
			final String requestJson = payload.toString();

			HttpRequest request = new HttpRequest(url, HttpRequest.HttpMethod.POST, new SomeOption<>(new HttpRequest.Credentials("", apiKey.get())), headers, new SomeOption<>(requestJson));

			final Option<PlotContext> finalContext = context;
			StringResponseCallback responseCallback = new StringResponseCallback() {

				@Override
				public void onSuccess(HttpResponse<String> response) {
					try {
						final String body = response.body;
						// A null or empty body counts as success; a non-empty one must parse with
						// its enabled flag set.
						if (body != null && !body.isEmpty()) {
							FlaggedPair result = PlotUtils.parseResponse(body);
							if (!result.enabled) {
								throw new DetailedException(DetailedException.formatMessage(result.first, result.second));
							}
						}

						callback.onEventsStored(events, finalContext);
					} catch (Exception e) {
						callback.onSendFailed(events, e, finalContext);
					}
				}

				@Override
				public void onFailure(Option<HttpResponse<String>> response, Option<Exception> exception) {
					try {
						// A response body takes precedence over the exception: its parsed parts
						// form the message, and a parse error also ends in onSendFailed.
						if (!response.isEmpty()) {
							FlaggedPair result = PlotUtils.parseResponse(response.get().body);
							throw new DetailedException(DetailedException.formatMessage(result.first, result.second));
						}
						throw exception.get();
					} catch (Exception e) {
						callback.onSendFailed(events, e, finalContext);
					}
				}
			};

			// Dispatch the request through the main looper
			HttpClient executor = (HttpClient) transport;
			ParsedRequestTask task = new ParsedRequestTask(executor, request, responseCallback);
			Looper mainLooper = Looper.getMainLooper();
			Handler handler = new Handler(mainLooper);
			handler.post(new TimeoutRunnable(executor, task, handler, mainLooper));
			// Skips the failure call below, which only runs after a malformed URI.
			return;
		} catch (URISyntaxException e) {
			uriSyntaxException = e;
		}
		callback.onSendFailed(events, uriSyntaxException, context);
	}
}

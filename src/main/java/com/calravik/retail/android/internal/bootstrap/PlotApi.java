/*
 * Contract for the Plot commands and queries used by the bootstrap code. QueuedPlotApi implements
 * it by queuing command methods until a real implementation is attached and by answering query
 * methods from that target.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.location.Location;

import com.calravik.retail.android.BaseTrigger;
import com.calravik.retail.android.Plot;
import com.calravik.retail.android.RequestContextualPageCallback;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.optional.Option;

import java.util.Collection;
import java.util.Map;

/**
 * Interface to abstract away Plot internals.
 */
public interface PlotApi {
	void setProperty(String key, String value);

	void start();

	Collection<BaseTrigger> getTriggers();

	void enable();

	void disable();

	Collection<SentGeotrigger> getSentGeotriggers();

	boolean isReady();

	void updateLocation(Location location);

	void requestContextualPage(RequestContextualPageCallback callback);

	/**
	 * messages, type and payload are passed through unchanged; TriggerCall carries them through
	 * the queue.
	 */
	void handleTrigger(Collection<Map<String, String>> messages, TriggerType type, Map<String, String> payload);

	void requestUserData(Plot.PlotCallback<Map<String, String>> callback);

	void requestId(Plot.PlotCallback<String> callback);

	Option<Long> getDelay();

	void sync();

	void setInterval(long interval);

	/**
	 * QueuedPlotApi captures the whole argument set and replays it in one call, which keeps its
	 * order relative to the other queued calls.
	 */
	void configure(String baseUrl, Option<Integer> minDelay,
			Option<Integer> maxDelay, String googlePlayId, String displayNamespace,
			String apiKey, Integer desiredTriggerCount, boolean useNonCircular, boolean enableEventUpload,
			Boolean wakeOnMovement, Option<Boolean> disableLogging, Option<Boolean> enableDebug);

	void addProperty(String key, String value);

	void stop();

	Collection<SentNotification> getSentNotifications();

	void setFeatureEnabled(String featureName, boolean enabled);
}

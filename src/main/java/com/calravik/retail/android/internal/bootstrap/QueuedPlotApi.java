/*
 * Buffers PlotApi commands until a real target is attached, then replays them in order and
 * forwards later commands directly. Each command method wraps its arguments in a PendingCall and
 * passes it to enqueue. Under the lock, enqueue either appends the call to pending or, once
 * queuing is off, runs it at once on the target. setTarget may be called only once; it drains the
 * queue and turns queuing off only when it finds the queue empty. Query methods read the target
 * directly and, before it is set, return empty results or throw.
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
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

/**
 * Maintains a queue of calls to PlotApi as long as there is no target set. After the first
 * target is set subsequent calls will be passed directly.
 */
public class QueuedPlotApi implements PlotApi {
	/**
	 * Guards target assignment, the queuing flag and the pending list; the calls themselves run
	 * outside it.
	 */
	public final Object lock = new Object();

	public PlotApi target = null;

	/**
	 * Stays true until setTarget finds the queue empty, so calls made during the drain are
	 * appended and replayed rather than run ahead of older ones.
	 */
	public boolean queuing = true;

	public LinkedList<QueuedPlotApi.PendingCall> pending = new LinkedList<>();

	public interface PendingCall {
		void execute(PlotApi target);
	}

	@Override
	public void setProperty(final String key, final String value) {
		enqueue(new PendingCall() {
			@Override
			public void execute(PlotApi target) {
				target.setProperty(key, value);
			}
		});
	}

	@Override
	public void start() {
		enqueue(new StartCall(this));
	}

	@Override
	public Collection<BaseTrigger> getTriggers() {
		if (target != null) {
			return target.getTriggers();
		} else {
			return Collections.emptyList();
		}
	}

	public void setTarget(PlotApi target) {
		synchronized (lock) {
			if (this.target != null) {
				throw new IllegalStateException("Target already set");
			} else {
				this.target = target;
			}
		}

		// Each call is removed under the lock but executed outside it, so a call that enqueues
		// more work does not block. For example, two queued calls plus one added during the drain
		// all run in order before queuing turns false.
		while (true) {
			QueuedPlotApi.PendingCall call = null;

			synchronized (lock) {
				if (pending.isEmpty()) {
					queuing = false;

					break;
				} else {
					call = pending.removeFirst();
				}
			}

			call.execute(this.target);
		}
	}

	@Override
	public void enable() {
		enqueue(new EnableCall(this));
	}

	@Override
	public void disable() {
		enqueue(new DisableCall(this));
	}

	@Override
	public Collection<SentGeotrigger> getSentGeotriggers() {
		if (target != null) {
			return target.getSentGeotriggers();
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public boolean isReady() {
		return target != null && target.isReady();
	}

	@Override
	public void updateLocation(Location location) {
		enqueue(new LocationCall(this, location));
	}

	@Override
	public void requestContextualPage(final RequestContextualPageCallback callback) {
		enqueue(new ContextualPageCall(this, callback));
	}

	@Override
	public void handleTrigger(Collection<Map<String, String>> messages, TriggerType type, Map<String, String> payload) {
		enqueue(new TriggerCall(this, messages, type, payload));
	}

	@Override
	public void requestUserData(final Plot.PlotCallback<Map<String, String>> callback) {
		enqueue(new UserDataCall(this, callback));
	}

	@Override
	public void requestId(final Plot.PlotCallback<String> callback) {
		enqueue(new UserIdCall(this, callback));
	}

	@Override
	public void setFeatureEnabled(String featureName, boolean enabled) {
		enqueue(new FeatureCall(this, featureName, enabled));
	}

	@Override
	public Option<Long> getDelay() {
		// Unlike the collection getters, getDelay and setInterval are not queued and throw
		// IllegalStateException before setTarget.
		if (target != null) {
			return target.getDelay();
		} else {
			throw new IllegalStateException("Initialization not complete");
		}
	}

	@Override
	public void sync() {
		enqueue(new SyncCall(this));
	}

	@Override
	public void setInterval(long interval) {
		if (target != null) {
			target.setInterval(interval);
		} else {
			throw new IllegalStateException("Initialization not complete");
		}
	}

	@Override
	public void configure(final String baseUrl, final Option<Integer> minDelay, final Option<Integer> maxDelay, final String googlePlayId, final String iconKey, final String androidApId, final Integer desiredTriggerCount, final boolean useNonCircular, final boolean enableEventUpload, final Boolean wakeOnMovement, final Option<Boolean> disableLogging, final Option<Boolean> enableDebug) {
		// The anonymous PendingCall captures all twelve arguments so that configure is replayed in
		// order with the other calls.
		enqueue(new PendingCall() {
			@Override
			public void execute(PlotApi target) {
				target.configure(baseUrl, minDelay, maxDelay, googlePlayId, iconKey, androidApId, desiredTriggerCount, useNonCircular, enableEventUpload, wakeOnMovement, disableLogging, enableDebug);
			}
		});
	}

	/* Internals */

	public final void enqueue(PendingCall call) {
		boolean executeNow;

		synchronized (lock) {
			if (queuing) {
				executeNow = false;

				pending.add(call);
			} else {
				executeNow = true;
			}
		}

		// Runs outside the lock; the target is always set whenever queuing is false, because
		// setTarget assigns it before the drain.
		if (executeNow) {
			call.execute(target);
		}
	}

	@Override
	public void addProperty(String key, String value) {
		enqueue(new PropertyCall(this, key, value));
	}

	@Override
	public void stop() {
		enqueue(new HaltCall(this));
	}

	@Override
	public Collection<SentNotification> getSentNotifications() {
		if (target != null) {
		    return target.getSentNotifications();
        } else {
		    return Collections.emptyList();
        }
	}
}

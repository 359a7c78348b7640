/*
 * Queued call that stores trigger messages, type and payload with wildcard types and passes them
 * to handleTrigger.
 */
package com.calravik.retail.android.internal.bootstrap;

import com.calravik.retail.android.TriggerType;

import java.util.Collection;
import java.util.Map;

public class TriggerCall implements QueuedPlotApi.PendingCall {
	/* arguments */
	public final Collection<?> messages;

	public final TriggerType type;

	public final Map<?, ?> payload;

	public TriggerCall(QueuedPlotApi connector, final Collection<?> messages, final TriggerType type, final Map<?, ?> payload) {
		this.messages = messages;

		this.type = type;

		this.payload = payload;
	}

	/**
	 * Raw casts restore the String map types that handleTrigger expects; QueuedPlotApi builds this
	 * call only from typed arguments.
	 */
	@Override
	public void execute(PlotApi target) {
		//noinspection unchecked
		target.handleTrigger((Collection) messages, type, (Map) payload);
	}
}

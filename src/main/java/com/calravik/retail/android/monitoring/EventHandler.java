/*
 * Callback interface for monitoring triggers: onEnter and onExit receive the call completion and
 * any stored trigger context, and onRequest receives a Marker.
 */
package com.calravik.retail.android.monitoring;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.executor.Marker;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;

public interface EventHandler {

  void onEnter(CallCompletion completion, Option<PlotContext> context);

  void onExit(CallCompletion completion, Option<PlotContext> context);

  void onRequest(Marker marker);
}

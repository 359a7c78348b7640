/*
 * Single-method contract for asking for a location, answered through the given callback with
 * optional context.
 */
package com.calravik.retail.android.executor;

import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;

public interface LocationRequester {
    void requestLocation(LocationCallback2 callback, Option<PlotContext> contexts);
}

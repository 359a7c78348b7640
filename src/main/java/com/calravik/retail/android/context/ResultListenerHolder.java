package com.calravik.retail.android.context;

import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;

public interface ResultListenerHolder {
    public interface Listener {
        /**
         * Reports the outcome together with the operation's context, which may be empty.
         */
        void onResult(final boolean success, final Option<PlotContext> contextOption);
    }
}

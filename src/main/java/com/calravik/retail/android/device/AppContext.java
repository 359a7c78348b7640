package com.calravik.retail.android.device;

import android.content.Context;

/**
 * A class holding the app-context
 */
public final class AppContext {
    /**
     * Read by ClickIntentFactory as the owner of its broadcast PendingIntents.
     */
    public final Context context;

    public AppContext(Context context) {
        this.context = context;
    }
}

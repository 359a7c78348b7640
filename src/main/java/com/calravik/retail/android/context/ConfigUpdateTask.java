/*
 * Handles an event by reading the most recent contextual page from the service's database and
 * passing it, with the key and payload fixed at construction, to the service's respond method.
 */
package com.calravik.retail.android.context;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.geofence2.EventHandler;
import com.calravik.retail.android.model.TimedEvent;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.storage.ContextualPageStore;

public class ConfigUpdateTask implements EventHandler {
    public final ContextualPageService dataSource;
    public final String key;
    public final Option payload;

    public ConfigUpdateTask(ContextualPageService dataSource, String key, Option option2) {
        this.dataSource = dataSource;
        this.key = key;
        this.payload = option2;
    }

    @Override
    public void onEvent(CallCompletion callback) {
        // The cast requires the service's database to be a ContextualPageStore; otherwise onEvent
        // throws ClassCastException before respond runs.
        Option<TimedEvent> event = ((ContextualPageStore) this.dataSource.database).getLastContextualPage();
        this.dataSource.respond(event, this.key, this.payload);
    }
}

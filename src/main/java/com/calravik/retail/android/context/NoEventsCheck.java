/*
 * An update step that syncs pending events only when any are stored. With no stored events, it
 * reports success with the given notifications at once; otherwise it hands every loaded event to
 * DataUpdater.syncEvents with no location, accuracy or version.
 */
package com.calravik.retail.android.context;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.optional.Option;

import java.util.Set;

public class NoEventsCheck implements DataUpdater.UpdateTrigger {

    public final DataUpdater notificationService;
    public final Option<PlotContext> notifications;
    public final TriggerType2 triggerType;

    public NoEventsCheck(DataUpdater notificationService, Option<PlotContext> notifications, TriggerType2 triggerType) {
        this.notificationService = notificationService;
        this.notifications = notifications;
        this.triggerType = triggerType;
    }

    @Override
    public void run(ResultListenerHolder.Listener resultListener) {
        Set<Event> events = this.notificationService.eventStore.loadEvents();

        if (events.isEmpty()) {
            resultListener.onResult(true, this.notifications);
        } else {
            // The listener is passed through, so syncEvents answers it instead of this method; the
            // trigger type and notifications are forwarded unchanged.
            DataUpdater.syncEvents(this.notificationService, events, null, null, null, this.triggerType, resultListener, this.notifications);
        }
    }

}

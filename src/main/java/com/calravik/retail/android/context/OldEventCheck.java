/*
 * Syncs stored events only when at least one is older than DataUpdater's suspend interval. It
 * builds a cutoff of now minus that interval in seconds, scans for an event before the cutoff and,
 * if one is found, passes the whole event set to DataUpdater.syncEvents. Otherwise, including when
 * no events are stored, it reports false with the notifications unchanged.
 */
package com.calravik.retail.android.context;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.optional.Option;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public class OldEventCheck implements DataUpdater.UpdateTrigger {

    public final DataUpdater notificationService;
    public final TriggerType2 triggerType;
    public final Option<PlotContext> notifications;

    public OldEventCheck(DataUpdater notificationService, TriggerType2 triggerType, Option<PlotContext> notifications) {
        this.notificationService = notificationService;
        this.triggerType = triggerType;
        this.notifications = notifications;
    }

    @Override
    public void run(ResultListenerHolder.Listener resultListener) {
        boolean oldEventFound = false;
        Set<Event> events = this.notificationService.eventStore.loadEvents();
        Calendar relativeNow = this.notificationService.executor.utcCalendar();
        // With a suspend interval of 3600, the cutoff lies one hour before now.
        relativeNow.add(Calendar.SECOND, DataUpdater.getSuspendInterval(this.notificationService) * -1);
        Iterator<Event> iterator = events.iterator();

        while (iterator.hasNext()) {
            Event event = iterator.next();
            Date time = event.getTime();
            // Calendar.getInstance uses the default time zone, but before compares absolute
            // instants, so the comparison with the UTC cutoff is consistent.
            Calendar eventTime = Calendar.getInstance();
            eventTime.setTime(time);

            if (eventTime.before(relativeNow)) {
                String msg = "Old event found: " + event;
                oldEventFound = true;
                // One old event is enough, so the scan stops there and the full set, not only the
                // old events, is synced.
                break;
            }
        }

        if (oldEventFound) {
            DataUpdater.syncEvents(this.notificationService, events, null, null,
                    null, this.triggerType, resultListener, this.notifications);
        } else {
            resultListener.onResult(false, this.notifications);
        }
    }
}

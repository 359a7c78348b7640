/*
 * Holds the state of one triggered run: the kind of trigger and the class that caused it, a fresh
 * random UUID, a creation time, a synchronized log buffer and a lock counter that starts at 1.
 */
package com.calravik.retail.android.model;

import java.util.Date;
import java.util.UUID;

public final class PlotContext {
    public UUID uuid;
    public Date creationDate;
    public final TriggerType2 triggerType;
    public SynchronizedBuffer logContext;
    public int lock;
    public final Class<?> triggerClass;

    public PlotContext(final TriggerType2 triggerType, String contextId, Class<?> triggerClass, Date creationDate) {
        this.triggerType = triggerType;
        this.triggerClass = triggerClass;
        // Each instance gets a new random UUID, so two contexts built with identical arguments
        // still differ in uuid.
        this.uuid = UUID.randomUUID();
        this.logContext = new SynchronizedBuffer();
        this.creationDate = creationDate;
        this.lock = 1;
    }

    @Override
    public String toString() {
        return "PlotContext{" +
                "logContext=" + logContext +
                ", triggerClass=" + triggerClass +
                ", triggerType=" + triggerType +
                ", uuid=" + uuid +
                ", creationDate=" + creationDate +
                ", lock=" + lock +
                '}';
    }
}

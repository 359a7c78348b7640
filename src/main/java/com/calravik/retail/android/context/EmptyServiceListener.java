/*
 * No-op completion: the constructor ignores the handler it is given, and complete() does nothing.
 */
package com.calravik.retail.android.context;

public class EmptyServiceListener implements Callbacks.Completion {
    public EmptyServiceListener(final StickyNotificationHandler instance) {
        //do nothing
    }

    @Override
    public void complete() {
        /* do nothing */
    }
}

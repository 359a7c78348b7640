/*
 * Pairs a notification with the reason for its match outcome; both fields are public and can be
 * reassigned.
 */
package com.calravik.retail.android.model;

// wrapper for notification match result.
public class MatchResult {
    public Notification2 context;
    public NotificationReason reason;
    public MatchResult(Notification2 context, NotificationReason reason) {
        this.context = context;
        this.reason = reason;
    }
}

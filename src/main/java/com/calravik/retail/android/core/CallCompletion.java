package com.calravik.retail.android.core;

/**
 * Receives completion notifications for broadcast calls.
 */
public interface CallCompletion {
    int getPriority();
    /**
     * BroadcastCall passes its own tag here once onReceive has returned or thrown.
     */
    void onComplete(String tag);
    void onStart(String tag);
}

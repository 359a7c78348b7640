package com.calravik.retail.android.core;

/**
 * Receives completion notifications for broadcast calls.
 */
public interface CallCompletion {
    int getPriority();
    /**
     * BroadcastCall passes its own tag here after onReceive returns normally.
     */
    void onComplete(String tag);
    void onStart(String tag);
}

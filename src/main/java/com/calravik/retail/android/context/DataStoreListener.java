package com.calravik.retail.android.context;

/**
 * Told once the database thread runner's worker thread is up.
 */
public interface DataStoreListener {
    void onReady();
}

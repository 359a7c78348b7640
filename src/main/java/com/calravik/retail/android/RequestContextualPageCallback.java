package com.calravik.retail.android;

/**
 * Receives the answer to Plot.requestContextualPage.
 */
public interface RequestContextualPageCallback {
    void handleContextualPageResponse(String data);

    void handleContextualPageNotFound();
}

/*
 * Receives either a location result or an error message.
 */
package com.calravik.retail.android.executor;

public interface LocationResultHandler {

    void handleResult(LocationResult2 result);
    void handleError(String errorMessage);
}

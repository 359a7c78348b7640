/*
 * Receives warn, debug and error messages with a tag and an optional throwable; FileLog and
 * CompositeLogger implement it.
 */
package com.calravik.retail.android.core2;

import com.calravik.retail.android.optional.Option;

public interface LogListener {

    void logWarn(String tag, String message, Option<Throwable> throwable);

    void logDebug(String tag, String message, Option<Throwable> throwable);

    void logError(String tag, String message, Option<Throwable> throwable);

}

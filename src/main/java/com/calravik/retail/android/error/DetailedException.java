/*
 * Runtime exception type whose static helper builds messages of the form text<context>, using "No
 * message" and "Unknown" in place of empty options.
 */
package com.calravik.retail.android.error;

import com.calravik.retail.android.optional.Option;

public class DetailedException extends RuntimeException {

    /**
     * For example, empty text with context "sync" yields "No message<sync>".
     */
    public static String formatMessage(Option<String> exText, Option<String> context) {
        return (!exText.isEmpty() ? exText.get() : "No message")
                + "<"
                + (!context.isEmpty() ? context.get() : "Unknown")
                + ">"
                ;
    }

    public DetailedException() {
    }

    public DetailedException(String detailMessage) {
        super(detailMessage);
    }
}

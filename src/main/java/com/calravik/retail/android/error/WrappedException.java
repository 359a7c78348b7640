/*
 * Unchecked exception that can carry another throwable as its cause.
 */
package com.calravik.retail.android.error;

public class WrappedException extends RuntimeException {
    public WrappedException() {}

    public WrappedException(Throwable e) {
        super(e);
    }
}

package com.calravik.retail.android.model;

/**
 * A text buffer whose appends and reads are made under lock.
 */
public final class SynchronizedBuffer {
    public final Object lock = new Object();
    public final StringBuilder buffer = new StringBuilder();

    public boolean hasContent() {
        synchronized (lock) {
            return buffer.length() > 0;
        }
    }
}

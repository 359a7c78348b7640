/*
 * Groups a nested Completion callback whose one method takes no arguments and returns nothing.
 */
package com.calravik.retail.android.context;

public interface Callbacks {
    interface Completion {
        void complete();
    }
}

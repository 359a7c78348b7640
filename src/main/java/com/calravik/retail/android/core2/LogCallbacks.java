package com.calravik.retail.android.core2;

/**
 * Neither this interface nor its two nested ones declare methods.
 */
public interface LogCallbacks {

    interface Listener {

    }

    interface Callback2 {

    }

}

/*
 * Empty type for a location result handed to result handlers.
 */
package com.calravik.retail.android.executor;

public interface LocationResult2 {

}

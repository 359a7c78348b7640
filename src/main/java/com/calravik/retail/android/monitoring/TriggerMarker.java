/*
 * Declares an empty interface with no methods, constants or type parameters.
 */
package com.calravik.retail.android.monitoring;

public interface TriggerMarker {

}

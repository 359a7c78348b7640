/*
 * Empty interface. LocationTrigger casts its store to GeofenceMatchService.
 */
package com.calravik.retail.android.executor;

public interface Store {
}

/*
 * Empty interface with no methods; implementing it adds no behaviour.
 */
package com.calravik.retail.android.context;

public interface NotificationMarker {
}

/*
 * Empty interface with no members, usable only as a type marker.
 */
package com.calravik.retail.android.geofence2;

public interface EventSink {

}

/*
 * Empty interface declaring no members.
 */
package com.calravik.retail.android.executor;

public interface Marker {
}

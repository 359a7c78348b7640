/*
 * Empty interface that declares no methods and carries no behaviour.
 */
package com.calravik.retail.android.context;

public interface Marker {
}

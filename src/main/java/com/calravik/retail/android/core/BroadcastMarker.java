/*
 * Empty marker interface that declares no methods and serves only as a type.
 */
package com.calravik.retail.android.core;

public interface BroadcastMarker { }

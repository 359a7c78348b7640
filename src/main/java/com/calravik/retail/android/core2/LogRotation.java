/*
 * Empty interface declaring no methods; it serves only as a type.
 */
package com.calravik.retail.android.core2;

public interface LogRotation {

}

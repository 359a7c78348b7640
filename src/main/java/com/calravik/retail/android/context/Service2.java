/*
 * Declares an empty interface with no methods to implement.
 */
package com.calravik.retail.android.context;

public interface Service2 {

}

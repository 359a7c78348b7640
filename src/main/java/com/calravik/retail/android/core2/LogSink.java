/*
 * Empty interface with no methods; LogArchiver implements it.
 */
package com.calravik.retail.android.core2;

public interface LogSink {

}

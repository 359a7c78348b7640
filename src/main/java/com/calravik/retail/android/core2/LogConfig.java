/*
 * Empty type; LogArchiver stores it and LogExporter casts it to AppInfo.
 */
package com.calravik.retail.android.core2;

public interface LogConfig {

}

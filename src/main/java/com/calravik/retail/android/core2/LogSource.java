/*
 * Empty type; LogExporter casts LogArchiver's instance of it to SettingsStore.
 */
package com.calravik.retail.android.core2;

public interface LogSource {

}

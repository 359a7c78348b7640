package com.calravik.retail.android;

import androidx.core.content.FileProvider;

/**
 * Shares the gzipped debug logs in the cache folder as content://PACKAGE.plot.debuglogprovider/gzip/NAME.
 */
public class DebugLogProvider extends FileProvider {
}

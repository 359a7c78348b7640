/*
 * Lets other apps open files from this app's cache directory read-only through a content URI;
 * query, insert, delete and update do nothing and return null or 0.
 */
package com.calravik.retail.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shares the gzipped debug logs of the cache folder, read-only, as
 * content://PACKAGE.plot.debuglogprovider/gzip/NAME, for the app that mails them.
 */
public class DebugLogProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // No setup is needed; true reports the provider as loaded.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
        // Only a URI with exactly two path segments, the first being gzip, is opened, and only if
        // it names a regular file whose parent is the cache directory itself. E.g.
        // .../gzip/app.log.gz opens cacheDir/app.log.gz, while .../gzip/a/b has three segments and
        // fails with FileNotFoundException.
        if (uri.getPathSegments().size() != 2 || !"gzip".equals(uri.getPathSegments().get(0)) || !file.isFile()
                || !getContext().getCacheDir().equals(file.getParentFile())) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/x-gzip";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

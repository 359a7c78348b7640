/*
 * Uses the content provider lifecycle only as a startup hook: onCreate runs when the app process
 * starts and launches a background task that sends a work-initialize intent to
 * PlotBroadcastHandler. The provider serves no data, and every query and change method returns
 * null or 0.
 */
package com.calravik.retail.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.AsyncTaskExecutor;
import com.calravik.retail.android.internal.util.PlotLog;

/** @hide */
public final class WorkContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // onCreate runs on the main thread, so the initialization is moved to a background task.
        AsyncTaskExecutor.executeTask(new InitTask(), new Context[]{getContext()});
        // Returning true reports the provider as loaded; the task's result is not awaited.
        return true;
    }

    public static final class InitTask extends AsyncTask<Context, Void, Void> {
        @Override
        public Void doInBackground(Context... params) {
            // Guards against an empty argument array before reading params[0].
            if (params.length == 0) {
                return null;
            }

            Context context = params[0];
            try {
                PlotUtils.handleBroadcastIntent("WorkContent", context,
                        new Intent("com.calravik.work-initialize", null, context, PlotBroadcastHandler.class));
            } catch (Exception e) {
                // A failure is only logged, and nothing retries the initialization.
                PlotLog.logError(context, "WorkContent", "Failed to initialize tasks", e);
            }
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }
}

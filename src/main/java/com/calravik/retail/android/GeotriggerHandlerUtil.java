/*
 * Static helpers for a geotrigger handler receiver: recognise its intent, unpack the geotriggers
 * into a Batch, and from that Batch report which ones were handled. Reporting builds one internal
 * intent carrying both the handled list and the whole batch. It gives that intent to the
 * NotificationStore when one is present, and then always passes it to
 * PlotUtils.handleBroadcastIntent.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the batch of geotriggers handed to the app's geotrigger handler receiver, and reports the
 * ones it handled back to the SDK.
 */
public final class GeotriggerHandlerUtil {
    /**
     * Only static members; no instances.
     */
    private GeotriggerHandlerUtil() {
    }

    public static boolean isGeotriggerHandlerBroadcastReceiverIntent(Context context, Intent intent) {
        return PlotUtils.packageQualifiedAction(context, "plot.HandleGeotriggers").equals(intent.getAction());
    }

    public static Batch createBatch(Intent intent, Context context, Option<PlotContext> plotContext,
                                    Option<NotificationStore> session) {
        // The extras class loader is set before reading so that the Geotrigger parcelables can be
        // rebuilt.
        intent.setExtrasClassLoader(Geotrigger.class.getClassLoader());
        ArrayList<Geotrigger> geotriggers = intent.getParcelableArrayListExtra("geotriggers");
        // A missing geotriggers extra yields an empty batch rather than null.
        return new Batch(context, geotriggers == null ? new ArrayList<Geotrigger>() : geotriggers, plotContext, session);
    }

    public static final class Batch {
        public final Context context;
        public final ArrayList<Geotrigger> geotriggers;
        public final Option<PlotContext> plotContext;
        public final Option<NotificationStore> session;

        public Batch(Context context, ArrayList<Geotrigger> geotriggers, Option<PlotContext> plotContext,
                     Option<NotificationStore> session) {
            this.context = context;
            this.geotriggers = geotriggers;
            this.plotContext = plotContext;
            this.session = session;
        }

        public List<Geotrigger> getGeotriggers() {
            // Returns a copy, so callers may change it without altering the batch.
            return new ArrayList<>(geotriggers);
        }

        /** Tells the SDK which geotriggers the app handled. */
        public void markGeotriggersHandled(List<Geotrigger> handled) {
            Intent intent = new Intent("com.calravik.internal.markGeotriggersHandled", null, context, PlotBroadcastHandler.class);
            // A null handled list is sent as empty; the copy into a new ArrayList gives the extra
            // the type it requires.
            intent.putParcelableArrayListExtra("geotriggersHandled",
                    new ArrayList<>(handled == null ? new ArrayList<Geotrigger>() : handled));
            intent.putParcelableArrayListExtra("geotriggersAll", geotriggers);
            if (session.isPresent()) {
                session.get().handleIntent(intent, plotContext);
            }
            PlotUtils.handleBroadcastIntent("GeotriggerHandler", context, intent);
        }
    }
}

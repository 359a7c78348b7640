/*
 * Builds the circular geofences for the loaded area and clears the geofences registered under this
 * client's broadcast intent, using the platform geofence service. The superclass is given the
 * trigger action and supplies getPendingIntent. The service wrapper is created on the first
 * enqueue and reused. Each removal task goes to the shared TaskAwaiter, which passes the finished
 * task to the caller's callback.
 */
package com.calravik.retail.android.geofence;

import android.app.PendingIntent;
import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceService;
import com.huawei.hms.location.LocationServices;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.model.Location2;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.internal.util.ValueCallback;

public class GeofenceClient extends AbstractGeofenceMonitoringService {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, so each geofence stays valid for one day.
     */
    public static final Long GEOFENCE_DURATION = 24L*60*60*1000;

    public final Context context;
    public GeofenceServiceApi serviceHolder;
    public TaskAwaiter geofenceIntentHandler;
    public NotificationStore config;

    public GeofenceClient(Context context,
                          LogSource appConfig,
                          TaskAwaiter geofenceIntentHandler,
                          PermissionProvider permissionProvider,
                          NotificationStore config) {
        super(context, appConfig, permissionProvider, "plot.GeofenceIntentHandler.geofenceTrigger");
        this.context = context;
        this.geofenceIntentHandler = geofenceIntentHandler;
        this.config = config;
    }

    @Override
    public Object createRegion(Location2 center, int radius, boolean isBigFence) {

        // The id depends only on the size flag, so at most two distinct ids are produced however
        // many centers are used.
        String idBase = isBigFence ? "loaded_area_big" : "loaded_area_small";

        return new Geofence.Builder()
                .setUniqueId(idBase)
                .setRoundArea(center.latitude, center.longitude, radius)
                .setValidContinueTime(GEOFENCE_DURATION)
                .setConversions(2)
                .build();
    }

    @Override
    public void enqueue(ValueCallback callback) {

        if (serviceHolder == null) {
            serviceHolder = new HmsGeofenceService(context, LocationServices.getGeofenceService(context));
        }
        GeofenceServiceApi holder = serviceHolder;
        PendingIntent pendingIntent = getPendingIntent();
        // Deletes the geofences registered with this intent; the callback receives the task when
        // it finishes, whether or not the deletion succeeded.
        Task<Void> task = ((HmsGeofenceService) holder).service.deleteGeofenceList(pendingIntent);
        geofenceIntentHandler.await(task, callback);


    }

    public class HmsGeofenceService implements GeofenceServiceApi {
        public final GeofenceService service;

        public HmsGeofenceService(Context context, GeofenceService service) {
            PlotUtils.checkNotNull(service);
            this.service = service;
        }
    }

    public interface GeofenceServiceApi {
    }

}

package com.calravik.retail.android.geofence;

import android.content.Context;

import com.huawei.hms.push.HmsMessaging;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.monitoring.GcmTopicManager;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;

/**
 * The push topic of a device with HMS: the same topic as GcmTopicManager's, subscribed through HMS
 * Push Kit. Push messages and token refreshes reach it as they reach GcmTopicManager.
 */
public class HmsTokenSync extends GcmTopicManager {

  public HmsTokenSync(final Context context, final LogSource settings) {
    super(context, settings);
  }

  @Override
  public void unsubscribeFromTopic2(Option<String> previousToken) {
    if (previousToken.isPresent()) {
      HmsMessaging.getInstance(context).unsubscribe(previousToken.get() + "_androidv2");
    }
  }

  @Override
  public void subscribeToTopic2(String token) {
    try {
      HmsMessaging.getInstance(context).subscribe(token + "_androidv2");
    } catch (Exception e) {
      PlotLog.logDebug(context, EmptyOption.empty(), "HmsMessaging", "Failed to subscribe to topic: %s",
          e.getMessage());
    }
  }
}

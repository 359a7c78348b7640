/*
 * TaskAction that wraps the MessagesClient given as parameter in an already completed task, so it
 * can be chained like other client tasks.
 */
package com.calravik.retail.android.monitoring;

import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.util.TaskAction;

public class MessagesClientMapper implements TaskAction {

  @Override
  public Object requestUpdates(Object param) {

    return Tasks.forResult((MessagesClient) param);
  }

  public MessagesClientMapper(BeaconMonitoringService.NearbyClient holder) {

  }
}

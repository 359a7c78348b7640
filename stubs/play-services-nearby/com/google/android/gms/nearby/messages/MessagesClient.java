/* Stand-in for Google Play services Nearby Messages (not served): called members only, answering as on a device without Play services. */
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Every call fails as Play services is missing; no intent carries messages. */
public class MessagesClient extends GoogleApi<MessagesOptions> {
    static final Api<MessagesOptions> API = new Api<>("Nearby.MESSAGES_API",
            new Api.AbstractClientBuilder<Api.Client, MessagesOptions>() {
            }, new Api.ClientKey<Api.Client>());

    public MessagesClient(Context context, MessagesOptions options) {
        super(context, API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    public Task<Void> subscribe(PendingIntent intent, SubscribeOptions options) {
        return Tasks.forException(new ApiException(new Status(ConnectionResult.SERVICE_MISSING)));
    }

    public Task<Void> unsubscribe(PendingIntent intent) {
        return Tasks.forException(new ApiException(new Status(ConnectionResult.SERVICE_MISSING)));
    }

    public void handleIntent(Intent intent, MessageListener listener) {
    }
}

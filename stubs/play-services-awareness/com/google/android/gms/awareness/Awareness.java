/* Stand-in for Google Play services Awareness (not served): called members only, answering as on a device without Play services. */
package com.google.android.gms.awareness;

import android.content.Context;

public final class Awareness {
    private Awareness() {
    }

    public static FenceClient getFenceClient(Context context) {
        return new FenceClient(context);
    }
}

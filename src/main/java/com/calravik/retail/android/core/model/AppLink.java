package com.calravik.retail.android.core.model;

import com.calravik.retail.android.optional.Option;

/**
 * The parts of an app link notification's data: the URL to open in the app, the app's package,
 * the web URL to fall back to and the Play Store referrer.
 */
public final class AppLink {
    public final Option<String> appUrl;
    public final Option<String> packageName;
    public final Option<String> fallbackUrl;
    public final Option<String> referrer;

    public AppLink(Option<String> appUrl, Option<String> packageName, Option<String> fallbackUrl, Option<String> referrer) {
        this.appUrl = appUrl;
        this.packageName = packageName;
        this.fallbackUrl = fallbackUrl;
        this.referrer = referrer;
    }
}

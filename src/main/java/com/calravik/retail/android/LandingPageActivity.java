package com.calravik.retail.android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the landing page of a tapped notification: the URI the activity is started with.
 */
public class LandingPageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        if (getIntent().getData() != null) {
            webView.loadUrl(getIntent().getDataString());
        }
    }
}

/*
 * Sets up process-wide services before any activity starts. The ReactNativeHost serves the "index"
 * module with developer support off and lists the autolinked packages plus five added by hand.
 * onCreate loads native libraries and routes React Native networking through the pinned OkHttp
 * client factory. It also configures the Facebook SDK and initializes the chat/call SDK against
 * either the sandbox or the production environment, chosen by a string resource.
 */
package com.android.app;

import android.app.Application;

import com.android.app.privator.PrivatorReactPackage;
import com.android.app.privator.PrivatorUserDetailsFormatter;
import com.android.app.privator.ChatNotificationHandler;
import com.android.app.biometric.BiometricReactPackage;
import com.android.app.commonsmethods.CommonsReactPackage;
import com.android.app.inappreview.InAppReviewReactPackage;
import com.android.app.network.PinnedOkHttpClientFactory;
import com.android.app.plotprojectextensions.PlotProjectReactPackage;
import com.privator.android_sdk.PrivatorSDK;
import com.privator.android_sdk.Environment;
import com.facebook.FacebookSdk;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.soloader.SoLoader;

import it.realemutua.R;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {
  private final ReactNativeHost reactNativeHost =
      new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          // Returning false makes React Native load the bundled JavaScript instead of a
          // development server and disables the developer menu.
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          // Packages that cannot be autolinked are added manually here.
          packages.add(new CommonsReactPackage());
          packages.add(new InAppReviewReactPackage());
          packages.add(new PlotProjectReactPackage());
          packages.add(new BiometricReactPackage());
          packages.add(new PrivatorReactPackage());
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    SoLoader.init(this, /* native exopackage */ false);
    // Installed before the React context is built, so the OkHttp clients created by the React
    // Native network module carry the certificate pins.
    OkHttpClientProvider.setOkHttpClientFactory(new PinnedOkHttpClientFactory(this));

    // Enable Facebook automatic app event logging and advertiser ID collection
    FacebookSdk.setAutoLogAppEventsEnabled(true);
    FacebookSdk.setAdvertiserIDCollectionEnabled(true);

    // Any value of R.string.environment other than exactly "prod" keeps the sandbox; for example,
    // "Prod" or "production" both select sandbox.
    Environment env = Environment.Configuration.sandbox();

    if (getString(R.string.environment).equals("prod")) {
      env = Environment.Configuration.production();
    }

    // Enables calls, file sharing, whiteboard and chat; chat notifications go through
    // ChatNotificationHandler and display names through PrivatorUserDetailsFormatter.
    PrivatorSDK.init(new PrivatorSDK.Configuration(this, getString(R.string.privator_app_id))
      .setEnvironment(env)
            .withCallEnabled().withFileSharingEnabled().withWhiteboardEnabled()
            .withUserDetailsFormatter(new PrivatorUserDetailsFormatter())
            .withChatEnabled(new ChatNotificationHandler(this))
    );
  }
}

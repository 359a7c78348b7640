package com.android.app;

import android.app.Application;

import com.android.app.biometric.BiometricReactPackage;
import com.android.app.commonsmethods.CommonsReactPackage;
import com.android.app.inappreview.InAppReviewReactPackage;
import com.android.app.plotprojectextensions.PlotProjectReactPackage;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

/**
 * MainApplication's React Native host for the tests, until MainApplication itself (which needs
 * the Privator SDK) is built: the same packages, less the Privator one.
 */
public class ReactApplicationUnderTest extends Application implements ReactApplication {
  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      List<ReactPackage> packages = new PackageList(this).getPackages();
      packages.add(new CommonsReactPackage());
      packages.add(new InAppReviewReactPackage());
      packages.add(new PlotProjectReactPackage());
      packages.add(new BiometricReactPackage());
      return packages;
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    // Google Play services reads the app's manifest version once per process and keeps it. Read it
    // here, on the main thread: Firebase Analytics' worker (the host's RNFIRAnalytics module starts
    // it) would otherwise read it in the background, and a read that falls between two tests, while
    // Robolectric sets up the next application, keeps 0, so that Plot fails in every later test.
    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }
}

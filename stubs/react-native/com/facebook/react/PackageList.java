// Stand-in for the PackageList that React Native's autolinking generates from the installed libraries
// (stubs/react-native): here the two native libraries of com.bravonia, push notifications and analytics.
package com.facebook.react;

import com.bravonia.firanalytics.RNFIRAnalyticsPackage;
import com.bravonia.pushnotifications.RNPushNotificationsPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public List<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
        new RNPushNotificationsPackage(),
        new RNFIRAnalyticsPackage()));
  }
}

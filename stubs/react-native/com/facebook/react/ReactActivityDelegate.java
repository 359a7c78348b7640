// Stand-in for React Native's ReactActivityDelegate (stubs/react-native): what a ReactActivity does for React. On
// create it starts the main component in a root view made by createRootView() and shows it; on resume it tells the
// application's host that the activity is in front.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(getContext());
  }

  protected Context getContext() {
    return activity;
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost();
  }

  protected void onCreate(Bundle savedInstanceState) {
    if (mainComponentName != null) {
      ReactRootView rootView = createRootView();
      rootView.startReactApplication(getReactNativeHost().getReactInstanceManager(), mainComponentName);
      activity.setContentView(rootView);
    }
  }

  protected void onResume() {
    getReactNativeHost().getReactInstanceManager().onHostResume(activity);
  }
}

// Stand-in for react-native-gesture-handler's RNGestureHandlerEnabledRootView (1.x; stubs/react-native): the root view
// that hands touches to the JavaScript gesture handlers. With no JavaScript on the JVM it is a plain ReactRootView.
package com.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

public class RNGestureHandlerEnabledRootView extends ReactRootView {
  public RNGestureHandlerEnabledRootView(Context context) {
    super(context);
  }
}

// Stand-in for React Native's ReactRootView (stubs/react-native): the view a JavaScript component draws into. No
// JavaScript runs on the JVM, so it stays an empty FrameLayout that knows the component it was started with.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  private String jsModuleName;

  public ReactRootView(Context context) {
    super(context);
  }

  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
    jsModuleName = moduleName;
  }

  public String getJSModuleName() {
    return jsModuleName;
  }
}

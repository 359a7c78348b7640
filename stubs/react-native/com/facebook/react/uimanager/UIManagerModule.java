// Stand-in for React Native's UIManagerModule (stubs/react-native): the module that owns the native views. Root views
// get a tag when added; UI blocks run on the UI thread, a prepended one ahead of the work already queued there.
package com.facebook.react.uimanager;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class UIManagerModule extends ReactContextBaseJavaModule {
  private final NativeViewHierarchyManager nativeViewHierarchyManager = new NativeViewHierarchyManager();
  private final Handler uiThread = new Handler(Looper.getMainLooper());
  private int nextRootTag = 1;

  public UIManagerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "UIManager";
  }

  /** Registers a root view and returns its tag (1, 11, 21, ...: root tags leave room for their children). */
  public synchronized int addRootView(View rootView) {
    int tag = nextRootTag;
    nextRootTag += 10;
    nativeViewHierarchyManager.addRootView(tag, rootView);
    return tag;
  }

  public void prependUIBlock(final UIBlock block) {
    uiThread.postAtFrontOfQueue(() -> block.execute(nativeViewHierarchyManager));
  }
}

// Stand-in for React Native's NativeViewHierarchyManager (stubs/react-native): the native views by their React tag.
package com.facebook.react.uimanager;

import android.util.SparseArray;
import android.view.View;

public class NativeViewHierarchyManager {
  private final SparseArray<View> tagsToViews = new SparseArray<>();

  void addRootView(int tag, View view) {
    tagsToViews.put(tag, view);
  }

  public View resolveView(int tag) {
    View view = tagsToViews.get(tag);
    if (view == null) {
      throw new IllegalViewOperationException("Trying to resolve view with tag " + tag + " which doesn't exist");
    }
    return view;
  }
}

// Stand-in for React Native's JavaOnlyArray (stubs/react-native): a JavaScript array held in Java, as the JavaScript
// side (a test or an example) passes it to a module.
package com.facebook.react.bridge;

import java.util.Arrays;
import java.util.List;

public class JavaOnlyArray implements ReadableArray {
  private final List<Object> values;

  private JavaOnlyArray(Object... values) {
    this.values = Arrays.asList(values);
  }

  public static JavaOnlyArray of(Object... values) {
    return new JavaOnlyArray(values);
  }

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public ReadableMap getMap(int index) {
    return (ReadableMap) values.get(index);
  }
}

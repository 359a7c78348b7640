// Stand-in for React Native's ReactInstanceManager and its bridge (stubs/react-native). JavaScript can't run on the
// JVM: this host creates each package's native modules with one ReactApplicationContext and keeps them by module name,
// calls their @ReactMethod methods for the JavaScript side, and keeps the device events the modules emit, in
// order, so that a test or an example reads them as JavaScript's listeners would.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
  private final ReactApplicationContext reactContext;
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private final List<Object[]> events = new ArrayList<>();

  public ReactInstanceManager(Context context, List<ReactPackage> packages) {
    reactContext = new ReactApplicationContext(context);
    reactContext.initializeWithInstance(this);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        if (modules.put(module.getName(), module) != null) {
          throw new IllegalStateException("Two native modules are named " + module.getName());
        }
      }
    }
  }

  public ReactApplicationContext getCurrentReactContext() {
    return reactContext;
  }

  public void onHostResume(Activity activity) {
    reactContext.onHostResume(activity);
  }

  /** Calls a module method as JavaScript does: only a @ReactMethod, found by name and number of arguments. */
  public Object callMethod(String moduleName, String methodName, Object... args) {
    NativeModule module = modules.get(moduleName);
    if (module == null) {
      throw new IllegalArgumentException("No native module " + moduleName);
    }
    for (Method method : module.getClass().getMethods()) {
      if (method.isAnnotationPresent(ReactMethod.class) && method.getName().equals(methodName)
          && method.getParameterCount() == args.length) {
        try {
          return method.invoke(module, args);
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
          Throwable cause = e.getCause();
          throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        }
      }
    }
    throw new IllegalArgumentException(moduleName + " has no method " + methodName + " for JavaScript");
  }

  /** RCTDeviceEventEmitter.emit: the event goes to JavaScript, here it is kept. */
  public void emit(String eventName, Object data) {
    synchronized (events) {
      events.add(new Object[] {eventName, data});
    }
  }

  /** The data of each event of that name emitted so far, oldest first. */
  public List<Object> getEmittedEvents(String eventName) {
    List<Object> found = new ArrayList<>();
    synchronized (events) {
      for (Object[] event : events) {
        if (event[0].equals(eventName)) found.add(event[1]);
      }
    }
    return found;
  }
}

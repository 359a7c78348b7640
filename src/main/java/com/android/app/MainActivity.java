/*
 * Hosts the React Native UI in one activity whose root view supports gesture handling. onCreate
 * initializes Plot, caches the push messaging service and locks phones to portrait. FLAG_SECURE is
 * set on pause and cleared on resume, so window content is hidden while the activity is in the
 * background. onResume also passes the launching intent to the push service.
 */
package com.android.app;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.calravik.retail.android.Plot;
import com.bravonia.pushnotifications.PushMessagingService;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import it.realemutua.R;

public class MainActivity extends ReactActivity {

  private boolean isTablet() {
    return getResources().getBoolean(R.bool.isTablet);
  }

  private void setSecureFlag(boolean prevent) {
    if (prevent) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
    // In multi-window mode the secure flag is always cleared.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  private PushMessagingService pushNotifications;

  @Override
  protected String getMainComponentName() {
    return "RealeMutua";
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName()) {
      @Override
      protected ReactRootView createRootView() {
        return new RNGestureHandlerEnabledRootView(MainActivity.this);
      }
    };
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Passing null instead of savedInstanceState means no saved activity state is restored when
    // the activity is recreated.
    super.onCreate(null);

    Plot.init(this);

    pushNotifications = PushMessagingService.getInstance();

    if (!isTablet()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    setSecureFlag(true);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // getIntent returns the starting intent unless setIntent replaced it, so the same intent is
    // handed over again on each resume.
    pushNotifications.storeInitialNotification(getIntent());
    setSecureFlag(false);
  }
}

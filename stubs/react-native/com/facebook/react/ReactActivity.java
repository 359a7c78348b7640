// Stand-in for React Native's ReactActivity (stubs/react-native): the activity that shows the React screens. An
// AppCompatActivity (so that modules can show a BiometricPrompt on it) that hands its start and resume to its
// ReactActivityDelegate, which shows the root view of the main component and tells the host which activity is in
// front.
package com.facebook.react;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ReactActivity extends AppCompatActivity {
  private final ReactActivityDelegate delegate;

  protected ReactActivity() {
    delegate = createReactActivityDelegate();
  }

  /** The name of the JavaScript component shown, as registered with AppRegistry; none here. */
  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }
}

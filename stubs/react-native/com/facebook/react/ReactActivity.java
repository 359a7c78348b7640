// Stand-in for React Native's ReactActivity (stubs/react-native): the activity that shows the React screens. An
// AppCompatActivity, so that modules can show a BiometricPrompt on it; what the app start needs comes with it.
package com.facebook.react;

import androidx.appcompat.app.AppCompatActivity;

public class ReactActivity extends AppCompatActivity {
}

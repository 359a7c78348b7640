/*
 * Binds the call user info widget, which has a display name text view and a fullscreen action
 * button; inflate puts the layout into the given parent and binds the parent, and bind finds both
 * views by id, failing with a NullPointerException that names the first one it cannot find.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.privator.sdk_design.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import java.util.Objects;

/**
 * A view binding class that handles the layout of the privator_widget_call_user_info file.
 */
public final class PrivatorWidgetCallUserInfoBinding {
  /**
   * The caller's parent when built through inflate, since inflate binds the parent rather than a
   * new view.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialTextView privatorDisplayName;

  @NonNull
  public final MaterialButton privatorFullscreenActionButton;

  private PrivatorWidgetCallUserInfoBinding(@NonNull View rootView,
      @NonNull MaterialTextView privatorDisplayName,
      @NonNull MaterialButton privatorFullscreenActionButton) {
    this.rootView = rootView;
    this.privatorDisplayName = privatorDisplayName;
    this.privatorFullscreenActionButton = privatorFullscreenActionButton;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorWidgetCallUserInfoBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent stops here with message "parent".
    Objects.requireNonNull(parent, "parent");
    inflater.inflate(R.layout.privator_widget_call_user_info, parent);
    return bind(parent);
  }

  @NonNull
  public static PrivatorWidgetCallUserInfoBinding bind(@NonNull View rootView) {
    int id;
    // Two lookups in order: with the display name missing, id stays at privator_display_name and
    // the button is never searched; with only the button missing, id is
    // privator_fullscreen_action_button.
    missingId: {
      id = R.id.privator_display_name;
      MaterialTextView privatorDisplayName = rootView.findViewById(id);
      if (privatorDisplayName == null) {
        break missingId;
      }

      id = R.id.privator_fullscreen_action_button;
      MaterialButton privatorFullscreenActionButton = rootView.findViewById(id);
      if (privatorFullscreenActionButton == null) {
        break missingId;
      }

      return new PrivatorWidgetCallUserInfoBinding((View) rootView, privatorDisplayName,
          privatorFullscreenActionButton);
    }
    // Converts the id to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

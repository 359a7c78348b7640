/*
 * Binds the whiteboard loading error screen, whose root is a ConstraintLayout holding a reload
 * button and title and subtitle text views. inflate creates the layout on its own, optionally adds
 * it to a parent, and hands the new root to bind. bind casts the root, then looks up the three
 * children in order, throwing on the first missing one.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.privator.sdk_design.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

/**
 * A view binding class that handles the layout of the privator_whiteboard_loading_error file.
 */
public final class PrivatorWhiteboardLoadingErrorBinding {
  /**
   * Typed as ConstraintLayout rather than View because bind casts the root on entry.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout privatorLoadingErrorRootLayout;

  @NonNull
  public final MaterialButton privatorReloadButton;

  @NonNull
  public final MaterialTextView privatorReloadSubtitle;

  @NonNull
  public final MaterialTextView privatorReloadTitle;

  private PrivatorWhiteboardLoadingErrorBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout privatorLoadingErrorRootLayout,
      @NonNull MaterialButton privatorReloadButton, @NonNull MaterialTextView privatorReloadSubtitle,
      @NonNull MaterialTextView privatorReloadTitle) {
    this.rootView = rootView;
    this.privatorLoadingErrorRootLayout = privatorLoadingErrorRootLayout;
    this.privatorReloadButton = privatorReloadButton;
    this.privatorReloadSubtitle = privatorReloadSubtitle;
    this.privatorReloadTitle = privatorReloadTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorWhiteboardLoadingErrorBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment, so the caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivatorWhiteboardLoadingErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.privator_whiteboard_loading_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivatorWhiteboardLoadingErrorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root itself serves as this view, so no lookup is done; a root that is not a
      // ConstraintLayout throws ClassCastException here, before any child is checked.
      ConstraintLayout privatorLoadingErrorRootLayout = (ConstraintLayout) rootView;

      // For example, with the button present but the subtitle absent, id becomes
      // privator_reload_subtitle, the break skips the title lookup and the constructor, and the
      // message names the subtitle.
      id = R.id.privator_reload_button;
      MaterialButton privatorReloadButton = rootView.findViewById(id);
      if (privatorReloadButton == null) {
        break missingId;
      }

      id = R.id.privator_reload_subtitle;
      MaterialTextView privatorReloadSubtitle = rootView.findViewById(id);
      if (privatorReloadSubtitle == null) {
        break missingId;
      }

      id = R.id.privator_reload_title;
      MaterialTextView privatorReloadTitle = rootView.findViewById(id);
      if (privatorReloadTitle == null) {
        break missingId;
      }

      // rootView is stored twice, as the root and as privatorLoadingErrorRootLayout.
      return new PrivatorWhiteboardLoadingErrorBinding((ConstraintLayout) rootView,
          privatorLoadingErrorRootLayout, privatorReloadButton, privatorReloadSubtitle,
          privatorReloadTitle);
    }
    // Reached only through a break, so id always holds the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

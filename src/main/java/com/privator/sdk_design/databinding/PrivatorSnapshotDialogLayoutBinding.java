/*
 * Binds the snapshot dialog layout: a shapeable image for the preview, close and save buttons, and
 * an extended floating action button. inflate places the layout's views inside the given parent
 * and binds that parent as root. bind resolves the four views in order and throws on the first one
 * it cannot find. The fields are final and public, so callers reach the views directly after a
 * single bind.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.privator.sdk_design.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;

import java.util.Objects;

/**
 * A view binding class that handles the layout of the privator_snapshot_dialog_layout file.
 */
public final class PrivatorSnapshotDialogLayoutBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ShapeableImageView privatorSnapshotPreview;

  @NonNull
  public final MaterialButton privatorSnapshotShareCloseButton;

  @NonNull
  public final MaterialButton privatorSnapshotShareSaveButton;

  @NonNull
  public final ExtendedFloatingActionButton privatorSnapshotShareWhiteboardButton;

  /**
   * Only bind calls this, after confirming that each view exists.
   */
  private PrivatorSnapshotDialogLayoutBinding(@NonNull View rootView,
      @NonNull ShapeableImageView privatorSnapshotPreview,
      @NonNull MaterialButton privatorSnapshotShareCloseButton,
      @NonNull MaterialButton privatorSnapshotShareSaveButton,
      @NonNull ExtendedFloatingActionButton privatorSnapshotShareWhiteboardButton) {
    this.rootView = rootView;
    this.privatorSnapshotPreview = privatorSnapshotPreview;
    this.privatorSnapshotShareCloseButton = privatorSnapshotShareCloseButton;
    this.privatorSnapshotShareSaveButton = privatorSnapshotShareSaveButton;
    this.privatorSnapshotShareWhiteboardButton = privatorSnapshotShareWhiteboardButton;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorSnapshotDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent fails here with message "parent" before any inflation work.
    Objects.requireNonNull(parent, "parent");
    // Views are attached to parent and bind then searches parent, so each call on the same parent
    // adds another copy of the layout's views.
    inflater.inflate(R.layout.privator_snapshot_dialog_layout, parent);
    return bind(parent);
  }

  @NonNull
  public static PrivatorSnapshotDialogLayoutBinding bind(@NonNull View rootView) {
    int id;
    // If, say, the save button is missing, the preview and close lookups pass, id is left at
    // privator_snapshot_share_save_button and the throw below reports that name; the whiteboard
    // button is never looked up.
    missingId: {
      id = R.id.privator_snapshot_preview;
      ShapeableImageView privatorSnapshotPreview = rootView.findViewById(id);
      if (privatorSnapshotPreview == null) {
        break missingId;
      }

      id = R.id.privator_snapshot_share_close_button;
      MaterialButton privatorSnapshotShareCloseButton = rootView.findViewById(id);
      if (privatorSnapshotShareCloseButton == null) {
        break missingId;
      }

      id = R.id.privator_snapshot_share_save_button;
      MaterialButton privatorSnapshotShareSaveButton = rootView.findViewById(id);
      if (privatorSnapshotShareSaveButton == null) {
        break missingId;
      }

      id = R.id.privator_snapshot_share_whiteboard_button;
      ExtendedFloatingActionButton privatorSnapshotShareWhiteboardButton = rootView.findViewById(id);
      if (privatorSnapshotShareWhiteboardButton == null) {
        break missingId;
      }

      return new PrivatorSnapshotDialogLayoutBinding((View) rootView, privatorSnapshotPreview,
          privatorSnapshotShareCloseButton, privatorSnapshotShareSaveButton,
          privatorSnapshotShareWhiteboardButton);
    }
    // Builds the message from the failing id's resource name; the exception type is
    // NullPointerException even though nothing was dereferenced.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

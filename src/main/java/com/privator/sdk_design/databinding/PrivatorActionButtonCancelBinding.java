/*
 * Binds the cancel variant of the action layout, where the button and the label are whiteboard
 * editor cancel widgets. inflate adds the views into parent and then binds from parent, so getRoot
 * returns parent itself. bind resolves the button and then the label, and throws a
 * NullPointerException naming the missing ID if either lookup returns null.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.privator.sdk_design.R;
import com.privator.sdk_design.whiteboard.WhiteboardEditorCancelButton;
import com.privator.sdk_design.whiteboard.WhiteboardEditorCancelTextView;

import java.util.Objects;

public final class PrivatorActionButtonCancelBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final WhiteboardEditorCancelButton privatorButtonView;

  @NonNull
  public final WhiteboardEditorCancelTextView privatorLabelView;

  private PrivatorActionButtonCancelBinding(@NonNull View rootView,
      @NonNull WhiteboardEditorCancelButton privatorButtonView,
      @NonNull WhiteboardEditorCancelTextView privatorLabelView) {
    this.rootView = rootView;
    this.privatorButtonView = privatorButtonView;
    this.privatorLabelView = privatorLabelView;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorActionButtonCancelBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.privator_button_view;
      // findViewById infers the cast to the local's type, so a view with this ID but of another
      // class throws ClassCastException instead of reaching the null check.
      WhiteboardEditorCancelButton privatorButtonView = rootView.findViewById(id);
      if (privatorButtonView == null) {
        break missingId;
      }

      id = R.id.privator_label_view;
      WhiteboardEditorCancelTextView privatorLabelView = rootView.findViewById(id);
      if (privatorLabelView == null) {
        break missingId;
      }

      return new PrivatorActionButtonCancelBinding(rootView, privatorButtonView, privatorLabelView);
    }
    // getResourceName gives the full package:type/entry name for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static PrivatorActionButtonCancelBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    Objects.requireNonNull(parent, "parent");
    inflater.inflate(R.layout.privator_action_button_cancel, parent);
    return bind(parent);
  }
}

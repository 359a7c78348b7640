/*
 * Binds the whiteboard text editor: a LinearLayout root holding accept and cancel buttons, a
 * scrollable text area, an actions row, a data loss notice and a text input with its edit text.
 * The inflate overloads build the layout, optionally attach it to a parent and pass its root to
 * bind. bind resolves the children in a fixed order and throws on the first that is absent. The
 * accept and cancel fields use the SDK's own button classes, so views under those ids must be
 * instances of them.
 */
package com.privator.sdk_design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.privator.sdk_design.R;
import com.privator.sdk_design.buttons.PrivatorActionButton;
import com.privator.sdk_design.whiteboard.PrivatorCancelActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

/**
 * A view binding class that handles the layout of the privator_whiteboard_text_editor file.
 */
public final class PrivatorWhiteboardTextEditorBinding {
  /**
   * Same object as privatorWhiteboardTextEditor; both come from casting rootView in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final PrivatorActionButton privatorAcceptButton;

  @NonNull
  public final PrivatorCancelActionButton privatorCancelButton;

  @NonNull
  public final NestedScrollView privatorTextArea;

  @NonNull
  public final LinearLayout privatorWhiteboardActions;

  @NonNull
  public final MaterialTextView privatorWhiteboardDataLossTextView;

  @NonNull
  public final TextInputEditText privatorWhiteboardEditText;

  @NonNull
  public final LinearLayout privatorWhiteboardTextEditor;

  /**
   * The input container; the edit text in privatorWhiteboardEditText is looked up separately by
   * its own id.
   */
  @NonNull
  public final TextInputLayout privatorWhiteboardTextInput;

  /**
   * Private; bind is the only caller and passes only non-null views.
   */
  private PrivatorWhiteboardTextEditorBinding(@NonNull LinearLayout rootView,
      @NonNull PrivatorActionButton privatorAcceptButton,
      @NonNull PrivatorCancelActionButton privatorCancelButton,
      @NonNull NestedScrollView privatorTextArea,
      @NonNull LinearLayout privatorWhiteboardActions,
      @NonNull MaterialTextView privatorWhiteboardDataLossTextView,
      @NonNull TextInputEditText privatorWhiteboardEditText,
      @NonNull LinearLayout privatorWhiteboardTextEditor,
      @NonNull TextInputLayout privatorWhiteboardTextInput) {
    this.rootView = rootView;
    this.privatorAcceptButton = privatorAcceptButton;
    this.privatorCancelButton = privatorCancelButton;
    this.privatorTextArea = privatorTextArea;
    this.privatorWhiteboardActions = privatorWhiteboardActions;
    this.privatorWhiteboardDataLossTextView = privatorWhiteboardDataLossTextView;
    this.privatorWhiteboardEditText = privatorWhiteboardEditText;
    this.privatorWhiteboardTextEditor = privatorWhiteboardTextEditor;
    this.privatorWhiteboardTextInput = privatorWhiteboardTextInput;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivatorWhiteboardTextEditorBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached editor; the caller adds getRoot() where it is needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivatorWhiteboardTextEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach false keeps the inflater from adding root; when attachToParent is true the addView
    // below does it, and a null parent then throws NullPointerException.
    View root = inflater.inflate(R.layout.privator_whiteboard_text_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up seven views under rootView in a fixed order and takes the eighth,
   * privatorWhiteboardTextEditor, as rootView itself. rootView must be a LinearLayout, or the casts
   * throw ClassCastException.
   */
  @NonNull
  public static PrivatorWhiteboardTextEditorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in field order and the first null breaks out with id naming that view; for
      // instance, if the data loss text view is missing, the four earlier lookups succeed, id is
      // privator_whiteboard_data_loss_text_view, and the edit text and text input are never
      // searched.
      id = R.id.privator_accept_button;
      PrivatorActionButton privatorAcceptButton = rootView.findViewById(id);
      if (privatorAcceptButton == null) {
        break missingId;
      }

      id = R.id.privator_cancel_button;
      PrivatorCancelActionButton privatorCancelButton = rootView.findViewById(id);
      if (privatorCancelButton == null) {
        break missingId;
      }

      id = R.id.privator_text_area;
      NestedScrollView privatorTextArea = rootView.findViewById(id);
      if (privatorTextArea == null) {
        break missingId;
      }

      id = R.id.privator_whiteboard_actions;
      LinearLayout privatorWhiteboardActions = rootView.findViewById(id);
      if (privatorWhiteboardActions == null) {
        break missingId;
      }

      id = R.id.privator_whiteboard_data_loss_text_view;
      MaterialTextView privatorWhiteboardDataLossTextView = rootView.findViewById(id);
      if (privatorWhiteboardDataLossTextView == null) {
        break missingId;
      }

      id = R.id.privator_whiteboard_edit_text;
      TextInputEditText privatorWhiteboardEditText = rootView.findViewById(id);
      if (privatorWhiteboardEditText == null) {
        break missingId;
      }

      // Needs no id because it is the root; being a cast rather than a lookup, it cannot lead to
      // the missing-id message.
      LinearLayout privatorWhiteboardTextEditor = (LinearLayout) rootView;

      id = R.id.privator_whiteboard_text_input;
      TextInputLayout privatorWhiteboardTextInput = rootView.findViewById(id);
      if (privatorWhiteboardTextInput == null) {
        break missingId;
      }

      return new PrivatorWhiteboardTextEditorBinding((LinearLayout) rootView, privatorAcceptButton,
          privatorCancelButton, privatorTextArea, privatorWhiteboardActions,
          privatorWhiteboardDataLossTextView, privatorWhiteboardEditText, privatorWhiteboardTextEditor,
          privatorWhiteboardTextInput);
    }
    // getResourceName gives the full name of whichever id was last assigned before the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

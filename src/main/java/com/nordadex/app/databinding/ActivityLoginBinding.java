/*
 * Binds the views of the login layout to typed fields, so callers reach the button, three text
 * inputs with their wrapper layouts and the title without separate lookups. Either inflate
 * overload creates the layout and hands its root to bind. bind looks up each required child by id
 * and builds the binding only when all eight are found; otherwise it throws a NullPointerException
 * naming the first id that is missing. The binding keeps the references it was given and never
 * changes them afterwards.
 */
package com.nordadex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.nordadex.app.R;

/** View binding for {@code R.layout.activity_login}. */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Root passed to bind and returned by getRoot; bind casts it, so the layout's root must be a
   * ConstraintLayout or a ClassCastException is thrown.
   */
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final MaterialButton btnStart;

  @NonNull public final TextInputEditText etGroup;

  @NonNull public final TextInputEditText etName;

  @NonNull public final TextInputEditText etServer;

  @NonNull public final TextView title;

  @NonNull public final TextInputLayout wrapGroup;

  @NonNull public final TextInputLayout wrapName;

  @NonNull public final TextInputLayout wrapServer;

  private ActivityLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnStart, @NonNull TextInputEditText etGroup,
      @NonNull TextInputEditText etName, @NonNull TextInputEditText etServer,
      @NonNull TextView title, @NonNull TextInputLayout wrapGroup,
      @NonNull TextInputLayout wrapName, @NonNull TextInputLayout wrapServer) {
    this.rootView = rootView;
    this.btnStart = btnStart;
    this.etGroup = etGroup;
    this.etName = etName;
    this.etServer = etServer;
    this.title = title;
    this.wrapGroup = wrapGroup;
    this.wrapName = wrapName;
    this.wrapServer = wrapServer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false, so the parent only supplies layout parameters; the view
    // is added below only when asked, which then requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind checks the new tree at once, so a layout missing a required id fails here rather than
    // at first use.
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with its id for the error message.
    int id;
    // Views are looked up in field order, so if both etName and title are missing the message
    // names etName, the earlier one.
    missingId: {
      id = R.id.btnStart;
      MaterialButton btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.etGroup;
      TextInputEditText etGroup = ViewBindings.findChildViewById(rootView, id);
      if (etGroup == null) {
        break missingId;
      }

      id = R.id.etName;
      TextInputEditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.etServer;
      TextInputEditText etServer = ViewBindings.findChildViewById(rootView, id);
      if (etServer == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.wrapGroup;
      TextInputLayout wrapGroup = ViewBindings.findChildViewById(rootView, id);
      if (wrapGroup == null) {
        break missingId;
      }

      id = R.id.wrapName;
      TextInputLayout wrapName = ViewBindings.findChildViewById(rootView, id);
      if (wrapName == null) {
        break missingId;
      }

      id = R.id.wrapServer;
      TextInputLayout wrapServer = ViewBindings.findChildViewById(rootView, id);
      if (wrapServer == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded.
      return new ActivityLoginBinding((ConstraintLayout) rootView, btnStart, etGroup, etName,
          etServer, title, wrapGroup, wrapName, wrapServer);
    }
    // The name has the form package:type/entry, e.g. "com.nordadex.app:id/etName".
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is thrown, never returned, so callers get either a complete binding or none.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

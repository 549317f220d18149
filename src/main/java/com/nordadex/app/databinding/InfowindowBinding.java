/*
 * Binds the info-window layout's two text views, a title and a subtitle, to typed fields.
 * Inflating passes the new root to bind, which looks up iw_sub and then iw_title by id. It returns
 * a binding only when both exist; otherwise it throws a NullPointerException naming the first
 * missing id, so a layout missing both reports iw_sub.
 */
package com.nordadex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.nordadex.app.R;

/** View binding for {@code R.layout.infowindow}. */
public final class InfowindowBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;

  @NonNull public final TextView iwSub;

  @NonNull public final TextView iwTitle;

  private InfowindowBinding(@NonNull LinearLayout rootView, @NonNull TextView iwSub,
      @NonNull TextView iwTitle) {
    this.rootView = rootView;
    this.iwSub = iwSub;
    this.iwTitle = iwTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfowindowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfowindowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the root itself; it is added to parent below only when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.infowindow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfowindowBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.iw_sub;
      TextView iwSub = ViewBindings.findChildViewById(rootView, id);
      if (iwSub == null) {
        break missingId;
      }

      id = R.id.iw_title;
      TextView iwTitle = ViewBindings.findChildViewById(rootView, id);
      if (iwTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed, otherwise a ClassCastException
      // is thrown.
      return new InfowindowBinding((LinearLayout) rootView, iwSub, iwTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the map layout's map view and header text to typed fields, so the map screen reaches both
 * without repeated lookups. The inflate overloads create the layout and pass its root to bind.
 * bind finds each child by id, checking map before tvHeader. It either returns a binding holding
 * both views or throws a NullPointerException naming the first id not found.
 */
package com.nordadex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.nordadex.app.R;

import org.osmdroid.views.MapView;

/** View binding for {@code R.layout.activity_map}. */
public final class ActivityMapBinding implements ViewBinding {
  @NonNull private final FrameLayout rootView;

  @NonNull public final MapView map;

  @NonNull public final TextView tvHeader;

  private ActivityMapBinding(@NonNull FrameLayout rootView, @NonNull MapView map,
      @NonNull TextView tvHeader) {
    this.rootView = rootView;
    this.map = map;
    this.tvHeader = tvHeader;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent only supplies layout parameters here; with attachToParent true the parent
    // must be non-null, because the view is then added to it directly.
    View root = inflater.inflate(R.layout.activity_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMapBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.map;
      MapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.tvHeader;
      TextView tvHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvHeader == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed.
      return new ActivityMapBinding((FrameLayout) rootView, map, tvHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

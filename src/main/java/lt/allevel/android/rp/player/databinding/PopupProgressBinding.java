/*
 * Binds the popup_progress layout, whose ConstraintLayout root holds a single progress bar.
 * inflate creates the layout and passes its root to bind. bind looks up the progress bar by ID and
 * either builds the binding or throws an exception carrying the missing ID's resource name.
 */
package lt.allevel.android.rp.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lt.allevel.android.rp.player.R;

/**
 * Data binding class for popup_progress.xml layout.
 */
public final class PopupProgressBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Refers to the layout root itself, the same object that getRoot returns.
   */
  @NonNull
  public final ConstraintLayout closeConfirmPopup;

  @NonNull
  public final ProgressBar popupProgressBar;

  private PopupProgressBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout closeConfirmPopup, @NonNull ProgressBar popupProgressBar) {
    this.rootView = rootView;
    this.closeConfirmPopup = closeConfirmPopup;
    this.popupProgressBar = popupProgressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is not attached and gets no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.popup_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupProgressBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast needs no ID lookup; only popupProgressBar can trigger the break below, so the
      // error message can only name that ID.
      ConstraintLayout closeConfirmPopup = (ConstraintLayout) rootView;

      id = R.id.popupProgressBar;
      ProgressBar popupProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (popupProgressBar == null) {
        break missingId;
      }

      return new PopupProgressBinding((ConstraintLayout) rootView, closeConfirmPopup,
          popupProgressBar);
    }
    // Runs only after the break, when id still holds R.id.popupProgressBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the views of the popup_close_confirm layout: a confirmation text, a warning image and yes
 * and no buttons inside a ConstraintLayout root. The inflate methods inflate the layout and pass
 * its root to bind. bind finds each child by ID and builds the object, or throws an exception
 * naming the first child it cannot find.
 */
package lt.allevel.android.rp.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lt.allevel.android.rp.player.R;

/**
 * Data bindning class for popup_close_confirm.xml layout.
 */
public final class PopupCloseConfirmBinding implements ViewBinding {
  /**
   * Same object as closeConfirmPopup; both refer to the layout root.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout closeConfirmPopup;

  @NonNull
  public final TextView confirmText;

  @NonNull
  public final Button noButton;

  @NonNull
  public final ImageView warnImg;

  @NonNull
  public final Button yesButton;

  private PopupCloseConfirmBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout closeConfirmPopup, @NonNull TextView confirmText,
      @NonNull Button noButton, @NonNull ImageView warnImg, @NonNull Button yesButton) {
    this.rootView = rootView;
    this.closeConfirmPopup = closeConfirmPopup;
    this.confirmText = confirmText;
    this.noButton = noButton;
    this.warnImg = warnImg;
    this.yesButton = yesButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupCloseConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupCloseConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the root that parent's layout
    // parameters; the add below happens only on request, and then parent must not be null.
    View root = inflater.inflate(R.layout.popup_close_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupCloseConfirmBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root needs no ID lookup, so it is cast before any ID is stored; a root of another type
      // throws ClassCastException before any child is searched.
      ConstraintLayout closeConfirmPopup = (ConstraintLayout) rootView;

      // Children are checked in this order, so if both confirmText and warnImg were absent, the
      // error would name confirmText.
      id = R.id.confirmText;
      TextView confirmText = ViewBindings.findChildViewById(rootView, id);
      if (confirmText == null) {
        break missingId;
      }

      id = R.id.noButton;
      Button noButton = ViewBindings.findChildViewById(rootView, id);
      if (noButton == null) {
        break missingId;
      }

      id = R.id.warnImg;
      ImageView warnImg = ViewBindings.findChildViewById(rootView, id);
      if (warnImg == null) {
        break missingId;
      }

      id = R.id.yesButton;
      Button yesButton = ViewBindings.findChildViewById(rootView, id);
      if (yesButton == null) {
        break missingId;
      }

      return new PopupCloseConfirmBinding((ConstraintLayout) rootView, closeConfirmPopup,
          confirmText, noButton, warnImg, yesButton);
    }
    // id holds the ID of the child that broke out of the block, and it is turned into a resource
    // name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the delete confirmation layout: inflate builds R.layout.delete_confirm and passes its root
 * to bind. bind casts the root to closeConfirmPopup and looks up the text, the warning image and
 * the two buttons by ID. A missing view stops bind with a NullPointerException naming its ID.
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

public final class DeleteConfirmBinding implements ViewBinding {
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

  private DeleteConfirmBinding(@NonNull ConstraintLayout rootView,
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
  public static DeleteConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeleteConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching happens below when attachToParent is
    // true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.delete_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeleteConfirmBinding bind(@NonNull View rootView) {
    // Taken before the labeled block, so a root that is not a ConstraintLayout fails with
    // ClassCastException before any lookup. closeConfirmPopup and rootView end up as the same
    // object.
    ConstraintLayout closeConfirmPopup = (ConstraintLayout) rootView;

    int id;
    // id always holds the ID being searched, so a break carries to the exception the first one
    // missing in the order confirmText, noButton, warnImg, yesButton.
    missingId: {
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

      return new DeleteConfirmBinding((ConstraintLayout) rootView, closeConfirmPopup, confirmText,
          noButton, warnImg, yesButton);
    }
    // Only a break reaches here, because a full set of views returns from inside the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the player screen's layout: inflate builds the view tree from R.layout.activity_player and
 * hands its root to bind. bind looks up eight child views by ID and stores them, with the root, in
 * final fields. Callers reach the widgets through these public fields and the whole tree through
 * getRoot. bind stops with a NullPointerException naming the first absent ID, so a binding never
 * holds a null widget.
 */
package lt.allevel.android.rp.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.Slider;

import lt.allevel.android.rp.player.R;

/**
 * Instances come only from bind, since the constructor is private, and every field is set once
 * there.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Holds the same object as rootPanel, so getRoot can return the tree typed as a
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button allowExitButton;

  @NonNull
  public final TextView audienceNextLabel;

  @NonNull
  public final LinearLayout audienceNextPanel;

  @NonNull
  public final Slider audienceNextSlider;

  @NonNull
  public final ImageButton playerCloseButton;

  @NonNull
  public final ImageButton playerLockButton;

  @NonNull
  public final ConstraintLayout rootPanel;

  @NonNull
  public final TextView subtitlesView;

  @NonNull
  public final TextView titleView;

  private ActivityPlayerBinding(@NonNull ConstraintLayout rootView, @NonNull Button allowExitButton,
      @NonNull TextView audienceNextLabel, @NonNull LinearLayout audienceNextPanel,
      @NonNull Slider audienceNextSlider, @NonNull ImageButton playerCloseButton,
      @NonNull ImageButton playerLockButton, @NonNull ConstraintLayout rootPanel,
      @NonNull TextView subtitlesView, @NonNull TextView titleView) {
    this.rootView = rootView;
    this.allowExitButton = allowExitButton;
    this.audienceNextLabel = audienceNextLabel;
    this.audienceNextPanel = audienceNextPanel;
    this.audienceNextSlider = audienceNextSlider;
    this.playerCloseButton = playerCloseButton;
    this.playerLockButton = playerLockButton;
    this.rootPanel = rootPanel;
    this.subtitlesView = subtitlesView;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params from it, while false keeps the view
    // unattached until the explicit addView below. For that reason attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    int id;
    // Each step writes its ID into id before searching, so on a break id names the view that was
    // missing. Lookups run in this fixed order: with both allowExitButton and titleView absent,
    // the error reports only allowExitButton.
    missingId: {
      id = R.id.allowExitButton;
      // findChildViewById searches the root's children and their descendants, not the root itself,
      // which is why rootPanel below is taken by casting instead.
      Button allowExitButton = ViewBindings.findChildViewById(rootView, id);
      if (allowExitButton == null) {
        break missingId;
      }

      id = R.id.audienceNextLabel;
      TextView audienceNextLabel = ViewBindings.findChildViewById(rootView, id);
      if (audienceNextLabel == null) {
        break missingId;
      }

      id = R.id.audienceNextPanel;
      LinearLayout audienceNextPanel = ViewBindings.findChildViewById(rootView, id);
      if (audienceNextPanel == null) {
        break missingId;
      }

      id = R.id.audienceNextSlider;
      Slider audienceNextSlider = ViewBindings.findChildViewById(rootView, id);
      if (audienceNextSlider == null) {
        break missingId;
      }

      id = R.id.playerCloseButton;
      ImageButton playerCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (playerCloseButton == null) {
        break missingId;
      }

      id = R.id.playerLockButton;
      ImageButton playerLockButton = ViewBindings.findChildViewById(rootView, id);
      if (playerLockButton == null) {
        break missingId;
      }

      // The root is rootPanel. This cast throws ClassCastException, not the missing-ID error, if
      // the layout root is not a ConstraintLayout.
      ConstraintLayout rootPanel = (ConstraintLayout) rootView;

      id = R.id.subtitlesView;
      TextView subtitlesView = ViewBindings.findChildViewById(rootView, id);
      if (subtitlesView == null) {
        break missingId;
      }

      id = R.id.titleView;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      return new ActivityPlayerBinding((ConstraintLayout) rootView, allowExitButton,
          audienceNextLabel, audienceNextPanel, audienceNextSlider, playerCloseButton,
          playerLockButton, rootPanel, subtitlesView, titleView);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

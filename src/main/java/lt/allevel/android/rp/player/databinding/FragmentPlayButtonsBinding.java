/*
 * Binds the playback button row: inflate builds R.layout.fragment_play_buttons, and bind looks up
 * the next, pause, play and undo ImageButtons by ID. The LinearLayout root itself serves as
 * playlistPanel. bind returns only when every button is found and otherwise throws a
 * NullPointerException naming the first missing ID.
 */
package lt.allevel.android.rp.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lt.allevel.android.rp.player.R;

public final class FragmentPlayButtonsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton nextButton;

  @NonNull
  public final ImageButton pauseButton;

  @NonNull
  public final ImageButton playButton;

  @NonNull
  public final LinearLayout playlistPanel;

  @NonNull
  public final ImageButton undoButton;

  private FragmentPlayButtonsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton nextButton,
      @NonNull ImageButton pauseButton, @NonNull ImageButton playButton,
      @NonNull LinearLayout playlistPanel, @NonNull ImageButton undoButton) {
    this.rootView = rootView;
    this.nextButton = nextButton;
    this.pauseButton = pauseButton;
    this.playButton = playButton;
    this.playlistPanel = playlistPanel;
    this.undoButton = undoButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlayButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlayButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent provides layout params only. Attachment happens through addView when
    // attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_play_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlayButtonsBinding bind(@NonNull View rootView) {
    int id;
    // id keeps the ID of the current lookup, so the exception reports the first button missing in
    // the order next, pause, play, undo.
    missingId: {
      id = R.id.nextButton;
      ImageButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.pauseButton;
      ImageButton pauseButton = ViewBindings.findChildViewById(rootView, id);
      if (pauseButton == null) {
        break missingId;
      }

      id = R.id.playButton;
      ImageButton playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      // The root is cast rather than searched for, since findChildViewById looks only below the
      // root. A root that is not a LinearLayout throws ClassCastException here, after the first
      // three lookups have passed.
      LinearLayout playlistPanel = (LinearLayout) rootView;

      id = R.id.undoButton;
      ImageButton undoButton = ViewBindings.findChildViewById(rootView, id);
      if (undoButton == null) {
        break missingId;
      }

      return new FragmentPlayButtonsBinding((LinearLayout) rootView, nextButton, pauseButton,
          playButton, playlistPanel, undoButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the recycler_view_item layout, one playlist row with name, timestamp and version texts and
 * delete, launch and refresh buttons. inflate creates a row and passes its root to bind, and bind
 * also works on an existing row view. bind finds all six children by ID before building the
 * object. It stops at the first missing child and throws an exception naming it.
 */
package lt.allevel.android.rp.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lt.allevel.android.rp.player.R;

/**
 * Data binding class for playlist item recycler view.
 */
public final class RecyclerViewItemBinding implements ViewBinding {
  /**
   * Root of the row, returned by getRoot; it is cast from the given view rather than found by an
   * ID lookup.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton deleteButton;

  @NonNull
  public final ImageButton launchButton;

  @NonNull
  public final TextView playlistName;

  @NonNull
  public final TextView playlistTimestamp;

  @NonNull
  public final TextView playlistVersion;

  @NonNull
  public final ImageButton refreshButton;

  private RecyclerViewItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton deleteButton, @NonNull ImageButton launchButton,
      @NonNull TextView playlistName, @NonNull TextView playlistTimestamp,
      @NonNull TextView playlistVersion, @NonNull ImageButton refreshButton) {
    this.rootView = rootView;
    this.deleteButton = deleteButton;
    this.launchButton = launchButton;
    this.playlistName = playlistName;
    this.playlistTimestamp = playlistTimestamp;
    this.playlistVersion = playlistVersion;
    this.refreshButton = refreshButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerViewItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerViewItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but without attaching gives the row the parent's layout
    // parameters; when attachToParent is true the parent must be non-null, because addView is
    // called on it.
    View root = inflater.inflate(R.layout.recycler_view_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerViewItemBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break carries the failing view's ID out of the block;
    // lookups run in the order deleteButton, launchButton, playlistName, playlistTimestamp,
    // playlistVersion, refreshButton, and the first absent one is reported.
    missingId: {
      id = R.id.deleteButton;
      ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.launchButton;
      ImageButton launchButton = ViewBindings.findChildViewById(rootView, id);
      if (launchButton == null) {
        break missingId;
      }

      id = R.id.playlistName;
      TextView playlistName = ViewBindings.findChildViewById(rootView, id);
      if (playlistName == null) {
        break missingId;
      }

      id = R.id.playlistTimestamp;
      TextView playlistTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (playlistTimestamp == null) {
        break missingId;
      }

      id = R.id.playlistVersion;
      TextView playlistVersion = ViewBindings.findChildViewById(rootView, id);
      if (playlistVersion == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      ImageButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      // The root is cast only after all six lookups succeed, so a missing child is reported before
      // a wrong root type could throw ClassCastException.
      return new RecyclerViewItemBinding((ConstraintLayout) rootView, deleteButton, launchButton,
          playlistName, playlistTimestamp, playlistVersion, refreshButton);
    }
    // For example, a row without refreshButton arrives here with id equal to R.id.refreshButton,
    // and the exception reports that ID's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

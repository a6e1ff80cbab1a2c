/*
 * Inflates the source buttons layout and binds its label, a nested button row and three toggle
 * buttons, with the root LinearLayout also exposed as sourceButtonsPanel. bind looks up each child
 * by id and throws a NullPointerException naming the first id it cannot find, so a binding exists
 * only when all five looked-up children are present.
 */
package lt.allevel.android.rp.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lt.allevel.android.rp.player.R;

public final class FragmentSourceButtonsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A child LinearLayout under the root, distinct from sourceButtonsPanel, which is the root
   * itself.
   */
  @NonNull
  public final LinearLayout sourceButtons;

  @NonNull
  public final LinearLayout sourceButtonsPanel;

  @NonNull
  public final TextView sourceLabel;

  /**
   * The three toggle buttons each keep their own checked state; nothing in this class makes them
   * exclusive.
   */
  @NonNull
  public final ToggleButton srcPauseBtn;

  @NonNull
  public final ToggleButton srcPlaylistBtn;

  @NonNull
  public final ToggleButton srcWaitingBtn;

  private FragmentSourceButtonsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout sourceButtons, @NonNull LinearLayout sourceButtonsPanel,
      @NonNull TextView sourceLabel, @NonNull ToggleButton srcPauseBtn,
      @NonNull ToggleButton srcPlaylistBtn, @NonNull ToggleButton srcWaitingBtn) {
    this.rootView = rootView;
    this.sourceButtons = sourceButtons;
    this.sourceButtonsPanel = sourceButtonsPanel;
    this.sourceLabel = sourceLabel;
    this.srcPauseBtn = srcPauseBtn;
    this.srcPlaylistBtn = srcPlaylistBtn;
    this.srcWaitingBtn = srcWaitingBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSourceButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSourceButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; when attachToParent is true the root is added to parent by hand,
    // so parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_source_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSourceButtonsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.sourceButtons;
      LinearLayout sourceButtons = ViewBindings.findChildViewById(rootView, id);
      if (sourceButtons == null) {
        break missingId;
      }

      // Takes the root by cast instead of an id lookup, after the first lookup; a root that is not
      // a LinearLayout throws ClassCastException here.
      LinearLayout sourceButtonsPanel = (LinearLayout) rootView;

      id = R.id.sourceLabel;
      TextView sourceLabel = ViewBindings.findChildViewById(rootView, id);
      if (sourceLabel == null) {
        break missingId;
      }

      id = R.id.srcPauseBtn;
      ToggleButton srcPauseBtn = ViewBindings.findChildViewById(rootView, id);
      if (srcPauseBtn == null) {
        break missingId;
      }

      id = R.id.srcPlaylistBtn;
      ToggleButton srcPlaylistBtn = ViewBindings.findChildViewById(rootView, id);
      if (srcPlaylistBtn == null) {
        break missingId;
      }

      id = R.id.srcWaitingBtn;
      ToggleButton srcWaitingBtn = ViewBindings.findChildViewById(rootView, id);
      if (srcWaitingBtn == null) {
        break missingId;
      }

      return new FragmentSourceButtonsBinding((LinearLayout) rootView, sourceButtons,
          sourceButtonsPanel, sourceLabel, srcPauseBtn, srcPlaylistBtn, srcWaitingBtn);
    }
    // id holds the lookup that failed; for example, a layout without srcWaitingBtn reaches here
    // after the four earlier lookups succeed, and the message names srcWaitingBtn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

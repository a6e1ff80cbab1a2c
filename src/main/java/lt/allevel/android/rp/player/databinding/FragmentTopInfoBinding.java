/*
 * Holds typed references to the views of the fragment_top_info layout so callers can reach them
 * without repeated lookups. Either inflate method inflates the layout and hands the root to bind.
 * bind resolves each child by ID and passes them to the private constructor, and it can also be
 * called on a view that was inflated elsewhere. Every reference is fixed once the object is built,
 * and the layout root also serves as topInfoPanel.
 */
package lt.allevel.android.rp.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lt.allevel.android.rp.player.R;

/**
 * DataBinding class for top info bar.
 */
public final class FragmentTopInfoBinding implements ViewBinding {
  /**
   * Root of the bound layout, returned by getRoot; it is the same object as topInfoPanel.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView channelLabelText;

  @NonNull
  public final TextView channelValueText;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ConstraintLayout infoLogoPanel;

  @NonNull
  public final LinearLayout infoTextLabelPanel;

  @NonNull
  public final Switch themeSelectorSwitch;

  @NonNull
  public final ConstraintLayout topInfoPanel;

  private FragmentTopInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView channelLabelText, @NonNull TextView channelValueText,
      @NonNull ImageButton closeButton, @NonNull ImageView imageView,
      @NonNull ConstraintLayout infoLogoPanel, @NonNull LinearLayout infoTextLabelPanel,
      @NonNull Switch themeSelectorSwitch, @NonNull ConstraintLayout topInfoPanel) {
    this.rootView = rootView;
    this.channelLabelText = channelLabelText;
    this.channelValueText = channelValueText;
    this.closeButton = closeButton;
    this.imageView = imageView;
    this.infoLogoPanel = infoLogoPanel;
    this.infoTextLabelPanel = infoTextLabelPanel;
    this.themeSelectorSwitch = themeSelectorSwitch;
    this.topInfoPanel = topInfoPanel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTopInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is attached nowhere and gets no layout parameters
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTopInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false gives the root that parent's layout parameters
    // without adding it; the add happens in the next step, and only when requested.
    View root = inflater.inflate(R.layout.fragment_top_info, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTopInfoBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so when a view is absent the break leaves
    // id naming exactly that view; the first missing view ends the search.
    missingId: {
      id = R.id.channelLabelText;
      TextView channelLabelText = ViewBindings.findChildViewById(rootView, id);
      if (channelLabelText == null) {
        break missingId;
      }

      id = R.id.channelValueText;
      TextView channelValueText = ViewBindings.findChildViewById(rootView, id);
      if (channelValueText == null) {
        break missingId;
      }

      id = R.id.closeButton;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.infoLogoPanel;
      ConstraintLayout infoLogoPanel = ViewBindings.findChildViewById(rootView, id);
      if (infoLogoPanel == null) {
        break missingId;
      }

      id = R.id.infoTextLabelPanel;
      LinearLayout infoTextLabelPanel = ViewBindings.findChildViewById(rootView, id);
      if (infoTextLabelPanel == null) {
        break missingId;
      }

      id = R.id.themeSelectorSwitch;
      Switch themeSelectorSwitch = ViewBindings.findChildViewById(rootView, id);
      if (themeSelectorSwitch == null) {
        break missingId;
      }

      // The root itself serves as topInfoPanel; a root that is not a ConstraintLayout makes this
      // cast throw ClassCastException.
      ConstraintLayout topInfoPanel = (ConstraintLayout) rootView;

      return new FragmentTopInfoBinding((ConstraintLayout) rootView, channelLabelText,
          channelValueText, closeButton, imageView, infoLogoPanel, infoTextLabelPanel,
          themeSelectorSwitch, topInfoPanel);
    }
    // Reached only through a break: if channelValueText were absent, id holds
    // R.id.channelValueText and the message ends with its full resource name, in the form
    // package:id/channelValueText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Typed access to the activity_monitor layout: bind checks that one fragment container is present
 * and exposes the root, which must be a ConstraintLayout, both through getRoot and as main.
 */
package lt.allevel.android.rp.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lt.allevel.android.rp.player.R;

public final class ActivityMonitorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final FragmentContainerView topPanelFragment;

  private ActivityMonitorBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout main, @NonNull FragmentContainerView topPanelFragment) {
    this.rootView = rootView;
    this.main = main;
    this.topPanelFragment = topPanelFragment;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMonitorBinding inflate(@NonNull LayoutInflater inflater) {
    // Yields a detached root with no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMonitorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and adding afterwards lets parent supply layout parameters while bind
    // still gets the inflated root, not the parent.
    View root = inflater.inflate(R.layout.activity_monitor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMonitorBinding bind(@NonNull View rootView) {
    // If the fragment container is absent, the labeled block is left with id set to it, and its
    // resource name goes into a NullPointerException.
    int id;
    missingId: {
      // main needs no lookup because it is the root itself; a root that is not a ConstraintLayout
      // throws ClassCastException here.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.topPanelFragment;
      FragmentContainerView topPanelFragment = ViewBindings.findChildViewById(rootView, id);
      if (topPanelFragment == null) {
        break missingId;
      }

      return new ActivityMonitorBinding((ConstraintLayout) rootView, main, topPanelFragment);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

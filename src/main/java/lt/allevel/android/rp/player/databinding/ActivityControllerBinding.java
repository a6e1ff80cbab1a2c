/*
 * Typed access to the views of the activity_controller layout: inflate builds it and bind resolves
 * four fragment containers by id once, so callers read fields instead of searching the tree. The
 * root must be a ConstraintLayout and serves both as getRoot and as rootPanel.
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

public final class ActivityControllerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FragmentContainerView bottomPanelFragment;

  @NonNull
  public final FragmentContainerView playButtonsFragment;

  @NonNull
  public final ConstraintLayout rootPanel;

  @NonNull
  public final FragmentContainerView sourceButtonsFragments;

  @NonNull
  public final FragmentContainerView topPanelFragment;

  /**
   * Private, so instances come only from bind after every view was found non-null.
   */
  private ActivityControllerBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView bottomPanelFragment,
      @NonNull FragmentContainerView playButtonsFragment, @NonNull ConstraintLayout rootPanel,
      @NonNull FragmentContainerView sourceButtonsFragments,
      @NonNull FragmentContainerView topPanelFragment) {
    this.rootView = rootView;
    this.bottomPanelFragment = bottomPanelFragment;
    this.playButtonsFragment = playButtonsFragment;
    this.rootPanel = rootPanel;
    this.sourceButtonsFragments = sourceButtonsFragments;
    this.topPanelFragment = topPanelFragment;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityControllerBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives a detached root with no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityControllerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and adding afterwards lets parent supply layout parameters while bind
    // always receives the inflated root; attaching during inflation would return the parent
    // instead.
    View root = inflater.inflate(R.layout.activity_controller, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityControllerBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its id.
    int id;
    // Each null lookup breaks out of this labeled block with id still holding that view's id,
    // skipping the constructor call.
    missingId: {
      id = R.id.bottomPanelFragment;
      FragmentContainerView bottomPanelFragment = ViewBindings.findChildViewById(rootView, id);
      if (bottomPanelFragment == null) {
        break missingId;
      }

      id = R.id.playButtonsFragment;
      FragmentContainerView playButtonsFragment = ViewBindings.findChildViewById(rootView, id);
      if (playButtonsFragment == null) {
        break missingId;
      }

      // rootPanel is the root view itself, cast instead of looked up; a root of another type
      // throws ClassCastException rather than the missing-view error.
      ConstraintLayout rootPanel = (ConstraintLayout) rootView;

      id = R.id.sourceButtonsFragments;
      FragmentContainerView sourceButtonsFragments = ViewBindings.findChildViewById(rootView, id);
      if (sourceButtonsFragments == null) {
        break missingId;
      }

      id = R.id.topPanelFragment;
      FragmentContainerView topPanelFragment = ViewBindings.findChildViewById(rootView, id);
      if (topPanelFragment == null) {
        break missingId;
      }

      return new ActivityControllerBinding((ConstraintLayout) rootView, bottomPanelFragment,
          playButtonsFragment, rootPanel, sourceButtonsFragments, topPanelFragment);
    }
    // The full resource name, in the form package:id/entry, tells which layout entry is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

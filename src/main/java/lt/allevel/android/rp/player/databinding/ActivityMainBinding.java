/*
 * Typed access to the views of the activity_main layout: four fragment containers, a progress
 * panel with a bar, two texts and a retry button, and the root. bind resolves them by id in a
 * fixed order. The root must be a ConstraintLayout and is both getRoot and rootPanel.
 */
package lt.allevel.android.rp.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lt.allevel.android.rp.player.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView loadProgressText;

  @NonNull
  public final FragmentContainerView playerInitFragment;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressBarText;

  @NonNull
  public final ConstraintLayout progressPanel;

  @NonNull
  public final AppCompatButton progressRetryBtn;

  @NonNull
  public final FragmentContainerView projectListFragment;

  @NonNull
  public final FragmentContainerView qrCodeScannerFragment;

  @NonNull
  public final ConstraintLayout rootPanel;

  @NonNull
  public final FragmentContainerView topPanelFragment;

  /**
   * Private: instances come only from bind, which has checked that every argument is non-null.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView loadProgressText, @NonNull FragmentContainerView playerInitFragment,
      @NonNull ProgressBar progressBar, @NonNull TextView progressBarText,
      @NonNull ConstraintLayout progressPanel, @NonNull AppCompatButton progressRetryBtn,
      @NonNull FragmentContainerView projectListFragment,
      @NonNull FragmentContainerView qrCodeScannerFragment, @NonNull ConstraintLayout rootPanel,
      @NonNull FragmentContainerView topPanelFragment) {
    this.rootView = rootView;
    this.loadProgressText = loadProgressText;
    this.playerInitFragment = playerInitFragment;
    this.progressBar = progressBar;
    this.progressBarText = progressBarText;
    this.progressPanel = progressPanel;
    this.progressRetryBtn = progressRetryBtn;
    this.projectListFragment = projectListFragment;
    this.qrCodeScannerFragment = qrCodeScannerFragment;
    this.rootPanel = rootPanel;
    this.topPanelFragment = topPanelFragment;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same object held in rootPanel.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached root with no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and adding afterwards lets parent supply layout parameters while bind
    // still receives the inflated root rather than the parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its id.
    int id;
    // A null lookup breaks out of this labeled block with id still set to the missing view,
    // skipping construction.
    missingId: {
      id = R.id.loadProgressText;
      TextView loadProgressText = ViewBindings.findChildViewById(rootView, id);
      if (loadProgressText == null) {
        break missingId;
      }

      id = R.id.playerInitFragment;
      FragmentContainerView playerInitFragment = ViewBindings.findChildViewById(rootView, id);
      if (playerInitFragment == null) {
        break missingId;
      }

      id = R.id.progressBar;
      // findChildViewById is generic, so a view of another type under this id fails with
      // ClassCastException at the assignment, not with the missing-view error.
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressBarText;
      TextView progressBarText = ViewBindings.findChildViewById(rootView, id);
      if (progressBarText == null) {
        break missingId;
      }

      id = R.id.progressPanel;
      ConstraintLayout progressPanel = ViewBindings.findChildViewById(rootView, id);
      if (progressPanel == null) {
        break missingId;
      }

      id = R.id.progressRetryBtn;
      AppCompatButton progressRetryBtn = ViewBindings.findChildViewById(rootView, id);
      if (progressRetryBtn == null) {
        break missingId;
      }

      id = R.id.projectListFragment;
      FragmentContainerView projectListFragment = ViewBindings.findChildViewById(rootView, id);
      if (projectListFragment == null) {
        break missingId;
      }

      id = R.id.qrCodeScannerFragment;
      FragmentContainerView qrCodeScannerFragment = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeScannerFragment == null) {
        break missingId;
      }

      // rootPanel is the root itself, cast rather than looked up; a root of another type throws
      // ClassCastException.
      ConstraintLayout rootPanel = (ConstraintLayout) rootView;

      id = R.id.topPanelFragment;
      FragmentContainerView topPanelFragment = ViewBindings.findChildViewById(rootView, id);
      if (topPanelFragment == null) {
        break missingId;
      }

      // Reached only when all nine lookups found a view; rootView is passed twice, as the root and
      // as rootPanel.
      return new ActivityMainBinding((ConstraintLayout) rootView, loadProgressText,
          playerInitFragment, progressBar, progressBarText, progressPanel, progressRetryBtn,
          projectListFragment, qrCodeScannerFragment, rootPanel, topPanelFragment);
    }
    // The full resource name, in the form package:id/entry, tells which layout entry is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

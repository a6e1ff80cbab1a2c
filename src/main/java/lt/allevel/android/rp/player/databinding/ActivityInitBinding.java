/*
 * Typed access to the views of the activity_init layout. bind resolves a floating button, a
 * RecyclerView and a fragment container by id. The root must be a ConstraintLayout and is exposed
 * both through getRoot and as main.
 */
package lt.allevel.android.rp.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import lt.allevel.android.rp.player.R;

public final class ActivityInitBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton createNewButton;

  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final RecyclerView projectsList;

  @NonNull
  public final FragmentContainerView topPanelFragment;

  private ActivityInitBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton createNewButton, @NonNull ConstraintLayout main,
      @NonNull RecyclerView projectsList, @NonNull FragmentContainerView topPanelFragment) {
    this.rootView = rootView;
    this.createNewButton = createNewButton;
    this.main = main;
    this.projectsList = projectsList;
    this.topPanelFragment = topPanelFragment;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInitBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached root with no layout parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and adding afterwards lets parent supply layout parameters while bind
    // still receives the inflated root, not the parent.
    View root = inflater.inflate(R.layout.activity_init, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInitBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its id.
    int id;
    // A failed lookup breaks out of this labeled block with id left at the missing view's id.
    missingId: {
      id = R.id.createNewButton;
      FloatingActionButton createNewButton = ViewBindings.findChildViewById(rootView, id);
      if (createNewButton == null) {
        break missingId;
      }

      // main is the root itself, cast instead of looked up; a root of another type throws
      // ClassCastException.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.projectsList;
      RecyclerView projectsList = ViewBindings.findChildViewById(rootView, id);
      if (projectsList == null) {
        break missingId;
      }

      id = R.id.topPanelFragment;
      FragmentContainerView topPanelFragment = ViewBindings.findChildViewById(rootView, id);
      if (topPanelFragment == null) {
        break missingId;
      }

      return new ActivityInitBinding((ConstraintLayout) rootView, createNewButton, main,
          projectsList, topPanelFragment);
    }
    // The full resource name, such as package:id/projectsList, makes the NullPointerException
    // message point to the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

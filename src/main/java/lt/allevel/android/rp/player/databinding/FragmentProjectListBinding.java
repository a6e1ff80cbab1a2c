/*
 * Inflates the project list layout and binds its floating action button and RecyclerView. The root
 * ConstraintLayout is exposed both through getRoot and through the main field. bind looks up the
 * two children by id and throws a NullPointerException naming the first one it cannot find.
 */
package lt.allevel.android.rp.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import lt.allevel.android.rp.player.R;

public final class FragmentProjectListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton createNewButton;

  /**
   * Same object as rootView; bind fills it by casting the root rather than by an id lookup.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final RecyclerView projectsList;

  private FragmentProjectListBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton createNewButton, @NonNull ConstraintLayout main,
      @NonNull RecyclerView projectsList) {
    this.rootView = rootView;
    this.createNewButton = createNewButton;
    this.main = main;
    this.projectsList = projectsList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProjectListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProjectListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; when attachToParent is true the root is added to parent
    // below, so parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_project_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProjectListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.createNewButton;
      FloatingActionButton createNewButton = ViewBindings.findChildViewById(rootView, id);
      if (createNewButton == null) {
        break missingId;
      }

      // Done between the two lookups; a root that is not a ConstraintLayout throws
      // ClassCastException here before projectsList is looked up.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.projectsList;
      RecyclerView projectsList = ViewBindings.findChildViewById(rootView, id);
      if (projectsList == null) {
        break missingId;
      }

      return new FragmentProjectListBinding((ConstraintLayout) rootView, createNewButton, main,
          projectsList);
    }
    // id still holds the id that failed, either createNewButton or projectsList, so the message
    // names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

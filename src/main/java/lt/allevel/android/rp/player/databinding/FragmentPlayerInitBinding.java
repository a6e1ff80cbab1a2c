/*
 * Binds the player start layout, which exposes two views: the ConstraintLayout root as
 * playerInitPanel and a LinearLayout found by the ID langSelectPanel. inflate builds
 * R.layout.fragment_player_init and passes its root to bind. If langSelectPanel is absent, bind
 * throws a NullPointerException naming that ID.
 */
package lt.allevel.android.rp.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lt.allevel.android.rp.player.R;

public final class FragmentPlayerInitBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout langSelectPanel;

  @NonNull
  public final ConstraintLayout playerInitPanel;

  private FragmentPlayerInitBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout langSelectPanel, @NonNull ConstraintLayout playerInitPanel) {
    this.rootView = rootView;
    this.langSelectPanel = langSelectPanel;
    this.playerInitPanel = playerInitPanel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlayerInitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlayerInitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false the inflated root comes back without a parent. With true, parent
    // must be non-null for addView.
    View root = inflater.inflate(R.layout.fragment_player_init, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlayerInitBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.langSelectPanel;
      LinearLayout langSelectPanel = ViewBindings.findChildViewById(rootView, id);
      if (langSelectPanel == null) {
        break missingId;
      }

      // playerInitPanel and rootView are the same object. The cast fails with ClassCastException
      // if the root is another view type.
      ConstraintLayout playerInitPanel = (ConstraintLayout) rootView;

      return new FragmentPlayerInitBinding((ConstraintLayout) rootView, langSelectPanel,
          playerInitPanel);
    }
    // Reached only when langSelectPanel is absent, so the message always names that ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

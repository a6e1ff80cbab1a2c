/*
 * Inflates the playlist fragment layout and exposes its views as typed final fields, so callers
 * use these references instead of repeated id lookups. Both inflate overloads inflate the layout
 * resource and pass the result to bind. bind looks up each required child by id in a fixed order
 * and builds the binding only when every one is found. The first id that cannot be found stops the
 * lookup and raises a NullPointerException naming that id's resource. The root view also serves as
 * playlistRootPanel, so getRoot and that field return the same LinearLayout.
 */
package lt.allevel.android.rp.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lt.allevel.android.rp.player.R;

/**
 * Holds references into one inflated view tree; each inflate call yields a separate tree and
 * binding, while calling bind again on the same root yields a new binding over the same views.
 */
public final class FragmentPlaylistBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; it is private, but the same object is public
   * through playlistRootPanel.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Four rows are bound, indexed 0 to 3, each with a Num, Time and Title text view; adding a row
   * means adding its fields, constructor parameters and lookups in bind together.
   */
  @NonNull
  public final TextView item0Num;

  @NonNull
  public final TextView item0Time;

  @NonNull
  public final TextView item0Title;

  @NonNull
  public final TextView item1Num;

  @NonNull
  public final TextView item1Time;

  @NonNull
  public final TextView item1Title;

  @NonNull
  public final TextView item2Num;

  @NonNull
  public final TextView item2Time;

  @NonNull
  public final TextView item2Title;

  @NonNull
  public final TextView item3Num;

  @NonNull
  public final TextView item3Time;

  @NonNull
  public final TextView item3Title;

  @NonNull
  public final FragmentContainerView plButtonsFragments;

  /**
   * Row containers for the four rows whose text views are bound above, with the same index in each
   * name.
   */
  @NonNull
  public final LinearLayout plListItem0;

  @NonNull
  public final LinearLayout plListItem1;

  @NonNull
  public final LinearLayout plListItem2;

  @NonNull
  public final LinearLayout plListItem3;

  @NonNull
  public final LinearLayout plListPanel;

  @NonNull
  public final ScrollView plListScroll;

  @NonNull
  public final ConstraintLayout playlistPanel;

  /**
   * Not looked up by id: bind sets it to the root view cast to LinearLayout, so it is the same
   * object as rootView.
   */
  @NonNull
  public final LinearLayout playlistRootPanel;

  @NonNull
  public final TextView playlistTab1Text;

  @NonNull
  public final TextView playlistTab2Text;

  @NonNull
  public final TextView playlistTab3Text;

  @NonNull
  public final LinearLayout playlistTabPanel;

  /**
   * Private, so instances come only from bind, which has already checked that each argument is
   * non-null; the argument order in bind must match this parameter list.
   */
  private FragmentPlaylistBinding(@NonNull LinearLayout rootView, @NonNull TextView item0Num,
      @NonNull TextView item0Time, @NonNull TextView item0Title, @NonNull TextView item1Num,
      @NonNull TextView item1Time, @NonNull TextView item1Title, @NonNull TextView item2Num,
      @NonNull TextView item2Time, @NonNull TextView item2Title, @NonNull TextView item3Num,
      @NonNull TextView item3Time, @NonNull TextView item3Title,
      @NonNull FragmentContainerView plButtonsFragments, @NonNull LinearLayout plListItem0,
      @NonNull LinearLayout plListItem1, @NonNull LinearLayout plListItem2,
      @NonNull LinearLayout plListItem3, @NonNull LinearLayout plListPanel,
      @NonNull ScrollView plListScroll, @NonNull ConstraintLayout playlistPanel,
      @NonNull LinearLayout playlistRootPanel, @NonNull TextView playlistTab1Text,
      @NonNull TextView playlistTab2Text, @NonNull TextView playlistTab3Text,
      @NonNull LinearLayout playlistTabPanel) {
    this.rootView = rootView;
    this.item0Num = item0Num;
    this.item0Time = item0Time;
    this.item0Title = item0Title;
    this.item1Num = item1Num;
    this.item1Time = item1Time;
    this.item1Title = item1Title;
    this.item2Num = item2Num;
    this.item2Time = item2Time;
    this.item2Title = item2Title;
    this.item3Num = item3Num;
    this.item3Time = item3Time;
    this.item3Title = item3Title;
    this.plButtonsFragments = plButtonsFragments;
    this.plListItem0 = plListItem0;
    this.plListItem1 = plListItem1;
    this.plListItem2 = plListItem2;
    this.plListItem3 = plListItem3;
    this.plListPanel = plListPanel;
    this.plListScroll = plListScroll;
    this.playlistPanel = playlistPanel;
    this.playlistRootPanel = playlistRootPanel;
    this.playlistTab1Text = playlistTab1Text;
    this.playlistTab2Text = playlistTab2Text;
    this.playlistTab3Text = playlistTab3Text;
    this.playlistTabPanel = playlistTabPanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout parameters are not resolved against a parent
    // and the view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout parameters for the root;
    // attaching is always off here and done by hand below, so the inflated layout root is returned
    // rather than the parent.
    View root = inflater.inflate(R.layout.fragment_playlist, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlaylistBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so after a break it still names the view that was
    // missing.
    int id;
    // Labeled block used as an early exit: any failed lookup breaks out to the throw below, and
    // only a full pass reaches the return.
    missingId: {
      id = R.id.item0Num;
      // Example: if item0Num is found but item0Time is not, id is left at R.id.item0Time when the
      // break happens, and the exception names that resource.
      TextView item0Num = ViewBindings.findChildViewById(rootView, id);
      if (item0Num == null) {
        break missingId;
      }

      id = R.id.item0Time;
      TextView item0Time = ViewBindings.findChildViewById(rootView, id);
      if (item0Time == null) {
        break missingId;
      }

      id = R.id.item0Title;
      TextView item0Title = ViewBindings.findChildViewById(rootView, id);
      if (item0Title == null) {
        break missingId;
      }

      id = R.id.item1Num;
      TextView item1Num = ViewBindings.findChildViewById(rootView, id);
      if (item1Num == null) {
        break missingId;
      }

      id = R.id.item1Time;
      TextView item1Time = ViewBindings.findChildViewById(rootView, id);
      if (item1Time == null) {
        break missingId;
      }

      id = R.id.item1Title;
      TextView item1Title = ViewBindings.findChildViewById(rootView, id);
      if (item1Title == null) {
        break missingId;
      }

      id = R.id.item2Num;
      TextView item2Num = ViewBindings.findChildViewById(rootView, id);
      if (item2Num == null) {
        break missingId;
      }

      id = R.id.item2Time;
      TextView item2Time = ViewBindings.findChildViewById(rootView, id);
      if (item2Time == null) {
        break missingId;
      }

      id = R.id.item2Title;
      TextView item2Title = ViewBindings.findChildViewById(rootView, id);
      if (item2Title == null) {
        break missingId;
      }

      id = R.id.item3Num;
      TextView item3Num = ViewBindings.findChildViewById(rootView, id);
      if (item3Num == null) {
        break missingId;
      }

      id = R.id.item3Time;
      TextView item3Time = ViewBindings.findChildViewById(rootView, id);
      if (item3Time == null) {
        break missingId;
      }

      id = R.id.item3Title;
      TextView item3Title = ViewBindings.findChildViewById(rootView, id);
      if (item3Title == null) {
        break missingId;
      }

      id = R.id.plButtonsFragments;
      FragmentContainerView plButtonsFragments = ViewBindings.findChildViewById(rootView, id);
      if (plButtonsFragments == null) {
        break missingId;
      }

      id = R.id.plListItem0;
      LinearLayout plListItem0 = ViewBindings.findChildViewById(rootView, id);
      if (plListItem0 == null) {
        break missingId;
      }

      id = R.id.plListItem1;
      LinearLayout plListItem1 = ViewBindings.findChildViewById(rootView, id);
      if (plListItem1 == null) {
        break missingId;
      }

      id = R.id.plListItem2;
      LinearLayout plListItem2 = ViewBindings.findChildViewById(rootView, id);
      if (plListItem2 == null) {
        break missingId;
      }

      id = R.id.plListItem3;
      LinearLayout plListItem3 = ViewBindings.findChildViewById(rootView, id);
      if (plListItem3 == null) {
        break missingId;
      }

      id = R.id.plListPanel;
      LinearLayout plListPanel = ViewBindings.findChildViewById(rootView, id);
      if (plListPanel == null) {
        break missingId;
      }

      id = R.id.plListScroll;
      ScrollView plListScroll = ViewBindings.findChildViewById(rootView, id);
      if (plListScroll == null) {
        break missingId;
      }

      id = R.id.playlistPanel;
      ConstraintLayout playlistPanel = ViewBindings.findChildViewById(rootView, id);
      if (playlistPanel == null) {
        break missingId;
      }

      // Cast with no null check; a root that is not a LinearLayout throws ClassCastException here
      // rather than the missing-view exception.
      LinearLayout playlistRootPanel = (LinearLayout) rootView;

      id = R.id.playlistTab1Text;
      TextView playlistTab1Text = ViewBindings.findChildViewById(rootView, id);
      if (playlistTab1Text == null) {
        break missingId;
      }

      id = R.id.playlistTab2Text;
      TextView playlistTab2Text = ViewBindings.findChildViewById(rootView, id);
      if (playlistTab2Text == null) {
        break missingId;
      }

      id = R.id.playlistTab3Text;
      TextView playlistTab3Text = ViewBindings.findChildViewById(rootView, id);
      if (playlistTab3Text == null) {
        break missingId;
      }

      id = R.id.playlistTabPanel;
      LinearLayout playlistTabPanel = ViewBindings.findChildViewById(rootView, id);
      if (playlistTabPanel == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded, so each argument is non-null as the
      // constructor's annotations require.
      return new FragmentPlaylistBinding((LinearLayout) rootView, item0Num, item0Time, item0Title,
          item1Num, item1Time, item1Title, item2Num, item2Time, item2Title, item3Num, item3Time,
          item3Title, plButtonsFragments, plListItem0, plListItem1, plListItem2, plListItem3,
          plListPanel, plListScroll, playlistPanel, playlistRootPanel, playlistTab1Text,
          playlistTab2Text, playlistTab3Text, playlistTabPanel);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

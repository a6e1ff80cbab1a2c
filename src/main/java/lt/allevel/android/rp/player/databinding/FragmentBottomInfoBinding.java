/*
 * Binds the bottom info layout: inflate builds R.layout.fragment_bottom_info and hands the root to
 * bind. bind casts the root to bottomInfoPanel and looks up two nested ConstraintLayout lines and
 * five TextViews by ID. Every lookup starts from the root, so the texts are found even when they
 * sit inside the info lines. A missing view makes bind throw a NullPointerException naming the
 * first absent ID in lookup order.
 */
package lt.allevel.android.rp.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lt.allevel.android.rp.player.R;

/**
 * All fields are final and set only by the private constructor, which bind alone calls.
 */
public final class FragmentBottomInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bottomInfoPanel;

  @NonNull
  public final ConstraintLayout plInfoLine;

  @NonNull
  public final ConstraintLayout plInfoLine2;

  @NonNull
  public final TextView plLabelText;

  @NonNull
  public final TextView plLastModLabel;

  @NonNull
  public final TextView plLastModText;

  @NonNull
  public final TextView plNameText;

  @NonNull
  public final TextView subtitlesText;

  private FragmentBottomInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomInfoPanel, @NonNull ConstraintLayout plInfoLine,
      @NonNull ConstraintLayout plInfoLine2, @NonNull TextView plLabelText,
      @NonNull TextView plLastModLabel, @NonNull TextView plLastModText,
      @NonNull TextView plNameText, @NonNull TextView subtitlesText) {
    this.rootView = rootView;
    this.bottomInfoPanel = bottomInfoPanel;
    this.plInfoLine = plInfoLine;
    this.plInfoLine2 = plInfoLine2;
    this.plLabelText = plLabelText;
    this.plLastModLabel = plLastModLabel;
    this.plLastModText = plLastModText;
    this.plNameText = plNameText;
    this.subtitlesText = subtitlesText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBottomInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBottomInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends layout params without attaching. The addView below attaches only when
    // asked, and then parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_bottom_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBottomInfoBinding bind(@NonNull View rootView) {
    // The root itself is the panel, so it is cast rather than looked up, since child lookups never
    // match the root. A root of another type throws ClassCastException here, before any ID is
    // checked.
    ConstraintLayout bottomInfoPanel = (ConstraintLayout) rootView;

    int id;
    // id is overwritten before each search, so it names the view that failed. For example, if
    // plLastModLabel and subtitlesText are both absent, the break happens at plLastModLabel and
    // the message names only it.
    missingId: {
      id = R.id.plInfoLine;
      ConstraintLayout plInfoLine = ViewBindings.findChildViewById(rootView, id);
      if (plInfoLine == null) {
        break missingId;
      }

      id = R.id.plInfoLine2;
      ConstraintLayout plInfoLine2 = ViewBindings.findChildViewById(rootView, id);
      if (plInfoLine2 == null) {
        break missingId;
      }

      id = R.id.plLabelText;
      TextView plLabelText = ViewBindings.findChildViewById(rootView, id);
      if (plLabelText == null) {
        break missingId;
      }

      id = R.id.plLastModLabel;
      TextView plLastModLabel = ViewBindings.findChildViewById(rootView, id);
      if (plLastModLabel == null) {
        break missingId;
      }

      id = R.id.plLastModText;
      TextView plLastModText = ViewBindings.findChildViewById(rootView, id);
      if (plLastModText == null) {
        break missingId;
      }

      id = R.id.plNameText;
      TextView plNameText = ViewBindings.findChildViewById(rootView, id);
      if (plNameText == null) {
        break missingId;
      }

      id = R.id.subtitlesText;
      TextView subtitlesText = ViewBindings.findChildViewById(rootView, id);
      if (subtitlesText == null) {
        break missingId;
      }

      return new FragmentBottomInfoBinding((ConstraintLayout) rootView, bottomInfoPanel,
          plInfoLine, plInfoLine2, plLabelText, plLastModLabel, plLastModText, plNameText,
          subtitlesText);
    }
    // getResourceName yields a package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

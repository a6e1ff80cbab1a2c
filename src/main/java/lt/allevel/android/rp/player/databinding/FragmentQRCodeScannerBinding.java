/*
 * Inflates the QR code scanner layout and binds its eighteen named child views: buttons, toggle
 * buttons, panels, a progress bar, a camera PreviewView and a Guideline. bind looks up each child
 * by id in declaration order and builds the binding only if all are present. Otherwise it throws a
 * NullPointerException naming the first missing id. Unlike the other bindings here, no field
 * aliases the root ConstraintLayout, so it is reachable only through getRoot.
 */
package lt.allevel.android.rp.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lt.allevel.android.rp.player.R;

public final class FragmentQRCodeScannerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button backToScanView;

  @NonNull
  public final TextView editTextTextMultiLine2;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final ImageView logoImage2;

  /**
   * Three toggle buttons are bound, Audience, Guide and Monitoring; each keeps its own checked
   * state, and nothing in this class ties them together.
   */
  @NonNull
  public final ToggleButton modeAudienceBtn;

  @NonNull
  public final ToggleButton modeGuideBtn;

  @NonNull
  public final LinearLayout modeLayout;

  @NonNull
  public final LinearLayout modeLayout2;

  @NonNull
  public final ToggleButton modeMonitoringBtn;

  @NonNull
  public final AppCompatButton pairBtn;

  @NonNull
  public final ConstraintLayout pairChannelPanel;

  @NonNull
  public final TextView pairChannelText;

  @NonNull
  public final ProgressBar pairProgressBar;

  @NonNull
  public final AppCompatButton scanBtn;

  @NonNull
  public final ConstraintLayout startScanningPanel;

  /**
   * A Guideline only positions other views, but it still has an id and is required like any other
   * child.
   */
  @NonNull
  public final Guideline verticalCenterline;

  /**
   * Camera preview surface; the binding only holds the reference, and starting a camera is left to
   * the code that uses it.
   */
  @NonNull
  public final PreviewView viewFinder;

  @NonNull
  public final ConstraintLayout viewFinderPanel;

  /**
   * Private; only bind creates instances, after checking each argument, and the argument order
   * there must match this parameter list.
   */
  private FragmentQRCodeScannerBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button backToScanView, @NonNull TextView editTextTextMultiLine2,
      @NonNull ImageView logoImage, @NonNull ImageView logoImage2,
      @NonNull ToggleButton modeAudienceBtn, @NonNull ToggleButton modeGuideBtn,
      @NonNull LinearLayout modeLayout, @NonNull LinearLayout modeLayout2,
      @NonNull ToggleButton modeMonitoringBtn, @NonNull AppCompatButton pairBtn,
      @NonNull ConstraintLayout pairChannelPanel, @NonNull TextView pairChannelText,
      @NonNull ProgressBar pairProgressBar, @NonNull AppCompatButton scanBtn,
      @NonNull ConstraintLayout startScanningPanel, @NonNull Guideline verticalCenterline,
      @NonNull PreviewView viewFinder, @NonNull ConstraintLayout viewFinderPanel) {
    this.rootView = rootView;
    this.backToScanView = backToScanView;
    this.editTextTextMultiLine2 = editTextTextMultiLine2;
    this.logoImage = logoImage;
    this.logoImage2 = logoImage2;
    this.modeAudienceBtn = modeAudienceBtn;
    this.modeGuideBtn = modeGuideBtn;
    this.modeLayout = modeLayout;
    this.modeLayout2 = modeLayout2;
    this.modeMonitoringBtn = modeMonitoringBtn;
    this.pairBtn = pairBtn;
    this.pairChannelPanel = pairChannelPanel;
    this.pairChannelText = pairChannelText;
    this.pairProgressBar = pairProgressBar;
    this.scanBtn = scanBtn;
    this.startScanningPanel = startScanningPanel;
    this.verticalCenterline = verticalCenterline;
    this.viewFinder = viewFinder;
    this.viewFinderPanel = viewFinderPanel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQRCodeScannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQRCodeScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachment off even when a parent is given; the parent only supplies layout
    // parameters, and addView below attaches the root when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_q_r_code_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQRCodeScannerBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: each failed lookup breaks to the throw after it, skipping the constructor
    // call.
    missingId: {
      id = R.id.backToScanView;
      // findChildViewById is generic, so its result is cast to Button here; a view with this id
      // but of another class throws ClassCastException instead of the missing-view exception.
      Button backToScanView = ViewBindings.findChildViewById(rootView, id);
      if (backToScanView == null) {
        break missingId;
      }

      id = R.id.editTextTextMultiLine2;
      TextView editTextTextMultiLine2 = ViewBindings.findChildViewById(rootView, id);
      if (editTextTextMultiLine2 == null) {
        break missingId;
      }

      id = R.id.logoImage;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.logoImage2;
      ImageView logoImage2 = ViewBindings.findChildViewById(rootView, id);
      if (logoImage2 == null) {
        break missingId;
      }

      id = R.id.modeAudienceBtn;
      ToggleButton modeAudienceBtn = ViewBindings.findChildViewById(rootView, id);
      if (modeAudienceBtn == null) {
        break missingId;
      }

      id = R.id.modeGuideBtn;
      ToggleButton modeGuideBtn = ViewBindings.findChildViewById(rootView, id);
      if (modeGuideBtn == null) {
        break missingId;
      }

      id = R.id.modeLayout;
      LinearLayout modeLayout = ViewBindings.findChildViewById(rootView, id);
      if (modeLayout == null) {
        break missingId;
      }

      id = R.id.modeLayout2;
      LinearLayout modeLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (modeLayout2 == null) {
        break missingId;
      }

      id = R.id.modeMonitoringBtn;
      ToggleButton modeMonitoringBtn = ViewBindings.findChildViewById(rootView, id);
      if (modeMonitoringBtn == null) {
        break missingId;
      }

      id = R.id.pairBtn;
      AppCompatButton pairBtn = ViewBindings.findChildViewById(rootView, id);
      if (pairBtn == null) {
        break missingId;
      }

      id = R.id.pairChannelPanel;
      ConstraintLayout pairChannelPanel = ViewBindings.findChildViewById(rootView, id);
      if (pairChannelPanel == null) {
        break missingId;
      }

      id = R.id.pairChannelText;
      TextView pairChannelText = ViewBindings.findChildViewById(rootView, id);
      if (pairChannelText == null) {
        break missingId;
      }

      id = R.id.pairProgressBar;
      ProgressBar pairProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (pairProgressBar == null) {
        break missingId;
      }

      id = R.id.scanBtn;
      AppCompatButton scanBtn = ViewBindings.findChildViewById(rootView, id);
      if (scanBtn == null) {
        break missingId;
      }

      id = R.id.startScanningPanel;
      ConstraintLayout startScanningPanel = ViewBindings.findChildViewById(rootView, id);
      if (startScanningPanel == null) {
        break missingId;
      }

      // Looked up by the id vertical_centerline, whose spelling differs in form from the field
      // name verticalCenterline.
      id = R.id.vertical_centerline;
      Guideline verticalCenterline = ViewBindings.findChildViewById(rootView, id);
      if (verticalCenterline == null) {
        break missingId;
      }

      id = R.id.viewFinder;
      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      id = R.id.viewFinderPanel;
      ConstraintLayout viewFinderPanel = ViewBindings.findChildViewById(rootView, id);
      if (viewFinderPanel == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups returned non-null views.
      return new FragmentQRCodeScannerBinding((ConstraintLayout) rootView, backToScanView,
          editTextTextMultiLine2, logoImage, logoImage2, modeAudienceBtn, modeGuideBtn, modeLayout,
          modeLayout2, modeMonitoringBtn, pairBtn, pairChannelPanel, pairChannelText,
          pairProgressBar, scanBtn, startScanningPanel, verticalCenterline, viewFinder,
          viewFinderPanel);
    }
    // id holds the last id tried, so with logoImage found but logoImage2 missing, the message
    // names logoImage2's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

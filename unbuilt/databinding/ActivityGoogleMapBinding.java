/*
 * Binds the activity_google_map layout to typed fields. The layout is a LinearLayout root with
 * mute, rotation and map-type controls, two floating action buttons, a MapScaleBar and a distance
 * text. Either inflate path ends in bind, which looks up seven children in order and returns a
 * binding only when all are present. Otherwise bind throws a NullPointerException naming the first
 * absent id. No map view is bound here, unlike the OSM layout's binding.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import su.selralia.forestplaces.R;
import su.selralia.forestplaces.ui.MapScaleBar;

public final class ActivityGoogleMapBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageButton btnMute;

  @NonNull
  public final AppCompatImageButton btnRotationType;

  /**
   * This is a CheckBox rather than a button class, so callers can read its checked state.
   */
  @NonNull
  public final CheckBox btnSwitchMapType;

  @NonNull
  public final FloatingActionButton fabAdd;

  @NonNull
  public final FloatingActionButton fabGuidance;

  @NonNull
  public final MapScaleBar scaleBar;

  @NonNull
  public final TextView tvDistance;

  private ActivityGoogleMapBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageButton btnMute, @NonNull AppCompatImageButton btnRotationType,
      @NonNull CheckBox btnSwitchMapType, @NonNull FloatingActionButton fabAdd,
      @NonNull FloatingActionButton fabGuidance, @NonNull MapScaleBar scaleBar,
      @NonNull TextView tvDistance) {
    this.rootView = rootView;
    this.btnMute = btnMute;
    this.btnRotationType = btnRotationType;
    this.btnSwitchMapType = btnSwitchMapType;
    this.fabAdd = fabAdd;
    this.fabGuidance = fabGuidance;
    this.scaleBar = scaleBar;
    this.tvDistance = tvDistance;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGoogleMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGoogleMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters; the root is added to it below when
    // attachToParent is true. In that case a null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.activity_google_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGoogleMapBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // There are seven lookups, and the first null exits with id identifying it. Example: if
    // btn_switch_map_type is missing, btn_mute and btn_rotation_type have already passed, id is
    // R.id.btn_switch_map_type, and the later four are never looked up.
    missingId: {
      id = R.id.btn_mute;
      AppCompatImageButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btn_rotation_type;
      AppCompatImageButton btnRotationType = ViewBindings.findChildViewById(rootView, id);
      if (btnRotationType == null) {
        break missingId;
      }

      id = R.id.btn_switch_map_type;
      CheckBox btnSwitchMapType = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchMapType == null) {
        break missingId;
      }

      id = R.id.fab_add;
      FloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, id);
      if (fabAdd == null) {
        break missingId;
      }

      id = R.id.fab_guidance;
      FloatingActionButton fabGuidance = ViewBindings.findChildViewById(rootView, id);
      if (fabGuidance == null) {
        break missingId;
      }

      id = R.id.scaleBar;
      // The lookup's generic result takes its type from this declaration. A view of another type
      // registered as scaleBar would therefore fail on assignment with ClassCastException, not
      // take the missing-view path.
      MapScaleBar scaleBar = ViewBindings.findChildViewById(rootView, id);
      if (scaleBar == null) {
        break missingId;
      }

      id = R.id.tv_distance;
      TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvDistance == null) {
        break missingId;
      }

      // The root is cast, not looked up. The cast throws ClassCastException if the layout root is
      // not a LinearLayout.
      return new ActivityGoogleMapBinding((LinearLayout) rootView, btnMute, btnRotationType,
          btnSwitchMapType, fabAdd, fabGuidance, scaleBar, tvDistance);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the views of the activity_osm_map layout to typed fields, so callers reach the map, the
 * image buttons, the floating buttons and the distance text without their own lookups. Both
 * inflate overloads build the layout and hand it to bind. bind also works on a view tree that is
 * already built. The private constructor only stores what bind found. bind throws a
 * NullPointerException naming the first absent id, so a returned binding has every field set.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.osmdroid.views.MapView;

import su.selralia.forestplaces.R;

public final class ActivityOsmMapBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageButton btnMute;

  @NonNull
  public final AppCompatImageButton btnMyLocation;

  @NonNull
  public final AppCompatImageButton btnRotationType;

  @NonNull
  public final FloatingActionButton fabAdd;

  @NonNull
  public final FloatingActionButton fabGuidance;

  @NonNull
  public final MapView map;

  /**
   * This is the same object as rootView: bind casts the root itself instead of looking it up, so
   * this field and getRoot return one view.
   */
  @NonNull
  public final RelativeLayout relativeLayoutOsmMap;

  @NonNull
  public final TextView tvDistance;

  private ActivityOsmMapBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageButton btnMute, @NonNull AppCompatImageButton btnMyLocation,
      @NonNull AppCompatImageButton btnRotationType, @NonNull FloatingActionButton fabAdd,
      @NonNull FloatingActionButton fabGuidance, @NonNull MapView map,
      @NonNull RelativeLayout relativeLayoutOsmMap, @NonNull TextView tvDistance) {
    this.rootView = rootView;
    this.btnMute = btnMute;
    this.btnMyLocation = btnMyLocation;
    this.btnRotationType = btnRotationType;
    this.fabAdd = fabAdd;
    this.fabGuidance = fabGuidance;
    this.map = map;
    this.relativeLayoutOsmMap = relativeLayoutOsmMap;
    this.tvDistance = tvDistance;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOsmMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOsmMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false, so the inflater can use it for layout
    // parameters while the root stays detached. Attaching happens through addView below. When
    // attachToParent is true, parent must be non-null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_osm_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOsmMapBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // This is a labeled block. Any failed lookup breaks out to the throw below, with id still
    // holding that lookup's resource id. The return inside runs only when all six lookups succeed.
    missingId: {
      id = R.id.btn_mute;
      AppCompatImageButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btn_my_location;
      AppCompatImageButton btnMyLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnMyLocation == null) {
        break missingId;
      }

      id = R.id.btn_rotation_type;
      AppCompatImageButton btnRotationType = ViewBindings.findChildViewById(rootView, id);
      if (btnRotationType == null) {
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

      id = R.id.map;
      MapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      // There is no lookup here, so id still holds R.id.map. The cast throws ClassCastException if
      // the layout root is not a RelativeLayout.
      RelativeLayout relativeLayoutOsmMap = (RelativeLayout) rootView;

      id = R.id.tv_distance;
      TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvDistance == null) {
        break missingId;
      }

      return new ActivityOsmMapBinding((RelativeLayout) rootView, btnMute, btnMyLocation,
          btnRotationType, fabAdd, fabGuidance, map, relativeLayoutOsmMap, tvDistance);
    }
    // Example: if btn_mute is found but btn_my_location is not, id is R.id.btn_my_location. The
    // message then ends with a name of the form su.selralia.forestplaces:id/btn_my_location.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

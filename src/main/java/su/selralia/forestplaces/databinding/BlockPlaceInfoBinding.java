/*
 * Binds the block_place_info layout to typed fields. The layout is a ConstraintLayout holding name
 * and description inputs, two image buttons, date and note texts, a frame and a plain view. It can
 * be inflated alone or bound on a view tree that already holds it, and in both paths bind does the
 * lookups. Lookups run in a fixed order, and the first absent id stops the rest. A returned
 * binding therefore has all nine child fields set, plus the root.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import su.selralia.forestplaces.R;

public final class BlockPlaceInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This is typed as plain View, so callers get no subclass methods without a cast.
   */
  @NonNull
  public final View btmView;

  @NonNull
  public final AppCompatImageButton btnGetAddress;

  @NonNull
  public final AppCompatImageButton btnVoiceInput;

  @NonNull
  public final TextInputEditText etDescription;

  @NonNull
  public final EditText etName;

  @NonNull
  public final FrameLayout frameDirection;

  @NonNull
  public final TextInputLayout tilDescription;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvNote;

  private BlockPlaceInfoBinding(@NonNull ConstraintLayout rootView, @NonNull View btmView,
      @NonNull AppCompatImageButton btnGetAddress, @NonNull AppCompatImageButton btnVoiceInput,
      @NonNull TextInputEditText etDescription, @NonNull EditText etName,
      @NonNull FrameLayout frameDirection, @NonNull TextInputLayout tilDescription,
      @NonNull TextView tvDate, @NonNull TextView tvNote) {
    this.rootView = rootView;
    this.btmView = btmView;
    this.btnGetAddress = btnGetAddress;
    this.btnVoiceInput = btnVoiceInput;
    this.etDescription = etDescription;
    this.etName = etName;
    this.frameDirection = frameDirection;
    this.tilDescription = tilDescription;
    this.tvDate = tvDate;
    this.tvNote = tvNote;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BlockPlaceInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BlockPlaceInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only for layout parameters, and attaching is left to
    // addView below. When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.block_place_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BlockPlaceInfoBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Nine lookups run in field order. A null result breaks out with id set to that lookup's id,
    // and all later lookups are skipped.
    missingId: {
      id = R.id.btm_view;
      // Any view type is accepted here, so the only check is that a view with this id exists under
      // the root.
      View btmView = ViewBindings.findChildViewById(rootView, id);
      if (btmView == null) {
        break missingId;
      }

      id = R.id.btn_get_address;
      AppCompatImageButton btnGetAddress = ViewBindings.findChildViewById(rootView, id);
      if (btnGetAddress == null) {
        break missingId;
      }

      id = R.id.btn_voice_input;
      AppCompatImageButton btnVoiceInput = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceInput == null) {
        break missingId;
      }

      id = R.id.et_description;
      // The generic lookup result is checked against the declared type on assignment. A view of
      // another type under this id therefore throws ClassCastException rather than breaking out.
      TextInputEditText etDescription = ViewBindings.findChildViewById(rootView, id);
      if (etDescription == null) {
        break missingId;
      }

      id = R.id.et_name;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.frame_direction;
      FrameLayout frameDirection = ViewBindings.findChildViewById(rootView, id);
      if (frameDirection == null) {
        break missingId;
      }

      id = R.id.til_description;
      TextInputLayout tilDescription = ViewBindings.findChildViewById(rootView, id);
      if (tilDescription == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_note;
      TextView tvNote = ViewBindings.findChildViewById(rootView, id);
      if (tvNote == null) {
        break missingId;
      }

      // The root is cast rather than looked up. A root that is not a ConstraintLayout raises
      // ClassCastException here, after all lookups have passed.
      return new BlockPlaceInfoBinding((ConstraintLayout) rootView, btmView, btnGetAddress,
          btnVoiceInput, etDescription, etName, frameDirection, tilDescription, tvDate, tvNote);
    }
    // Example: if only et_name is missing, the first four lookups pass and id is R.id.et_name at
    // the break. getResourceName then returns a name ending in id/et_name, and the thrown message
    // is "Missing required view with ID: " followed by that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

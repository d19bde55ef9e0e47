/*
 * Static helpers for the map screens: the magnetic declination at a location, a dialog that lets
 * the user edit a marker's place and then save or share it, and tinted marker icons made from
 * vector drawables. On save, the dialog checks the name, parses the date, time and coordinates
 * into the given PlaceEntity, and hands it to addNewPlace, which inserts it through an
 * activity-scoped PlaceDetailViewModel unless the place count limit blocks it.
 */
package su.selralia.forestplaces.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import su.selralia.forestplaces.R;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.PlaceLocation;
import su.selralia.forestplaces.vm.PlaceDetailViewModel;
import su.selralia.forestplaces.vm.PlaceDetailViewModelFactory;

import timber.log.Timber;

/**
 * Various static methods to use in map fragments:
 * magnetic declination, various marker image icons, and others.
 */
public class MyMapUtils {

    /**
     * Returns the declination in degrees for the current system time, with east positive. Without
     * a location it returns 0, so callers get no correction instead of an error.
     */
    public static float getDeclination(Location location) {
        if (null != location)
            return new GeomagneticField((float) location.getLatitude(),
                    (float) location.getLongitude(), (float) location.getAltitude(),
                    System.currentTimeMillis()).getDeclination();
        else return 0;
    }

    // Displays a dialog for saving a place from some marker
    public static void showSaveMarkerDialog(final FragmentActivity mActivity, @NonNull final PlaceEntity markerPlace, final boolean isUnlimited) {
        final View addMarkerView = mActivity.getLayoutInflater().inflate(R.layout.dialog_save_marker, null);

        // The same stored index picks the hint text from the string array and is passed as the
        // format to Location.convert, so it must be valid for both.
        int selectedFormat = PreferencesTools.getLocationStringFormat(mActivity);
        String locFormat = mActivity.getResources().getStringArray(R.array.pref_coordinate_format_str)[selectedFormat];

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        dialogBuilder.setTitle(R.string.title_new_place);
        dialogBuilder.setView(addMarkerView);

        final EditText latitudeET = addMarkerView.findViewById(R.id.latitudeEditText);
        latitudeET.setHint(locFormat);

        final EditText longitudeET = addMarkerView.findViewById(R.id.longitudeEditText);
        longitudeET.setHint(locFormat);

        latitudeET.setText(Location.convert(markerPlace.getLatLng().latitude, selectedFormat));
        longitudeET.setText(Location.convert(markerPlace.getLatLng().longitude, selectedFormat));

        final EditText nameET = addMarkerView.findViewById(R.id.et_name);
        final TextInputEditText descriptionET = addMarkerView.findViewById(R.id.et_desc);

        // A name containing '|' is not prefilled, so the user must type a name before Save is
        // accepted.
        if (!markerPlace.getPlaceName().isEmpty()) {
            // Prefill the name unless it contains '|'
            if (!markerPlace.getPlaceName().contains("|")) {
                nameET.setText(markerPlace.getPlaceName());
            }
        }

        final EditText dateET = addMarkerView.findViewById(R.id.et_date);
        final EditText timeET = addMarkerView.findViewById(R.id.et_time);
        // Date and time are shown in two separate fields. On save they are joined with a space and
        // parsed with format_date_and_time, so that format must match "date time".
        dateET.setText(new SimpleDateFormat(mActivity.getString(R.string.format_date_only), Locale.getDefault()).format(new Date(markerPlace.getTimeOfVisit())));
        timeET.setText(new SimpleDateFormat(mActivity.getString(R.string.format_time_only), Locale.getDefault()).format(new Date(markerPlace.getTimeOfVisit())));

        // The empty listeners only create the buttons. The real Save handler is attached in the
        // OnShowListener, so a failed check leaves the dialog open.
        dialogBuilder.setPositiveButton(R.string.save, (dialog, whichButton) -> {
        });
        dialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> {
        });

        // Share copies only non-empty edits into markerPlace and shares it without saving. The
        // dialog then closes as usual, but markerPlace keeps those edits.
        dialogBuilder.setNeutralButton(R.string.menu_action_share, (dialog, whichButton) -> {
            if (!nameET.getText().toString().isEmpty())
                markerPlace.setPlaceName(nameET.getText().toString());
            if (descriptionET.getText() != null && !descriptionET.getText().toString().isEmpty()) {
                markerPlace.setDescription(descriptionET.getText().toString());
            }
            PlaceTools.sharePlaceWithDynaLink(mActivity, markerPlace, false);
        });

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setOnShowListener(dialog -> {
            Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Replacing the button's own click listener stops the automatic dismiss. The dialog
            // closes only after a successful addNewPlace call.
            okButton.setOnClickListener(view -> {
                if (nameET.getText().toString().trim().isEmpty()) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.place_must_have_name), Toast.LENGTH_LONG).show();
                } else {
                    // A decimal comma becomes a dot, so "55,75" is read as 55.75.
                    // Location.convert(String) accepts degrees, "DD:MM.M" or "DD:MM:SS.S" forms,
                    // and throws IllegalArgumentException on anything else.
                    String latitude = latitudeET.getText().toString().trim().replace(",", ".");
                    String longitude = longitudeET.getText().toString().trim().replace(",", ".");
                    // Fields are written to markerPlace one after another, so a bad longitude
                    // aborts the save after the time of visit has already been changed.
                    try {
                        markerPlace.setTimeOfVisit(dateET.getText().toString() + " " + timeET.getText().toString(),
                                mActivity.getString(R.string.format_date_and_time));

                        double dLat = Location.convert(latitude);
                        double dLon = Location.convert(longitude);

                        markerPlace.setPlaceLocation(new PlaceLocation(dLat, dLon, 0));
                        markerPlace.setPlaceName(nameET.getText().toString());
                        // Unlike Share, Save always writes the description, even when it is empty.
                        if (null != descriptionET.getText()) {
                            markerPlace.setDescription(descriptionET.getText().toString());
                        }

                        addNewPlace(mActivity, markerPlace, isUnlimited);
                        alertDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.invalid_coordinate_format), Toast.LENGTH_LONG).show();
                    }
                }
            });
        });

        alertDialog.show();
    }

    /**
     * Inserts a new place into the database.
     */
    private static void addNewPlace(@NonNull FragmentActivity mActivity, @NonNull PlaceEntity place, boolean isUnlimited) {
        int placesLimit = mActivity.getResources().getInteger(R.integer.places_count_limit);
        // ViewModelProvider returns the PlaceDetailViewModel already stored for this activity, if
        // one exists, and uses the factory only to create the first one.
        PlaceDetailViewModelFactory factory = new PlaceDetailViewModelFactory(mActivity.getApplication(), place.getId());
        final PlaceDetailViewModel viewModel = new ViewModelProvider(mActivity, factory).get(PlaceDetailViewModel.class);

        // Check whether we are allowed to insert new places
        int placesNumber = viewModel.getPlacesCount();
        // The limit blocks the insert only when it is reached and isUnlimited is false. For
        // example, with a limit of 50 and 50 stored places, a limited user gets the warning and
        // nothing is inserted, while an unlimited user can still add a place.
        if ((placesNumber >= placesLimit)  // maximum number of places is reached
                && (!isUnlimited)) { // and the limit applies

            Toast.makeText(mActivity, String.format(mActivity.getString(R.string.warn_app_limits), placesLimit), Toast.LENGTH_LONG).show();
        } else {
            viewModel.insert(place);
            Timber.i("A new place was added.");
            Toast.makeText(mActivity, mActivity.getString(R.string.msg_place_added), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts vector icons to bitmap for maps.
     *
     * @param context         context
     * @param vectorResId     vector icon id
     * @param destinationTint destination tint color
     * @return bitmap descriptor
     */
    public static BitmapDescriptor vectorToBitmap(Context context, int vectorResId, int destinationTint) {
        Resources resources = context.getResources();
        Drawable drawable = ResourcesCompat.getDrawable(resources, vectorResId, null);
        if (null != drawable) {
            // The bitmap takes the drawable's intrinsic pixel size, and the drawable is stretched
            // over the whole canvas before it is tinted and drawn.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            DrawableCompat.setTint(drawable, destinationTint);
            drawable.draw(canvas);
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        }
        // Returns null when the resource yields no drawable, so callers must handle a missing
        // icon.
        return null;
    }
}

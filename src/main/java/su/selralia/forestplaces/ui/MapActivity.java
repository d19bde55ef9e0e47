/*
 * Shows a map of saved places, stored or imported tracks and one chosen target, and runs guidance
 * toward that target through a bound LocationUpdatesService. The target (mTargetPlaceId,
 * mTargetPlace) and mCurrentTrackId come from the launch intent, saved state, a long click or a
 * marker click. Each change of target redraws the map through populateMapWithMarkersAndTracks and
 * rebinds the service, passing the target and track id as extras. Guidance on or off follows the
 * requestingLocationUpdates preference, which setGuidanceState reads again on resume, on
 * preference changes and on each accepted location broadcast. Drawing waits for both onMapReady
 * and fine-location permission, and in compass mode the rotation vector sensor turns the camera.
 */
package su.selralia.forestplaces.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import su.selralia.forestplaces.AppExecutors;
import su.selralia.forestplaces.GoogleAdMob;
import su.selralia.forestplaces.LocationUpdatesService;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.PlaceLocation;
import su.selralia.forestplaces.db.Track;
import su.selralia.forestplaces.db.TrackHeader;
import su.selralia.forestplaces.db.TrackPoint;
import su.selralia.forestplaces.utils.ContentTool;
import su.selralia.forestplaces.utils.GpxTool;
import su.selralia.forestplaces.utils.PlaceTools;
import su.selralia.forestplaces.utils.PreferencesTools;
import su.selralia.forestplaces.vm.NetworkStateViewModel;
import su.selralia.forestplaces.vm.PlaceDetailViewModel;
import su.selralia.forestplaces.vm.PlaceDetailViewModelFactory;
import su.selralia.forestplaces.vm.PlaceListViewModel;
import su.selralia.forestplaces.vm.TrackListViewModel;

import timber.log.Timber;

import static su.selralia.forestplaces.utils.PreferencesTools.getAppVersionCode;
import static su.selralia.forestplaces.utils.PreferencesTools.getLocationFromSharedPreferences;
import static su.selralia.forestplaces.utils.PreferencesTools.getLocationStringFormat;
import static su.selralia.forestplaces.utils.PreferencesTools.getMapRotationType;
import static su.selralia.forestplaces.utils.PreferencesTools.getMapRotationTypeStr;
import static su.selralia.forestplaces.utils.PreferencesTools.getMapType;
import static su.selralia.forestplaces.utils.PreferencesTools.isAccuracyOnTracks;
import static su.selralia.forestplaces.utils.PreferencesTools.isVoiceEnabled;
import static su.selralia.forestplaces.utils.PreferencesTools.putLocationInSharedPreferences;
import static su.selralia.forestplaces.utils.PreferencesTools.requestingLocationUpdates;
import static su.selralia.forestplaces.utils.PreferencesTools.setAppVersionCode;
import static su.selralia.forestplaces.utils.PreferencesTools.setMapRotationType;
import static su.selralia.forestplaces.utils.PreferencesTools.setMapType;
import static su.selralia.forestplaces.utils.PreferencesTools.setVoiceEnabled;

/**
 * The activity is its own listener for camera, marker, long-click, info-window, map-ready,
 * preference and sensor callbacks, so all of them share the fields below and run on the main
 * thread.
 */
public class MapActivity extends FragmentActivity
        implements GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraIdleListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        OnMapReadyCallback,
        SensorEventListener {

    /**
     * Request code used by setupMap. In onRequestPermissionsResult a grant under this code redraws
     * the map but does not start location updates.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 77;
    /**
     * Request code used by requestLocationPermissions. A grant under this code also asks a bound
     * service to start location updates.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    /**
     * Compared in onCreate with the version code saved in preferences to decide whether to show
     * the version-changed notice. APP_VERSION_NAME goes into the place-limit warning, and
     * APPLICATION_ID builds the settings URI shown after a denied permission.
     */
    private static final int APP_VERSION_CODE = 85;
    private static final String APP_VERSION_NAME = "2.4.5";
    private static final String APPLICATION_ID = "su.selralia.forestplaces.full";

    /**
     * These keys are used both for saved instance state and for launch intent extras, so a caller
     * can pass a place id, a place, a track, stored tracks or a current location under the same
     * names.
     */
    private static final String INSTANCE_PLACE_ID = "instance_place_id";
    private static final String INSTANCE_TRACK_ID = "instance_track_id";
    private static final String INSTANCE_PLACE_ENTITY = "instance_place_entity";
    private static final String INSTANCE_TRACK = "instance_track_points";
    private static final String INSTANCE_STORED_TRACKS = "instance_stored_tracks";
    private static final String INSTANCE_IMAGE_TYPE = "instance_image_type";
    private static final String INSTANCE_DESTINATION = "instance_destination";
    private static final String INSTANCE_CURRENT_LOCATION = "instance_current_location";

    /**
     * Action of the local broadcasts that MyLocationReceiver listens for between onResume and
     * onPause. EXTRA_LOCATION holds the Location inside each broadcast, while the target place and
     * track id extras are sent to the service when it is bound.
     */
    private static final String ACTION_BROADCAST =
            "su.selralia.forestplaces.locationupdatesforegroundservice.broadcast";
    private static final String EXTRA_TARGET_PLACE =
            "su.selralia.forestplaces.locationupdatesforegroundservice.EXTRA_TARGET_PLACE";
    private static final String EXTRA_TRACK_ID =
            "su.selralia.forestplaces.locationupdatesforegroundservice.track_id";
    private static final String EXTRA_LOCATION =
            "su.selralia.forestplaces.locationupdatesforegroundservice.location";

    /**
     * A change to this preference key is the only one that makes onSharedPreferenceChanged call
     * setGuidanceState. The other keys store locations read back through PreferencesTools.
     */
    private static final String KEY_REQUESTING_LOCATION_UPDATES = "pref_key_requesting_location_updates";
    private static final String PREF_MY_LATEST_LOCATION = "pref_my_latest_location";
    private static final String PREF_PREV_MARKER_LOCATION = "PREF_PREV_MARKER_LOCATION";
    private static final String PREF_LATEST_MARKER_LOCATION = "PREF_LATEST_MARKER_LOCATION";
    private static final String GPX_FILE_EXTENSION = ".gpx";

    /**
     * Rotation modes. onClickMapRotationType moves from one to the next and wraps back to manual
     * after compass, and only compass mode lets onSensorChanged move the camera.
     */
    private static final int MAP_ROTATION_MANUAL = 0;
    private static final int MAP_ROTATION_BY_COMPASS = 1;

    private GoogleMap mMap;

    private FloatingActionButton mGuidanceFab;

    private PlaceListViewModel mPlaceListViewModel;
    private PlaceDetailViewModel mPlaceViewModel;
    private TrackListViewModel mTrackListViewModel;
    /**
     * Observer on the LiveData of the track being recorded. It is kept so that
     * setupCurrentTrackViewModel can detach it before attaching a new one, which prevents two
     * observers drawing the same track.
     */
    private Observer<List<TrackPoint>> mTrackObserver;
    /**
     * The two flag markers drawn from locations kept in shared preferences. They are removed
     * before being drawn again and when the current track is cleared.
     */
    private Marker mLatestMarker, mPrevMarker;

    /**
     * mTrackLine is the recorded track, mSightLine the dashed line between the two flags, and
     * mDirectionLine the line from the last track point to the target. Each is removed before a
     * new one is added.
     */
    private Polyline mTrackLine, mSightLine, mDirectionLine;

    private Marker mActivePlaceMarker;
    private Circle mActivePlaceCircle;
    private Location mMyLocation;
    private GoogleAdMob mGoogleAdMob;

    /**
     * True when the map should use the hybrid imagery type instead of the normal type. It is set
     * from the saved map type and from the checkbox.
     */
    private boolean mMapImageType = false;
    /**
     * Copy of the requestingLocationUpdates preference, refreshed by setGuidanceState. While it is
     * true, long clicks, marker clicks and info-window clicks do nothing.
     */
    private boolean mGuidanceStarted = false;
    private PlaceEntity mTargetPlace;
    /**
     * A positive value is the id of a stored place. Markers carry the same values as tags, which
     * is how onInfoWindowClick tells a saved place from the new unsaved one.
     */
    private long mTargetPlaceId = -1, mCurrentTrackId = 0; // Id for new place-entry is 0, so set -1 as "unused" default
    /**
     * A single track to show, taken from the launch intent or saved state. It takes priority over
     * mStoredTracks when setupMap fits the camera to bounds.
     */
    private List<TrackPoint> mTargetTrack;
    /**
     * Tracks to draw in cyan, taken from the intent, saved state or an imported GPX file.
     */
    private List<Track> mStoredTracks;

    private MyLocationReceiver myLocationReceiver;
    private SensorManager mSensorManager;
    /**
     * The mode in use right now. It is forced to manual while the camera moves and read back from
     * preferences when the camera is idle, so the stored choice survives gestures.
     */
    private int mMapRotationType;
    /**
     * Azimuth in degrees of the last heading applied to the camera. It is reset to zero when
     * compass mode is switched on.
     */
    private double mOldAngle = 0.0;
    /**
     * Magnetic declination in degrees, east positive, added to the sensor azimuth to get a
     * true-north bearing. It is computed once in onCreate from the last known location, and is
     * zero if there is none.
     */
    private float mDeclination;

    private LocationUpdatesService mService = null;
    /**
     * Set only through mServiceConnection and cleared in onStop. rebindLocationService and
     * setNextTrackId check it before unbinding or rebinding.
     */
    private boolean mBound = false;

    /**
     * Monitors the state of the connection to the service.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // The LocalBinder cast works because LocationUpdatesService runs in this process. From
        // here on, the guidance button and permission handling can call the service directly.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mBound = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        // The service is bound again only when a target exists, so the service receives the
        // current target and track id after the activity becomes visible again.
        if (mTargetPlace != null) rebindLocationService();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // These are the same reads onCreate already does from its bundle. A missing long key reads
        // as 0, which makes the target id mean a new place.
        mTargetPlaceId = savedInstanceState.getLong(INSTANCE_PLACE_ID);
        mCurrentTrackId = savedInstanceState.getLong(INSTANCE_TRACK_ID);
        if (savedInstanceState.containsKey(INSTANCE_PLACE_ENTITY))
            mTargetPlace = savedInstanceState.getParcelable(INSTANCE_PLACE_ENTITY);
        if (savedInstanceState.containsKey(INSTANCE_TRACK))
            mTargetTrack = savedInstanceState.getParcelableArrayList(INSTANCE_TRACK);
        if (savedInstanceState.containsKey(INSTANCE_STORED_TRACKS))
            mStoredTracks = savedInstanceState.getParcelableArrayList(INSTANCE_STORED_TRACKS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rotation vector events arrive only between onResume and onPause. Listening at
        // SENSOR_DELAY_UI keeps the camera updates at a moderate rate.
        if (mSensorManager != null) mSensorManager.registerListener(this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
        // The receiver is created in onCreate before this runs. It is unregistered in onPause, so
        // location broadcasts are handled only while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(myLocationReceiver,
                new IntentFilter(ACTION_BROADCAST));
        setGuidanceState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myLocationReceiver);
        if (mSensorManager != null) mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The mBound check prevents unbinding a connection that was never made, which would throw.
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkLocationPermissions() {
        // Only fine location is checked. Coarse location alone counts as not granted.
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermissions() {
        // The system reports true when the user has denied once before without choosing never ask
        // again, so in that case an explanation is shown first.
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        // The indefinite snackbar stays until the user taps OK, and only that tap sends the
        // request with the guidance request code.
        if (shouldProvideRationale) {
            Timber.i("Displaying permission rationale to provide additional context.");
            Snackbar.make(
                    findViewById(R.id.map),
                    R.string.permission_rationale_location,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, view -> {
                        ActivityCompat.requestPermissions(MapActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQUEST_PERMISSIONS_REQUEST_CODE);
                    })
                    .show();

        } else {
            Timber.i("Requesting permission");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Timber.i("onRequestPermissionResult");
        // Both requests are handled: 34 from the guidance button and 77 from setupMap. Only the
        // guidance request starts location updates.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE || requestCode == REQUEST_LOCATION_PERMISSION) {
            // If user interaction was interrupted, the permission request
            // is cancelled and you receive empty arrays.
            if (grantResults.length <= 0) {
                Timber.i("User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                if (mService != null && requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
                    mService.requestLocationUpdates();
                }
                // After a grant under either code setupMap runs again. Its own permission check
                // now passes, so it can enable the my-location layer and draw the map.
                setupMap();
            } else {
                // The button is refreshed to match the current guidance flag, since guidance could
                // not start without the permission.
                setButtonState();
                // Permission denied.
                // Notify the user via a SnackBar that they have rejected a core permission for the
                // app, which makes the Activity useless. In a real app, core permissions would
                // typically be best requested during a welcome-screen flow.

                // Additionally, it is important to remember that a permission might have been
                // rejected without asking the user for permission (device policy or "Never ask
                // again" prompts). Therefore, a user interface affordance is typically implemented
                // when permissions are denied. Otherwise, your app could appear unresponsive to
                // touches or interactions which have required permissions.
                Snackbar.make(
                        findViewById(R.id.map),
                        R.string.permission_denied_explanation,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.settings, view -> {
                            // Build intent that displays the App settings screen.
                            Intent intent = new Intent();
                            // Opens the system details screen for the package named by
                            // APPLICATION_ID, where the user can grant the permission by hand. The
                            // new-task flag lets the settings screen start as its own task.
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package",
                                    APPLICATION_ID, null);
                            intent.setData(uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        })
                        .show();
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // During guidance, taps on info windows are ignored so that the target cannot change
        // mid-route.
        if (mGuidanceStarted) return;
        // Tags hold place ids as Long values. Any tag other than 0 or -1 is a stored place and
        // opens its details, and only the active marker tagged 0, the unsaved long-click place,
        // offers the save dialog.
        if (marker.getTag() != null && !marker.getTag().equals(0L) && !marker.getTag().equals(-1L)) {
            //starting PlaceDetailActivity for existing place
            Intent intent = new Intent(MapActivity.this, PlaceDetailActivity.class);
            intent.putExtra(INSTANCE_PLACE_ID, (long) marker.getTag());
            startActivity(intent);
        } else if (marker.equals(mActivePlaceMarker) && marker.getTag() != null && marker.getTag().equals(0L)) {
            // The marker title becomes the default name. The new entity has id 0, so inserting it
            // creates a new row.
            String name = marker.getTitle() != null ? marker.getTitle() : getString(R.string.title_new_place);
            PlaceEntity pe = new PlaceEntity(0L, name, marker.getPosition(), 0);
            showSaveMarkerDialog(pe);
        } //else: do nothing
    }

    private void showSaveMarkerDialog(@NonNull PlaceEntity place) {
        LayoutInflater inflater = getLayoutInflater();
        View inputView = inflater.inflate(R.layout.dialog_save_marker, null);

        // The stored format index is used twice: to pick the hint text and as the Location.convert
        // output type, where 0 gives degrees, 1 degrees and minutes, and 2 degrees, minutes and
        // seconds.
        int sp = getLocationStringFormat(MapActivity.this);
        String format = getResources().getStringArray(R.array.pref_coordinate_format_str)[sp];
        AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
        builder.setView(inputView);
        EditText latEdit = inputView.findViewById(R.id.latitudeEditText);
        latEdit.setHint(format);
        final EditText lngEdit = inputView.findViewById(R.id.longitudeEditText);
        lngEdit.setHint(format);
        final EditText nameEdit = inputView.findViewById(R.id.et_name);
        final TextInputEditText descEdit = inputView.findViewById(R.id.et_desc);

        latEdit.setText(Location.convert(place.getLatLng().latitude, sp));
        lngEdit.setText(Location.convert(place.getLatLng().longitude, sp));

        // Empty handlers are placed here so the buttons exist. The positive button gets its real
        // listener in the show listener below, where it can keep the dialog open on bad input.
        builder.setPositiveButton(R.string.save, (dialog, which) -> {
        });

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        });

        // Share uses the edited name and description if they are not empty, but keeps the entity's
        // original coordinates. Edited latitude and longitude fields are not read on this path.
        builder.setNeutralButton(R.string.menu_action_share, (d, w) -> {
            if (!nameEdit.getText().toString().isEmpty())
                place.setPlaceName(nameEdit.getText().toString());
            if (descEdit.getText() != null && !descEdit.getText().toString().isEmpty())
                place.setDescription(descEdit.getText().toString());
            PlaceTools.sharePlaceWithDynaLink(this, place, false);
        });

        final AlertDialog dialog = builder.create();
        // Replacing the positive button's click listener after show stops the automatic dismiss,
        // so an empty name or an unreadable coordinate leaves the dialog open with a toast.
        dialog.setOnShowListener(dialogInterface -> {
            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> {
                // The name is trimmed only for this check. The untrimmed text is what gets stored.
                if (nameEdit.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.place_must_have_name), Toast.LENGTH_LONG).show();
                    return;
                }
                // A decimal comma is turned into a point so that Location.convert can parse it.
                // For example, the input "55,75" becomes "55.75", which parses to 55.75.
                String lat = latEdit.getText().toString().trim().replace(",", ".");
                String lng = lngEdit.getText().toString().trim().replace(",", ".");
                try {
                    place.setTimeOfVisit(System.currentTimeMillis());
                    // Location.convert accepts degrees, degrees:minutes or degrees:minutes:seconds
                    // text and throws IllegalArgumentException on anything else. In that case the
                    // catch below shows the invalid-format toast and nothing is saved.
                    double savedLatitude = Location.convert(lat);
                    double savedLongitude = Location.convert(lng);
                    // The third argument of 0 is stored with the location. For display,
                    // populateMapWithMarkersAndTracks only draws an accuracy circle for places
                    // whose location accuracy is above zero.
                    place.setPlaceLocation(new PlaceLocation(savedLatitude, savedLongitude, 0));
                    place.setPlaceName(nameEdit.getText().toString());
                    if (descEdit.getText() != null) {
                        place.setDescription(descEdit.getText().toString());
                    }
                    addNewPlace(place);
                    dialog.dismiss();
                } catch (IllegalArgumentException ex) {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.invalid_coordinate_format), Toast.LENGTH_LONG).show();
                }
            });
        });

        dialog.show();
    }

    private void addNewPlace(@NonNull PlaceEntity place) {
        // The limit comes from an integer resource, and the current count comes from the view
        // model. At the limit the place is not inserted and a warning is shown with the version
        // name and the limit.
        int number = getResources().getInteger(R.integer.places_count_limit);
        PlaceDetailViewModelFactory factory = new PlaceDetailViewModelFactory(getApplication(), mTargetPlaceId);
        final PlaceDetailViewModel itemHousedViewModel = new ViewModelProvider(MapActivity.this, factory).get(PlaceDetailViewModel.class);
        // The view model is obtained through ViewModelProvider with a factory built from the
        // current target id, so it is scoped to this activity.
        if (itemHousedViewModel.getPlacesCount() < number) {
            itemHousedViewModel.insert(place);
            Timber.i("A new place was added.");
            Toast.makeText(MapActivity.this, getString(R.string.msg_place_added), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(MapActivity.this,
                    String.format(getString(R.string.warn_app_limits_for_list), APP_VERSION_NAME, number),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        setTempPlaceMark(latLng);
    }

    private void setTempPlaceMark(LatLng latLng) {
        if (mGuidanceStarted) return;
        mTargetPlaceId = 0; // zero marks a new, not yet saved place
        // The temporary name is the formatted coordinate text, which also becomes the marker title
        // and the default name in the save dialog.
        String name = PlaceTools.pointCoordinates(MapActivity.this, latLng);
        mTargetPlace = new PlaceEntity(0L, name, latLng, 0);
        populateMapWithMarkersAndTracks(latLng, 0, name);
        // Rebinding passes the new unsaved target to the service, so guidance started next heads
        // for this point.
        rebindLocationService();
        setButtonState();
    }

    //Method of the SensorEventListener interface, for changes in accuracy. No code is needed here.
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Sixteen floats hold the 4x4 form of the rotation matrix. It is reused for every event so
     * that no matrix is allocated per sensor update.
     */
    private final float[] mRotationMatrix = new float[16];

    //Method of the SensorEventListener interface, for changes in headings
    public void onSensorChanged(SensorEvent event) {
        // Outside compass mode, and while the camera is moving, sensor events are dropped, so
        // gestures are never fought by the sensor.
        if (mMapRotationType != MAP_ROTATION_BY_COMPASS) return;
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            float[] orientationVector = new float[3];
            // Index 0 of the orientation result is the azimuth in radians, from -π to π, measured
            // from magnetic north.
            SensorManager.getOrientation(mRotationMatrix, orientationVector);
            // update map if heading has changed more than 0.5 degrees
            if (Math.abs(Math.toDegrees(orientationVector[0]) - mOldAngle) > 0.5) {
                // The azimuth is converted to degrees and declination is added to face true north.
                // For example, 0.5 rad is about 28.6 degrees, and with a declination of 10 the
                // bearing is 38.6.
                updateCamera((float) Math.toDegrees(orientationVector[0]) + mDeclination);
                // The reference angle is the last applied heading, so slow turns add up.
                mOldAngle = Math.toDegrees(orientationVector[0]);
            }
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // The reason argument is not checked, so any camera move, including moves from
        // updateCamera, switches to manual until the camera is idle again.
        mMapRotationType = MAP_ROTATION_MANUAL;
    }

    @Override
    public void onCameraIdle() {
        // Reads the stored mode back, which restores compass rotation once a gesture or animation
        // ends.
        mMapRotationType = getMapRotationType(this);
    }

    public void onClickMapRotationType(View view) {
        // Cycles 0 to 1 and back to 0. The new value is saved so that onCameraIdle and later
        // launches use it.
        if (mMapRotationType < MAP_ROTATION_BY_COMPASS) mMapRotationType++;
        else mMapRotationType = MAP_ROTATION_MANUAL;
        setMapRotationType(this, mMapRotationType);
        setMapRotationTypeIcon(mMapRotationType);

        if (mMapRotationType == MAP_ROTATION_BY_COMPASS) {
            // The reference heading is reset so that the first sensor event, unless it is within
            // half a degree of north, turns the map right away.
            mOldAngle = 0.0;
        }

        String message = getString(R.string.map_rotation) + " " + getMapRotationTypeStr(this);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void setMapRotationTypeIcon(int mapRotationType) {
        // Manual is the default icon. Only the compass mode switches to the other icon.
        int drawable = R.drawable.ic_rotation_manual;
        switch (mapRotationType) {
            case MAP_ROTATION_BY_COMPASS:
                drawable = R.drawable.ic_rotation_by_compass;
                break;
        }
        AppCompatImageButton myImageButton = findViewById(R.id.btn_rotation_type);
        myImageButton.setImageResource(drawable);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false even when guidance is on keeps the map's default marker behavior, while
        // the target stays unchanged.
        if (mGuidanceStarted) return false;
        mActivePlaceMarker = marker;
        // The marker tag becomes the target id. Stored places carry their database id, and the
        // active marker carries the previous target id.
        mTargetPlaceId = (long) marker.getTag();
        populateMapWithMarkersAndTracks(marker.getPosition(), 0, marker.getTitle());
        mActivePlaceMarker.showInfoWindow();
        mTargetPlace = new PlaceEntity(mTargetPlaceId, getString(R.string.destination), marker.getPosition(), 0);
        rebindLocationService();
        setButtonState();
        // Returning false lets the map also run its default handling, which centers on the marker
        // and opens its info window.
        return false;
    }

    private void rebindLocationService() {
        //bind service in order to update targetPlace and track_id extras
        if (mBound) unbindService(mServiceConnection);
        // The target place and track id ride on the bind intent as extras. The service is created
        // on bind if it is not running.
        Intent startService = new Intent(this, LocationUpdatesService.class);
        startService.putExtra(EXTRA_TARGET_PLACE, mTargetPlace);
        startService.putExtra(EXTRA_TRACK_ID, mCurrentTrackId);
        bindService(startService, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private float getDeclination() {
        // Without a known location, no field model can be computed and zero declination is used,
        // so headings stay magnetic.
        if (mMyLocation != null) {
            GeomagneticField geomagneticField = new GeomagneticField(
                    (float) mMyLocation.getLatitude(),
                    (float) mMyLocation.getLongitude(),
                    (float) mMyLocation.getAltitude(),
                    System.currentTimeMillis());
            return geomagneticField.getDeclination();
        } else return 0f;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the location-updates flag matters here. Other preference changes are ignored.
        if (key.equals(KEY_REQUESTING_LOCATION_UPDATES))
            setGuidanceState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map type flag is saved but not read back in onRestoreInstanceState or onCreate,
        // where mMapImageType is set from the stored map type preference.
        outState.putBoolean(INSTANCE_IMAGE_TYPE, mMapImageType);
        outState.putParcelable(INSTANCE_PLACE_ENTITY, mTargetPlace);
        outState.putLong(INSTANCE_PLACE_ID, mTargetPlaceId);
        outState.putLong(INSTANCE_TRACK_ID, mCurrentTrackId);
        // These casts need the lists to be ArrayList instances, which holds for lists read from
        // bundles and intent extras.
        outState.putParcelableArrayList(INSTANCE_TRACK, (ArrayList<? extends Parcelable>) mTargetTrack);
        outState.putParcelableArrayList(INSTANCE_STORED_TRACKS, (ArrayList<? extends Parcelable>) mStoredTracks);
        if (mActivePlaceMarker != null) outState.putParcelable(INSTANCE_DESTINATION, mActivePlaceMarker.getPosition());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Both view models are scoped to this activity, so the same instances are returned after a
        // configuration change.
        mPlaceListViewModel = new ViewModelProvider(this).get(PlaceListViewModel.class);
        mTrackListViewModel = new ViewModelProvider(this).get(TrackListViewModel.class);

        // The last accepted location is loaded from preferences first so that getDeclination has a
        // position. A location in the intent extras can replace it further down.
        mMyLocation = getLocationFromSharedPreferences(this, PREF_MY_LATEST_LOCATION);
        mMapRotationType = getMapRotationType(this);
        setMapRotationTypeIcon(mMapRotationType);
        AppCompatImageButton rotationButton = findViewById(R.id.btn_rotation_type);
        rotationButton.setOnClickListener(this::onClickMapRotationType);

        AppCompatImageButton mute = findViewById(R.id.btn_mute);
        if (isVoiceEnabled(this)) mute.setImageResource(R.drawable.ic_volume_up);
        else mute.setImageResource(R.drawable.ic_volume_off);
        mute.setOnClickListener(v -> setSwitchMuteMode(v));

        mSensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        // Computed once here. Later location broadcasts update mMyLocation but do not recompute
        // this value.
        mDeclination = getDeclination();

        NetworkStateViewModel networkStateViewModel = new ViewModelProvider(this).get(NetworkStateViewModel.class);
        // Each time the network is reported as unavailable, a toast explains that map tiles need a
        // connection.
        networkStateViewModel.isNetworkAvailable().observe(this, isConnected -> {
            if (!isConnected) showTurnNetworkOnMessage();
        });

        //get access to the internal battery settings for this app
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = this.getPackageName();
            PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // If the app is still under battery optimization, the system prompt to exempt it
                // is opened. Only otherwise is the version check done, so the two dialogs never
                // appear in the same launch.
                if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                } else if (APP_VERSION_CODE != getAppVersionCode(this)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.attention)
                            .setMessage(getString(R.string.msg_version_was_changed))
                            .setPositiveButton(R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
            setAppVersionCode(this);
        }
        // The receiver must exist before onResume registers it.
        myLocationReceiver = new MyLocationReceiver();

        // Make sure that permission is granted.
        if (requestingLocationUpdates(this) && !checkLocationPermissions()) {
            // Permission is asked up front only when location updates are already on, for example
            // when guidance survived a restart. Otherwise it is asked when guidance starts or when
            // setupMap runs.
            requestLocationPermissions();
        }

        // Any stored type other than normal counts as imagery, and setupMap then uses the hybrid
        // type.
        mMapImageType = getMapType(this) != GoogleMap.MAP_TYPE_NORMAL;

        // Intent extras are read first and saved state is read after them, so after recreation the
        // saved target and tracks replace whatever the intent carried.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(INSTANCE_TRACK)) {
                mTargetTrack = intent.getParcelableArrayListExtra(INSTANCE_TRACK);
            }
            if (intent.hasExtra(INSTANCE_STORED_TRACKS)) {
                mStoredTracks = intent.getParcelableArrayListExtra(INSTANCE_STORED_TRACKS);
            }
            if (intent.hasExtra(INSTANCE_CURRENT_LOCATION)) {
                mMyLocation = intent.getParcelableExtra(INSTANCE_CURRENT_LOCATION);
            }
            // mTargetPlaceId is still the field default -1 at this point, so the check depends
            // only on whether the intent carries a place id.
            if (mTargetPlaceId == -1L && intent.hasExtra(INSTANCE_PLACE_ID)) {
                mTargetPlaceId = intent.getLongExtra(INSTANCE_PLACE_ID, -1);
                mTargetPlace = intent.getParcelableExtra(INSTANCE_PLACE_ENTITY);
            } else {
                // An intent with data but no place id is either a GPX file or a link with a query.
                Uri data = getIntent().getData();
                if (data != null) {
                    Timber.i("MapActivity started via link has been clicked: %s", getIntent().getDataString());
                    ContentTool contentTool = new ContentTool(this);
                    String fileName = contentTool.getFileDisplayName(data);
                    Timber.i("Display file name: %s", fileName);
                    // The display name decides the content type. A name ending in .gpx, in any
                    // letter case, is parsed as tracks.
                    if (fileName.toLowerCase().endsWith(GPX_FILE_EXTENSION)) {
                        GpxTool gpxTool = new GpxTool(this);
                        List<Track> gpxTracks = gpxTool.loadTracksFromGpxFile(data);
                        // Track headers are observed only to compare the imported tracks against
                        // what is stored. The observer removes itself on the first delivery so the
                        // import runs once.
                        mTrackListViewModel.loadAllTrackHeaders().observe(this, new Observer<List<TrackHeader>>() {
                            @Override
                            public void onChanged(@Nullable List<TrackHeader> trackHeaders) {
                                mTrackListViewModel.loadAllTrackHeaders().removeObserver(this);
                                // If any imported track duplicates a stored one, the user must
                                // confirm. Declining closes the activity without inserting
                                // anything.
                                if (PlaceTools.thereIsDuplication(gpxTracks, trackHeaders)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                                    builder.setMessage(R.string.confirm_upload_duplicates);
                                    builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                                        // After insertion the imported tracks are kept for
                                        // drawing, and setNextTrackId picks a track id past them,
                                        // so recording does not reuse an imported id.
                                        mTrackListViewModel.insertTracks(gpxTracks);
                                        mStoredTracks = gpxTracks;
                                        Toast.makeText(MapActivity.this,
                                                String.format(Locale.getDefault(), getString(R.string.file_with_tracks_loaded), mStoredTracks.size()),
                                                Toast.LENGTH_LONG).show();
                                        setNextTrackId();
                                        setupMap();
                                    });
                                    builder.setNegativeButton(R.string.no, (dialogInterface, i) -> {
                                        if (dialogInterface != null) dialogInterface.dismiss();
                                        MapActivity.this.finish();
                                    });
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                } else {
                                    // With no duplicates the tracks are inserted without asking.
                                    // If the map is not ready yet, onMapReady will draw them
                                    // through setupMap.
                                    mTrackListViewModel.insertTracks(gpxTracks);
                                    mStoredTracks = gpxTracks;
                                    Toast.makeText(MapActivity.this,
                                            String.format(Locale.getDefault(), getString(R.string.file_with_tracks_loaded), mStoredTracks.size()),
                                            Toast.LENGTH_LONG).show();
                                    setNextTrackId();
                                    if (mMap != null) setupMap(); // a map that is ready already draws them now
                                }
                            }
                        });
                    } else if (data.isHierarchical()) {
                        // The q parameter is expected as latitude,longitude. For example,
                        // q=55.75,37.61 yields latitude 55.75 and longitude 37.61 and makes a new
                        // unsaved target named by its coordinates.
                        String coordinate = data.getQueryParameter("q");
                        if (coordinate != null) {
                            // Text after a second comma is ignored, since only the first two parts
                            // are parsed.
                            String[] latlng = coordinate.split(",");
                            try {
                                float latitude = Float.parseFloat(latlng[0]);
                                float longitude = Float.parseFloat(latlng[1]);
                                LatLng linkPoint = new LatLng(latitude, longitude);
                                mTargetPlaceId = 0;
                                mTargetPlace = new PlaceEntity(mTargetPlaceId, PlaceTools.pointCoordinates(this, linkPoint), linkPoint, 0);
                            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                                // A name or a single number is no point: the map opens without a target.
                                Toast.makeText(this, R.string.invalid_coordinate_format, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }

        //first recover data and next use it
        if (savedInstanceState != null) {
            // This block repeats the reads in onRestoreInstanceState. The values are needed here
            // already because onMapReady and the track id logic below depend on them.
            mTargetPlaceId = savedInstanceState.getLong(INSTANCE_PLACE_ID);
            mCurrentTrackId = savedInstanceState.getLong(INSTANCE_TRACK_ID);
            if (savedInstanceState.containsKey(INSTANCE_PLACE_ENTITY))
                mTargetPlace = savedInstanceState.getParcelable(INSTANCE_PLACE_ENTITY);
            if (savedInstanceState.containsKey(INSTANCE_TRACK))
                mTargetTrack = savedInstanceState.getParcelableArrayList(INSTANCE_TRACK);
            if (savedInstanceState.containsKey(INSTANCE_STORED_TRACKS))
                mStoredTracks = savedInstanceState.getParcelableArrayList(INSTANCE_STORED_TRACKS);
        }

        // A zero track id means no id was restored, so the next id is taken from preferences.
        if (mCurrentTrackId == 0) {
            mCurrentTrackId = PreferencesTools.getNextTrackId(getApplicationContext());
        }

        // The checkbox mirrors the map type. Toggling it saves the new type, updates the flag and
        // redraws, so the choice persists across launches.
        CheckBox checkBox = findViewById(R.id.btn_switch_map_type);
        checkBox.setChecked(mMapImageType);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The saved type is hybrid when checked and normal when unchecked.
            if (isChecked) setMapType(getApplicationContext(), GoogleMap.MAP_TYPE_HYBRID);
            else setMapType(getApplicationContext(), GoogleMap.MAP_TYPE_NORMAL);
            mMapImageType = isChecked;
            setupMap();
        });

        mGuidanceFab = findViewById(R.id.fab_guidance);
        // The guidance button needs a target first. When guidance is on it stops and closes the
        // track. When off, it asks for permission if needed, otherwise it starts updates and
        // begins observing the current track.
        mGuidanceFab.setOnClickListener(v -> {
            if (mTargetPlace == null) {
                Toast.makeText(getApplication(), getString(R.string.pick_target_place_on_map), Toast.LENGTH_LONG).show();
                return;
            }
            // stopTracking receives the id of the finished track, because setNextTrackId only
            // replaces mCurrentTrackId later on the main thread.
            if (mGuidanceStarted) {
                stopTracking(mCurrentTrackId);
            } else if (!checkLocationPermissions()) {
                requestLocationPermissions();
            } else {
                // If the service is not bound yet the request is skipped, and the button state is
                // still refreshed from the preference below.
                if (mService != null) mService.requestLocationUpdates();
                setupCurrentTrackViewModel();
            }
            setGuidanceState();
        });

        // getMapAsync calls onMapReady on the main thread once the map exists. Until then mMap is
        // null and nothing is drawn.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null)
            mapFragment.getMapAsync(this);
        // The ad view is shown only when guidance is off. setGuidanceState hides or shows it again
        // on later changes.
        mGoogleAdMob = new GoogleAdMob(this, "adView_map");
        if (!mGuidanceStarted) mGoogleAdMob.showAdView();
        PreferencesTools.incNumberOfStarts(this);
    }

    private void showTurnNetworkOnMessage() {
        Toast.makeText(this, getString(R.string.msg_no_internet_for_map), Toast.LENGTH_LONG).show();
    }

    //****************VOICE NOTIFICATIONS********************
    private void setSwitchMuteMode(View v) {
        // Flips the stored voice flag and sets the icon and toast from the old value: enabled
        // before means off now.
        int ic;
        boolean enabled = isVoiceEnabled(this);
        setVoiceEnabled(this, !enabled);
        if (enabled) {
            ic = R.drawable.ic_volume_off;
            Toast.makeText(this, getString(R.string.voice_prompts_off), Toast.LENGTH_SHORT).show();
        } else {
            ic = R.drawable.ic_volume_up;
            Toast.makeText(this, getString(R.string.voice_prompts_on), Toast.LENGTH_SHORT).show();
        }
        AppCompatImageButton mute = findViewById(R.id.btn_mute);
        mute.setImageResource(ic);
    }

    /**
     * The guidance button shows a pause icon while guidance runs and a walk icon otherwise.
     */
    private void setButtonState() {
        if (mGuidanceStarted) mGuidanceFab.setImageResource(R.drawable.ic_pause_octagon_white);
        else mGuidanceFab.setImageResource(R.drawable.ic_walk_white);
    }

    private void setGuidanceState() {
        // The preference is the source of truth, so the service and this activity agree on whether
        // guidance runs.
        mGuidanceStarted = requestingLocationUpdates(this);
        if (mGuidanceStarted) mGoogleAdMob.hide();
        else {
            // When guidance is off, the sight line, direction line, track line and flag markers
            // are removed.
            if (mSightLine != null) mSightLine.remove();
            removeDirectionLine();
            removeCurrentTrack();
            if (!mGuidanceStarted) mGoogleAdMob.showAdView();
        }
        setButtonState();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Camera listeners are set here, while marker and click listeners are set in setupMap,
        // which needs location permission.
        this.mMap = map;
        mMap.setOnCameraIdleListener(MapActivity.this);
        mMap.setOnCameraMoveStartedListener(MapActivity.this);

        PlaceDetailViewModelFactory factory = new PlaceDetailViewModelFactory(getApplication(), mTargetPlaceId);
        // Only a positive id names a stored place that must be loaded. For 0 or -1, the existing
        // mTargetPlace, if any, is used as is.
        if (mTargetPlaceId != -1 && mTargetPlaceId != 0) {
            mPlaceViewModel = new ViewModelProvider(MapActivity.this, factory).get(PlaceDetailViewModel.class);
            // The place is taken from its first delivery and the observer removes itself, so later
            // database edits do not redraw the map.
            mPlaceViewModel.getPlace().observe(MapActivity.this, new Observer<PlaceEntity>() {
                @Override
                public void onChanged(@NonNull PlaceEntity placeEntity) {
                    mPlaceViewModel.getPlace().removeObserver(this);
                    mTargetPlace = placeEntity;
                    setupMap();
                }
            });
        } else setupMap();
    }

    private void setupCurrentTrackViewModel() {
        // Detaching the previous observer keeps one active observer, so a track is not drawn
        // twice.
        if (mTrackObserver != null) {
            mTrackListViewModel.loadTrackById(mCurrentTrackId).removeObserver(mTrackObserver);
            mTrackObserver = null;
        }

        mTrackObserver = listOfPoints -> {
            if (mMap != null && listOfPoints != null && listOfPoints.size() > 0) {
                // Lists whose first point belongs to another track are skipped. This guards
                // against deliveries for a track id that is no longer current.
                if (listOfPoints.get(0).getTrackId() != mCurrentTrackId) return;
                showCurrentTrackAndFlags(listOfPoints);
                TrackPoint lastPoint = listOfPoints.get(listOfPoints.size() - 1);
                // The direction line starts at the newest recorded point, which is the last
                // element of the list.
                showDirectionLine(new LatLng(lastPoint.getLatitude(), lastPoint.getLongitude()));
            }
        };

        // The LiveData is observed with this activity as lifecycle owner, so updates stop when the
        // activity is destroyed.
        mTrackListViewModel.loadTrackById(mCurrentTrackId).observe(MapActivity.this, mTrackObserver);
    }

    private void setupMap() {
        // For showing a move to my location button
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Without permission, the request is made with REQUEST_LOCATION_PERMISSION and drawing
            // is skipped. onRequestPermissionsResult calls setupMap again after a grant.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_PERMISSION);
        } else {
            // The map type follows mMapImageType, so the checkbox and a fresh launch give the same
            // map.
            if (mMapImageType) mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            else mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setOnMapLongClickListener(this);
            mMap.setOnInfoWindowClickListener(this);
            mMap.setOnMarkerClickListener(MapActivity.this);
            UiSettings uiSettings = mMap.getUiSettings();
            // This call needs fine-location permission, which is why the whole drawing path sits
            // inside the granted branch.
            mMap.setMyLocationEnabled(true);
            if (uiSettings != null) {
                uiSettings.setMapToolbarEnabled(true);
                uiSettings.setAllGesturesEnabled(true);
                uiSettings.setRotateGesturesEnabled(true);
                uiSettings.setZoomControlsEnabled(true);
                uiSettings.setMyLocationButtonEnabled(true);
                uiSettings.setCompassEnabled(true);
            }

            // A target place is drawn with its stored radius and name, and the service is rebound
            // so it receives the target. With no target, only places and tracks are drawn.
            if (mTargetPlace != null) {
                populateMapWithMarkersAndTracks(mTargetPlace.getLatLng(), mTargetPlace.getPlaceLocation().getSigma(), mTargetPlace.getPlaceName());
                rebindLocationService();
            } else populateMapWithMarkersAndTracks(null, 0, "");

            if (mTargetPlace != null) {
                // Zoom level 16 centers closely on the target. Target framing takes priority over
                // track framing.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mTargetPlace.getLatLng(), 16));
            } else if (mTargetTrack != null || (mStoredTracks != null && mStoredTracks.size() > 0)) {
                LatLngBounds bounds;
                // A single target track is framed before stored tracks. For example, on a display
                // 1080 pixels wide the padding passed is 270 pixels, a quarter of the width.
                if (mTargetTrack != null) {
                    bounds = PlaceTools.getTrackBounds(mTargetTrack);
                } else bounds = PlaceTools.getBoundOfTracks(mStoredTracks);
                if (bounds != null) {
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size); //deprecated but compatible with older APIs
                    int width = size.x;
                    int height = size.y;
                    // The bounds fit uses the display size, which works even before the map view
                    // has been laid out.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, width / 4));
                }
            } else {
                //this method is invoked from onRequestPermissionResult()
                setGuidanceState();
                // With no target and no tracks the camera is left as it is. This branch ends the
                // same way as the others, with a guidance state refresh.
                return;
            }
        }
        // Reached after a permission request or after a framed view. It syncs the guidance flag,
        // the drawings and the button with the preference.
        setGuidanceState();
    }

    private void showCurrentTrackAndFlags(List<TrackPoint> listOfPoints) {
        // An empty or null list leaves the current drawings untouched.
        if (listOfPoints == null || listOfPoints.size() == 0) return;

        // The old line and flags are removed first, so each delivery replaces the whole track
        // instead of stacking copies.
        removeCurrentTrack();

        List<LatLng> latLngList = new ArrayList<>();
        for (TrackPoint tp : listOfPoints) {
            latLngList.add(new LatLng(tp.getLatitude(), tp.getLongitude()));
        }

        PolylineOptions options = new PolylineOptions()
                .addAll(latLngList)
                .width(12)
                .color(Color.BLUE);
        // The blue line, width 12, with round caps marks the track being recorded.
        mTrackLine = mMap.addPolyline(options);
        mTrackLine.setStartCap(new RoundCap());
        mTrackLine.setEndCap(new RoundCap());

        // Flag positions come from shared preferences, not from the track list. Each flag is drawn
        // only if its location was stored.
        Location prevLocation = getLocationFromSharedPreferences(MapActivity.this, PREF_PREV_MARKER_LOCATION);
        if (prevLocation != null) {
            if (mPrevMarker != null) mPrevMarker.remove();
            MarkerOptions place = new MarkerOptions()
                    .position(new LatLng(prevLocation.getLatitude(), prevLocation.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_golf_course_red));
            mPrevMarker = mMap.addMarker(place);
        }

        Location latestLocation = getLocationFromSharedPreferences(MapActivity.this, PREF_LATEST_MARKER_LOCATION);
        if (latestLocation != null) {
            if (mLatestMarker != null) mLatestMarker.remove();
            MarkerOptions place = new MarkerOptions()
                    .position(new LatLng(latestLocation.getLatitude(), latestLocation.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_golf_course_red));
            mLatestMarker = mMap.addMarker(place);
        }

        // The dashed sight line is drawn only when both flags exist.
        if (prevLocation != null && latestLocation != null) {
            if (mSightLine != null) mSightLine.remove();
            PolylineOptions lineOptions = getDashedLineOptions(new LatLng(prevLocation.getLatitude(), prevLocation.getLongitude()), new LatLng(latestLocation.getLatitude(), latestLocation.getLongitude()));
            mSightLine = mMap.addPolyline(lineOptions);
        }
    }

    /**
     * Red dashed line of width 6. The pattern starts with a 12 pixel gap followed by a 36 pixel
     * dash, repeated along the line.
     */
    private PolylineOptions getDashedLineOptions(LatLng beginPoint, LatLng endPoint) {
        int lineColor = Color.RED;
        PatternItem DASH = new Dash(36);
        PatternItem GAP = new Gap(12);
        List<PatternItem> PATTERN = Arrays.asList(GAP, DASH);
        return new PolylineOptions()
                .add(beginPoint)
                .add(endPoint)
                .width(6)
                .pattern(PATTERN)
                .color(lineColor);
    }

    /**
     * Draws a stored track in one color with dots, optional accuracy circles and arrow caps. An
     * empty or null list draws nothing.
     */
    private void showStoredTrack(List<TrackPoint> listOfPoints, int color) {
        if (listOfPoints == null || listOfPoints.size() == 0) return;

        List<LatLng> latLngList = new ArrayList<>();

        // The first point gets no dot, and the last dot is hidden after the loop. With three
        // points, only the middle point shows a dot.
        boolean first = true;
        Circle sightCircle = null;
        // Read once per track. When the preference is on, each point gets a circle with its sigma
        // as radius.
        boolean showCircles = isAccuracyOnTracks(MapActivity.this);
        for (TrackPoint tp : listOfPoints) {
            LatLng point = new LatLng(tp.getLatitude(), tp.getLongitude());
            latLngList.add(point);
            if (!first) {
                sightCircle = mMap.addCircle(new CircleOptions()
                        .center(point)
                        .radius(.2d)
                        .strokeWidth(8 * 2)
                        .strokeColor(color));
            }
            // Masking with 0x0dffffff keeps the RGB and sets alpha to 0x0d, about 5 percent. For
            // example, 0xFFFF0000 becomes 0x0DFF0000. The stroke width 8f/8 is one pixel.
            if (showCircles) mMap.addCircle(new CircleOptions()
                    .center(point)
                    .radius(tp.getSigma())
                    .strokeColor(color)
                    .strokeWidth(8f / 8)
                    .fillColor(color & 0x0dffffff));
            first = false;
        }
        // sightCircle holds the dot of the last point at this stage, and it is hidden.
        if (sightCircle != null) sightCircle.setVisible(false);

        PolylineOptions options = new PolylineOptions()
                .addAll(latLngList)
                .width(9)
                .color(color);
        Polyline polyline = mMap.addPolyline(options);
        // The start and end caps are arrow bitmaps with a reference width of 150, so the arrows
        // scale with the 9 pixel line.
        polyline.setStartCap(new CustomCap(BitmapDescriptorFactory.fromResource(R.mipmap.ic_arrow_down_cyan), 150));
        polyline.setEndCap(new CustomCap(BitmapDescriptorFactory.fromResource(R.mipmap.ic_arrow_up_cyan), 150));
    }

    /**
     * Clears only the recording drawings. The sight line and direction line are removed
     * separately.
     */
    private void removeCurrentTrack() {
        if (mTrackLine != null) mTrackLine.remove();
        if (mPrevMarker != null) mPrevMarker.remove();
        if (mLatestMarker != null) mLatestMarker.remove();
    }

    private void showDirectionLine(LatLng current) {
        // Nothing is drawn without a target, a position or a ready map.
        if (mTargetPlace == null || current == null || mMap == null) {
            return;
        }
        removeDirectionLine();
        PolylineOptions options = new PolylineOptions()
                .add(current, new LatLng(mTargetPlace.getPlaceLocation().getLatitude(), mTargetPlace.getPlaceLocation().getLongitude()))
                .width(9)
                .color(Color.RED);
        mDirectionLine = mMap.addPolyline(options);
        // The arrow cap with a reference width of 36 sits at the target end, showing the direction
        // of travel.
        mDirectionLine.setEndCap(new CustomCap(BitmapDescriptorFactory.fromResource(R.mipmap.arrow_up_red_128), 36));
    }

    /**
     * Keeps the current target and zoom, sets the bearing and flattens the tilt. moveCamera
     * applies this at once, without animation.
     */
    private void updateCamera(float bearing) {
        if (mMap == null) {
            return;
        }
        CameraPosition oldPos = mMap.getCameraPosition();
        if (oldPos == null) {
            return;
        }
        // The bearing may be negative or above 360, such as -170 plus declination. The map library
        // normalizes it.
        CameraPosition pos = CameraPosition.builder(oldPos).bearing(bearing).tilt(0f).build();
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    /**
     * Redraws the whole map. targetPlace, targetRadius and name describe the active marker, and
     * targetPlace may be null when there is no target.
     */
    private void populateMapWithMarkersAndTracks(LatLng targetPlace, int targetRadius, String name) {
        // clear removes every marker, circle and polyline, including those the fields still point
        // to, so the recording track is drawn again by its observer on the next delivery.
        mMap.clear();
        // Places arrive asynchronously through LiveData, so stored tracks below are drawn first
        // and place markers appear later. Each call replaces the observer of the earlier call.
        mPlaceListViewModel.getAllPlaces().removeObservers(MapActivity.this);
        // The lambda uses the parameters of this call, so the newest call always defines the
        // active marker on later database updates.
        mPlaceListViewModel.getAllPlaces().observe(MapActivity.this, allPlaces -> {
            Timber.d("Updating list of places from LiveData in ViewModel from MapActivity");
            if (allPlaces == null) {
                return;
            }
            int normalPlaceColor = getResources().getColor(R.color.colorCyan);
            for (PlaceEntity place : allPlaces) {
                int color;
                // The stored place that is the current target is drawn in red with its info window
                // open. All others are azure, and every marker keeps its place id as tag.
                if (place.getId() != mTargetPlaceId) {
                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .position(place.getLatLng())
                            .title(place.getPlaceName())
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                            .alpha(0.7f));
                    marker.setTag(place.getId());
                    color = normalPlaceColor;
                } else {
                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .position(place.getLatLng())
                            .title(place.getPlaceName())
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                            .alpha(0.7f));
                    marker.setTag(place.getId());
                    marker.showInfoWindow();
                    color = Color.RED;
                }
                // An accuracy circle is drawn only for places with accuracy above zero, in the
                // same color as the marker.
                if (place.getLocation().getAccuracy() > 0) {
                    mMap.addCircle(new CircleOptions()
                            .center(place.getLatLng())
                            .radius(place.getLocation().getAccuracy())
                            .strokeColor(color)
                            .strokeWidth(8f / 8)
                            .fillColor(color & 0x0dffffff));
                }
            }
            // The active marker is drawn on top of the place markers. The old one is removed
            // first, so there is only one.
            if (targetPlace != null) {
                String title = name;
                if (title == null) title = "";
                // After clear these earlier objects are already gone, so removing them again only
                // drops stale references.
                if (mActivePlaceMarker != null) mActivePlaceMarker.remove();
                if (mActivePlaceCircle != null) mActivePlaceCircle.remove();
                mActivePlaceMarker = mMap.addMarker(new MarkerOptions().position(targetPlace).title(title));
                if (targetRadius > 0)
                    mActivePlaceCircle = mMap.addCircle(new CircleOptions()
                            .center(targetPlace)
                            .radius(targetRadius)
                            .strokeColor(Color.RED)
                            .strokeWidth(8f / 8)
                            .fillColor(0x0fff0000));
                // The tag is the current target id, 0 for a new place or a positive stored id,
                // which onInfoWindowClick uses to decide what a tap does.
                mActivePlaceMarker.setTag(mTargetPlaceId);
            }
        });
        // Stored tracks are drawn right away, while places come later from the LiveData callback.
        if (mStoredTracks != null) {
            for (Track track : mStoredTracks) {
                showStoredTrack(track.getListOfPoints(), getResources().getColor(R.color.colorCyan));
            }
        }
        if (mTargetTrack != null)
            showStoredTrack(mTargetTrack, getResources().getColor(R.color.colorCyan));
    }

    /**
     * A line that was removed earlier is harmless to remove again, so this can be called
     * repeatedly.
     */
    private void removeDirectionLine() {
        if (mDirectionLine != null) mDirectionLine.remove();
    }

    @Override
    public void onBackPressed() {
        // A running recording is closed before the activity leaves, so its header is written.
        if (mGuidanceStarted) stopTracking(mCurrentTrackId);
        super.onBackPressed();
    }

    private void stopTracking(long id) {
        // The steps run in order: the sight line is removed, updates stop, a new id is reserved,
        // and the header of the finished track is written.
        if (mSightLine != null) mSightLine.remove();
        if (mService != null) mService.removeLocationUpdates();
        // The new id is assigned later on the main thread, so id here still names the finished
        // track.
        setNextTrackId();
        mTrackListViewModel.writeTrackHeader(id);
    }

    private void setNextTrackId() {
        // This can run before onCreate sets up the view models, for example through a GPX import
        // callback, and then does nothing.
        if (mTrackListViewModel == null) return;
        // Observers of the old track are detached so the finished track no longer draws.
        mTrackListViewModel.loadTrackById(mCurrentTrackId).removeObservers(this);
        // getNewTrackId queries storage, so it runs on the disk executor instead of the main
        // thread.
        AppExecutors.getInstance().diskIO().execute(() -> {
            long id = mTrackListViewModel.getNewTrackId();
            // The preference is written only when the value changed, which avoids a needless
            // write.
            if (id != PreferencesTools.getNextTrackId(getApplicationContext()))
                PreferencesTools.setNextTrackId(getApplicationContext(), id);
            // The id is taken and the service rebound on the main thread, which owns both fields.
            // If bound, rebinding passes the new id to the service as EXTRA_TRACK_ID. Otherwise
            // the id reaches the service on the next rebind.
            runOnUiThread(() -> {
                mCurrentTrackId = id;
                if (mBound) rebindLocationService();
            });
        });
    }

    /**
     * Accepts a location only if its accuracy in meters is below a resource limit. Otherwise it
     * reports that there is no usable signal.
     */
    private class MyLocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra(EXTRA_LOCATION);
            // A null location and one too inaccurate to use both lead to the same no-signal toast.
            if (location != null && location.getAccuracy() < getResources().getInteger(R.integer.accuracy_track_limit)) {
                mMyLocation = location;
                // The location is kept in memory and in preferences, so the next onCreate can
                // compute declination before any new fix arrives.
                putLocationInSharedPreferences(MapActivity.this.getApplicationContext(), PREF_MY_LATEST_LOCATION, location);
                setGuidanceState();
            } else {
                Toast.makeText(getApplicationContext(), R.string.msg_no_navigation_signal, Toast.LENGTH_LONG).show();
            }
        }
    }
}

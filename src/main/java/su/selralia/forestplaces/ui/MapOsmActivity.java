/*
 * Shows saved places, stored tracks and a chosen target on an osmdroid map, and drives guidance
 * through LocationUpdatesService. A target comes from the launching intent, the saved state, a
 * long press or a marker tap; each change redraws every overlay and rebinds the service so it
 * receives the new target and track id. The guidance flag is read from the requesting-updates
 * preference on resume, on each accepted location broadcast and on preference change. Starting
 * guidance observes the current track's points and draws them with a line to the target; stopping
 * writes that track's header and moves on to a new track id.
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
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;

import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import su.selralia.forestplaces.AppExecutors;
import su.selralia.forestplaces.BuildConfig;
import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.LocationUpdatesService;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.databinding.ActivityOsmMapBinding;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.Track;
import su.selralia.forestplaces.db.TrackPoint;
import su.selralia.forestplaces.utils.MyMapUtils;
import su.selralia.forestplaces.utils.PlaceTools;
import su.selralia.forestplaces.utils.PreferencesTools;
import su.selralia.forestplaces.vm.PlaceDetailViewModel;
import su.selralia.forestplaces.vm.PlaceDetailViewModelFactory;
import su.selralia.forestplaces.vm.PlaceListViewModel;
import su.selralia.forestplaces.vm.TrackListViewModel;

import timber.log.Timber;

import static su.selralia.forestplaces.Constants.INSTANCE_PLACE_ENTITY;
import static su.selralia.forestplaces.Constants.INSTANCE_PLACE_ID;
import static su.selralia.forestplaces.Constants.INSTANCE_STORED_TRACKS;
import static su.selralia.forestplaces.Constants.INSTANCE_TRACK_ID;
import static su.selralia.forestplaces.Constants.INSTANCE_TRACK_POINTS;
import static su.selralia.forestplaces.Constants.MAP_ROTATION_BY_COMPASS;
import static su.selralia.forestplaces.Constants.MAP_ROTATION_MANUAL;
import static su.selralia.forestplaces.Constants.PREF_MY_LATEST_LOCATION;
import static su.selralia.forestplaces.Constants.REQUEST_PERMISSIONS_REQUEST_CODE;
import static su.selralia.forestplaces.utils.PreferencesTools.getLocationFromSharedPreferences;
import static su.selralia.forestplaces.utils.PreferencesTools.getMapRotationType;
import static su.selralia.forestplaces.utils.PreferencesTools.getMapRotationTypeStr;
import static su.selralia.forestplaces.utils.PreferencesTools.isAccuracyOnTracks;
import static su.selralia.forestplaces.utils.PreferencesTools.isVoiceEnabled;
import static su.selralia.forestplaces.utils.PreferencesTools.putLocationInSharedPreferences;
import static su.selralia.forestplaces.utils.PreferencesTools.requestingLocationUpdates;
import static su.selralia.forestplaces.utils.PreferencesTools.setMapRotationType;
import static su.selralia.forestplaces.utils.PreferencesTools.setVoiceEnabled;

/**
 * The OpenStreetMap twin of MapActivity: the same places, target, tracks and guidance on osmdroid.
 * Each marker holds its place id as related object: 0 for an unsaved target, a saved place's id
 * otherwise.
 */
public class MapOsmActivity extends FragmentActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        MapEventsReceiver,
        Marker.OnMarkerClickListener,
        SensorEventListener {

    private ActivityOsmMapBinding mBinding;
    private MapView mMap;
    private Drawable mTargetIcon;

    /**
     * Both ViewModels are scoped to this activity, so they survive recreation on rotation.
     */
    private PlaceListViewModel mPlaceListViewModel;
    private TrackListViewModel mTrackListViewModel;
    /**
     * The observed points of mCurrentTrackId; it is replaced on each guidance start and its
     * observers are removed when tracking stops, so an old track stops redrawing.
     */
    private LiveData<List<TrackPoint>> mCurrentTrack;
    private List<PlaceEntity> mPlaces;
    /**
     * Kept so removeCurrentTrack can take the live track and the direction line off the map
     * without a full redraw.
     */
    private Polyline mTrackLine, mDirectionLine;

    /**
     * Last accepted fix, first loaded from preferences so distance and centring work before a new
     * fix arrives; may be null.
     */
    private Location mMyLocation;
    /**
     * Copy of the requesting-updates preference, refreshed by setGuidanceState; while true, taps
     * and long presses cannot change the target.
     */
    private boolean mGuidanceStarted = false;
    private PlaceEntity mTargetPlace;
    /**
     * -1 means no target and 0 an unsaved one, as in MapActivity. A track id of 0 is replaced by
     * the next one from preferences in onCreate.
     */
    private long mTargetPlaceId = -1, mCurrentTrackId = 0;
    /**
     * A single track to show, from the intent or the saved state; it takes precedence over
     * mStoredTracks when the view is fitted.
     */
    private ArrayList<TrackPoint> mTargetTrack;
    private ArrayList<Track> mStoredTracks;

    /**
     * Registered in onResume and unregistered in onPause, so fixes only arrive while the activity
     * is in front.
     */
    private final MyLocationReceiver myLocationReceiver = new MyLocationReceiver();
    private SensorManager mSensorManager;
    private int mMapRotationType;
    /**
     * Heading in degrees at the last map rotation; a new heading must differ from it by more than
     * 0.5 to rotate the map again.
     */
    private double mOldAngle = 0.0;
    /**
     * Computed once in onCreate from the stored location and added to each sensor heading.
     */
    private float mDeclination;
    /**
     * Reused by every sensor event to avoid allocation; getRotationMatrixFromVector accepts a 9-
     * or 16-element matrix.
     */
    private final float[] mRotationMatrix = new float[16];

    private LocationUpdatesService mService = null;
    /**
     * True from connection until unbinding; rebindLocationService and onStop check it before
     * calling unbindService.
     */
    private boolean mBound = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((LocationUpdatesService.LocalBinder) service).getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // osmdroid reads its settings and needs a user agent before the MapView is inflated.
        Configuration.getInstance().load(getApplicationContext(),
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        Configuration.getInstance().setUserAgentValue(BuildConfig.APPLICATION_ID);
        mBinding = ActivityOsmMapBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        mPlaceListViewModel = new ViewModelProvider(this).get(PlaceListViewModel.class);
        mTrackListViewModel = new ViewModelProvider(this).get(TrackListViewModel.class);

        mMap = mBinding.map;
        // The tile source follows the map-source preference each time the activity is created.
        mMap.setTileSource(getTileSource());
        mMap.setMultiTouchControls(true);
        // The default icon is copied through its constant state and mutated, so tinting the copy
        // red leaves the shared default icon of the other markers unchanged.
        mTargetIcon = mMap.getRepository().getDefaultMarkerIcon().getConstantState().newDrawable(getResources()).mutate();
        DrawableCompat.setTint(mTargetIcon, Color.RED);
        // osmdroid closes its bubble on any touch; here a click on it acts as Google's info window
        // click does.
        MarkerInfoWindow bubble = mMap.getRepository().getDefaultMarkerInfoWindow();
        bubble.getView().setOnTouchListener(null);
        // getMarkerReference gives the marker whose bubble is open; onInfoWindowClick ignores a
        // null one.
        bubble.getView().setOnClickListener(v -> onInfoWindowClick(bubble.getMarkerReference()));

        mMyLocation = getLocationFromSharedPreferences(this, PREF_MY_LATEST_LOCATION);
        mMapRotationType = getMapRotationType(this);
        setMapRotationTypeIcon(mMapRotationType);
        mBinding.btnRotationType.setOnClickListener(this::onClickMapRotationType);
        mBinding.btnMute.setImageResource(isVoiceEnabled(this) ? R.drawable.ic_volume_up : R.drawable.ic_volume_off);
        mBinding.btnMute.setOnClickListener(this::setSwitchMuteMode);
        mBinding.btnMyLocation.setOnClickListener(v -> {
            if (mMyLocation != null) mMap.getController().setCenter(new GeoPoint(mMyLocation));
            else showNoSignalMessage();
        });
        mBinding.fabAdd.setOnClickListener(v -> {
            if (mMyLocation == null) {
                showNoSignalMessage();
                return;
            }
            // The new place sits at the current fix with id 0, so the database assigns an id, and
            // sigma 0.
            LatLng latLng = new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
            String name = PlaceTools.getNewPlaceNameByDefault(this, getString(R.string.title_new_place));
            // No purchase is known here, so the places limit applies.
            MyMapUtils.showSaveMarkerDialog(this, new PlaceEntity(0L, name, latLng, 0), false);
        });
        mBinding.fabGuidance.setOnClickListener(v -> {
            if (mTargetPlace == null) {
                Toast.makeText(getApplication(), getString(R.string.pick_target_place_on_map), Toast.LENGTH_LONG).show();
                return;
            }
            // Whatever branch runs, setGuidanceState below re-reads the preference rather than
            // flipping the flag, so the icon shows the state that was actually stored.
            if (mGuidanceStarted) {
                stopTracking(mCurrentTrackId);
            } else if (!checkLocationPermissions()) {
                requestLocationPermissions();
            } else {
                // While the service is not yet connected, no updates are requested here, though
                // the track is still observed.
                if (mService != null) mService.requestLocationUpdates();
                setupCurrentTrackViewModel();
            }
            setGuidanceState();
        });

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Taken once from the stored location, so later fixes do not change it.
        mDeclination = MyMapUtils.getDeclination(mMyLocation);

        // When updates were left running, the permission is asked for again if it has since been
        // revoked.
        if (requestingLocationUpdates(this) && !checkLocationPermissions()) {
            requestLocationPermissions();
        }

        // Intent extras are read first and the saved state after, so after recreation the saved
        // values replace those of the launching intent.
        Intent intent = getIntent();
        if (intent.hasExtra(INSTANCE_TRACK_POINTS))
            mTargetTrack = intent.getParcelableArrayListExtra(INSTANCE_TRACK_POINTS);
        if (intent.hasExtra(INSTANCE_STORED_TRACKS))
            mStoredTracks = intent.getParcelableArrayListExtra(INSTANCE_STORED_TRACKS);
        if (intent.hasExtra(INSTANCE_PLACE_ID)) {
            // A missing id falls back to -1, the value for no target.
            mTargetPlaceId = intent.getLongExtra(INSTANCE_PLACE_ID, -1);
            mTargetPlace = intent.getParcelableExtra(INSTANCE_PLACE_ENTITY);
        }
        if (savedInstanceState != null) {
            mTargetPlaceId = savedInstanceState.getLong(INSTANCE_PLACE_ID);
            mCurrentTrackId = savedInstanceState.getLong(INSTANCE_TRACK_ID);
            mTargetPlace = savedInstanceState.getParcelable(INSTANCE_PLACE_ENTITY);
            mTargetTrack = savedInstanceState.getParcelableArrayList(INSTANCE_TRACK_POINTS);
            mStoredTracks = savedInstanceState.getParcelableArrayList(INSTANCE_STORED_TRACKS);
        }
        // A fresh start has no saved track id, so the next id kept in preferences is used.
        if (mCurrentTrackId == 0) {
            mCurrentTrackId = PreferencesTools.getNextTrackId(getApplicationContext());
        }

        // Each change of the places list redraws every overlay, which also brings the target
        // marker and its bubble back.
        mPlaceListViewModel.getAllPlaces().observe(this, allPlaces -> {
            mPlaces = allPlaces;
            populateMapWithMarkersAndTracks();
        });

        // A saved target is read from the database once before the map is set up.
        if (mTargetPlaceId != -1 && mTargetPlaceId != 0) {
            PlaceDetailViewModelFactory factory = new PlaceDetailViewModelFactory(getApplication(), mTargetPlaceId);
            PlaceDetailViewModel placeViewModel = new ViewModelProvider(this, factory).get(PlaceDetailViewModel.class);
            placeViewModel.getPlace().observe(this, new Observer<PlaceEntity>() {
                @Override
                public void onChanged(PlaceEntity placeEntity) {
                    // Removed at once, so later changes of the place do not run setupMap again.
                    placeViewModel.getPlace().removeObserver(this);
                    mTargetPlace = placeEntity;
                    setupMap();
                }
            });
        } else setupMap();
    }

    @Override
    protected void onStart() {
        super.onStart();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        // With a target set, binding hands it and the track id to the service; onStop unbinds
        // again.
        if (mTargetPlace != null) rebindLocationService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMap.onResume();
        if (mSensorManager != null) mSensorManager.registerListener(this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
        LocalBroadcastManager.getInstance(this).registerReceiver(myLocationReceiver,
                new IntentFilter(LocationUpdatesService.ACTION_BROADCAST));
        // The preference may have changed while the activity was paused, for example by the
        // service, so the state is read again.
        setGuidanceState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myLocationReceiver);
        if (mSensorManager != null) mSensorManager.unregisterListener(this);
        mMap.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The binding is dropped while the activity is stopped; onStart binds again when a target
        // is set.
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here and restored in onCreate after the intent extras, so the target, the track id
        // and the shown tracks survive recreation.
        outState.putParcelable(INSTANCE_PLACE_ENTITY, mTargetPlace);
        outState.putLong(INSTANCE_PLACE_ID, mTargetPlaceId);
        outState.putLong(INSTANCE_TRACK_ID, mCurrentTrackId);
        outState.putParcelableArrayList(INSTANCE_TRACK_POINTS, mTargetTrack);
        outState.putParcelableArrayList(INSTANCE_STORED_TRACKS, mStoredTracks);
    }

    @Override
    public void onBackPressed() {
        // Leaving during guidance stops the updates and writes the track header before the
        // activity finishes.
        if (mGuidanceStarted) stopTracking(mCurrentTrackId);
        super.onBackPressed();
    }

    private ITileSource getTileSource() {
        // Any other value of the preference falls back to MAPNIK.
        switch (PreferencesTools.getMapSource(this)) {
            case Constants.SOURCE_HIKEBIKE:
                return TileSourceFactory.HIKEBIKEMAP;
            case Constants.SOURCE_OPENTOPO:
                return TileSourceFactory.OpenTopo;
            default:
                return TileSourceFactory.MAPNIK;
        }
    }

    private boolean checkLocationPermissions() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermissions() {
        // After an earlier refusal, the rationale is shown first and the request is made only when
        // the user taps OK.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Timber.i("Displaying permission rationale to provide additional context.");
            Snackbar.make(mMap, R.string.permission_rationale_location, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, view -> ActivityCompat.requestPermissions(MapOsmActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_PERMISSIONS_REQUEST_CODE))
                    .show();
        } else {
            Timber.i("Requesting permission");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted, and nothing changes then.
        if (requestCode != REQUEST_PERMISSIONS_REQUEST_CODE || grantResults.length <= 0) return;
        // Granted: guidance starts just as the button would have started it.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (mService != null) mService.requestLocationUpdates();
            setupCurrentTrackViewModel();
            setGuidanceState();
        } else {
            // Denied: the icon is refreshed and the snackbar offers the app's settings page, where
            // the permission can still be granted.
            setButtonState();
            Snackbar.make(mMap, R.string.permission_denied_explanation, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.settings, view -> {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", BuildConfig.APPLICATION_ID, null));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    })
                    .show();
        }
    }

    private void setupMap() {
        // Overlays are drawn first; then the view either centres on the target at zoom 16 or fits
        // the tracks' bounds.
        populateMapWithMarkersAndTracks();
        if (mTargetPlace != null) {
            rebindLocationService();
            mMap.getController().setZoom(16.0);
            mMap.getController().setCenter(toGeoPoint(mTargetPlace.getLatLng()));
        } else if (mTargetTrack != null || (mStoredTracks != null && mStoredTracks.size() > 0)) {
            // A single target track wins over the stored tracks; both helpers may return null, and
            // then the view is left as it is.
            LatLngBounds bounds = mTargetTrack != null ? PlaceTools.getTrackBounds(mTargetTrack)
                    : PlaceTools.getBoundOfTracks(mStoredTracks);
            if (bounds != null) {
                // osmdroid's BoundingBox takes north, east, south and west in that order, taken
                // here from the northeast and southwest corners.
                BoundingBox box = new BoundingBox(bounds.northeast.latitude, bounds.northeast.longitude,
                        bounds.southwest.latitude, bounds.southwest.longitude);
                // The box needs the view's size; the padding is a quarter of its width.
                MapView.OnFirstLayoutListener fit = (v, left, top, right, bottom) ->
                        mMap.zoomToBoundingBox(box, false, (right - left) / 4);
                // If layout has already happened, the fit runs at once with the current size,
                // otherwise it waits for the first layout; on a view 1080 pixels wide the padding
                // is 270.
                if (mMap.isLayoutOccurred()) fit.onFirstLayout(mMap, 0, 0, mMap.getWidth(), mMap.getHeight());
                else mMap.addOnFirstLayoutListener(fit);
            }
        }
        setGuidanceState();
    }

    /**
     * Redraws every overlay: tracks, places (the target red, with its bubble) and their accuracy
     * circles. The current track and the direction line come back with the next track update.
     */
    private void populateMapWithMarkersAndTracks() {
        // Bubbles are closed before the overlays are cleared, so none stays open on a removed
        // marker.
        InfoWindow.closeAllInfoWindowsOn(mMap);
        mMap.getOverlays().clear();
        // The events overlay is added first at index 0, so circles inserted at index 1 sit above
        // it and markers added later sit on top.
        mMap.getOverlays().add(new MapEventsOverlay(this));
        int cyan = getResources().getColor(R.color.colorCyan);
        if (mStoredTracks != null) {
            for (Track track : mStoredTracks) showStoredTrack(track.getListOfPoints(), cyan);
        }
        if (mTargetTrack != null) showStoredTrack(mTargetTrack, cyan);

        Marker targetMarker = null;
        if (mPlaces != null) {
            for (PlaceEntity place : mPlaces) {
                Marker marker = addPlaceMarker(place.getLatLng(), place.getPlaceName(), place.getId(),
                        place.getLocation().getAccuracy());
                // The marker drawn for the target's id is remembered so that its bubble can be
                // opened after the loop.
                if (place.getId() == mTargetPlaceId) targetMarker = marker;
            }
        }
        // An unsaved target, or a saved one whose place is not in the list yet.
        if (mTargetPlace != null && targetMarker == null) {
            targetMarker = addPlaceMarker(mTargetPlace.getLatLng(), mTargetPlace.getPlaceName(), mTargetPlaceId,
                    mTargetPlace.getPlaceLocation().getSigma());
        }
        // Opening the bubble makes the current target visible without a tap.
        if (targetMarker != null) targetMarker.showInfoWindow();
        showDistance();
        mMap.invalidate();
    }

    private Marker addPlaceMarker(LatLng latLng, String title, long id, double accuracy) {
        boolean isTarget = id == mTargetPlaceId;
        int color = isTarget ? Color.RED : getResources().getColor(R.color.colorCyan);
        GeoPoint point = toGeoPoint(latLng);
        // A zero accuracy, as for every target built in this activity with sigma 0, draws no
        // circle.
        if (accuracy > 0) addCircle(point, accuracy, color);
        Marker marker = new Marker(mMap);
        marker.setPosition(point);
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        marker.setTitle(title);
        // The id is stored boxed as a Long and read back with a cast in onMarkerClick and
        // onInfoWindowClick.
        marker.setRelatedObject(id);
        marker.setAlpha(0.7f);
        // Other markers keep osmdroid's default icon; only the target gets the red copy.
        if (isTarget) marker.setIcon(mTargetIcon);
        marker.setOnMarkerClickListener(this);
        mMap.getOverlays().add(marker);
        return marker;
    }

    /**
     * Circles go just above the events overlay, so they never take a tap from a marker.
     */
    private void addCircle(GeoPoint center, double radius, int color) {
        Polygon circle = new Polygon();
        circle.setPoints(Polygon.pointsAsCircle(center, radius));
        circle.getOutlinePaint().setColor(color);
        circle.getOutlinePaint().setStrokeWidth(1f);
        // The mask keeps the RGB and sets the alpha to 0x0d (13 of 255), so the fill is about 5%
        // opaque: red 0xffff0000 becomes 0x0dff0000.
        circle.getFillPaint().setColor(color & 0x0dffffff);
        mMap.getOverlays().add(1, circle);
    }

    private Polyline addLine(List<GeoPoint> points, float width, int color) {
        Polyline line = new Polyline();
        line.setPoints(points);
        line.getOutlinePaint().setStrokeWidth(width);
        line.getOutlinePaint().setColor(color);
        mMap.getOverlays().add(line);
        return line;
    }

    private void showStoredTrack(List<TrackPoint> listOfPoints, int color) {
        if (listOfPoints == null || listOfPoints.size() == 0) return;
        // With the accuracy preference on, each point gets a circle of its sigma in metres before
        // the line is drawn.
        if (isAccuracyOnTracks(this)) {
            for (TrackPoint tp : listOfPoints)
                addCircle(new GeoPoint(tp.getLatitude(), tp.getLongitude()), tp.getSigma(), color);
        }
        addLine(toGeoPoints(listOfPoints), 9, color);
    }

    private void setupCurrentTrackViewModel() {
        // The previous track's observer is dropped first, so only one LiveData draws the live
        // track.
        if (mCurrentTrack != null) mCurrentTrack.removeObservers(this);
        mCurrentTrack = mTrackListViewModel.loadTrackById(mCurrentTrackId);
        mCurrentTrack.observe(this, listOfPoints -> {
            if (listOfPoints == null || listOfPoints.size() == 0) return;
            // Points of an earlier track are not drawn.
            if (listOfPoints.get(0).getTrackId() != mCurrentTrackId) return;
            // The old lines are removed before the new ones are added, so each update replaces the
            // drawing instead of stacking another one.
            removeCurrentTrack();
            mTrackLine = addLine(toGeoPoints(listOfPoints), 12, Color.BLUE);
            if (mTargetPlace != null) {
                // The direction line runs from the newest point, the last in id order, to the
                // target.
                TrackPoint lastPoint = listOfPoints.get(listOfPoints.size() - 1);
                mDirectionLine = addLine(Arrays.asList(new GeoPoint(lastPoint.getLatitude(), lastPoint.getLongitude()),
                        toGeoPoint(mTargetPlace.getLatLng())), 9, Color.RED);
            }
            mMap.invalidate();
        });
    }

    private void removeCurrentTrack() {
        // Removing lines that are not on the map, for example after a full redraw, leaves the
        // overlays as they are.
        mMap.getOverlays().remove(mTrackLine);
        mMap.getOverlays().remove(mDirectionLine);
        mMap.invalidate();
    }

    private void stopTracking(long id) {
        if (mService != null) mService.removeLocationUpdates();
        // The header is written for the finished track, while setNextTrackId picks the next one.
        setNextTrackId();
        // The finished id is passed by value, so the later change of mCurrentTrackId on the main
        // thread cannot affect which header is written.
        mTrackListViewModel.writeTrackHeader(id);
    }

    private void setNextTrackId() {
        if (mCurrentTrack != null) mCurrentTrack.removeObservers(this);
        // The query runs on the single disk thread, and the preference is written only when the
        // new id differs from it.
        AppExecutors.getInstance().diskIO().execute(() -> {
            // One above the highest stored track id: with tracks 1 to 3 stored this is 4, and with
            // no points it is 1.
            long id = mTrackListViewModel.getNewTrackId();
            if (id != PreferencesTools.getNextTrackId(getApplicationContext()))
                PreferencesTools.setNextTrackId(getApplicationContext(), id);
            // The id is taken and the service rebound on the main thread, which owns both fields.
            runOnUiThread(() -> {
                mCurrentTrackId = id;
                // Rebinding only while bound passes the new id to a service that is still
                // connected.
                if (mBound) rebindLocationService();
            });
        });
    }

    /**
     * The service reads the target place and track id from the bind intent, so binding again is
     * how changed values reach it.
     */
    private void rebindLocationService() {
        // The old binding is dropped first, so the service receives a new bind carrying the new
        // extras.
        if (mBound) unbindService(mServiceConnection);
        Intent startService = new Intent(this, LocationUpdatesService.class);
        startService.putExtra(LocationUpdatesService.EXTRA_TARGET_PLACE, mTargetPlace);
        startService.putExtra(LocationUpdatesService.EXTRA_TRACK_ID, mCurrentTrackId);
        bindService(startService, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        // A tap on the map itself closes any open bubble and consumes the event.
        InfoWindow.closeAllInfoWindowsOn(mMap);
        return true;
    }

    /**
     * A long press sets an unsaved target (id 0); it cannot move the target during guidance.
     */
    @Override
    public boolean longPressHelper(GeoPoint p) {
        // Returning false leaves the long press to other overlays while guidance runs.
        if (mGuidanceStarted) return false;
        LatLng latLng = new LatLng(p.getLatitude(), p.getLongitude());
        mTargetPlaceId = 0;
        // The name is built from the coordinates; id 0 marks the target as unsaved, and sigma 0
        // draws no circle.
        mTargetPlace = new PlaceEntity(0L, PlaceTools.pointCoordinates(this, latLng), latLng, 0);
        populateMapWithMarkersAndTracks();
        rebindLocationService();
        setButtonState();
        return true;
    }

    /**
     * A tapped marker becomes the target; tapping the target again, or any marker during
     * guidance, only shows its bubble.
     */
    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        // The related object is the boxed id set in addPlaceMarker.
        long id = (long) marker.getRelatedObject();
        if (!mGuidanceStarted && id != mTargetPlaceId) {
            mTargetPlaceId = id;
            // For a saved place, the red marker is drawn from the places list with its own name
            // and accuracy, so this generic name and sigma 0 only appear on the unsaved target and
            // in what the service receives.
            mTargetPlace = new PlaceEntity(id, getString(R.string.destination),
                    new LatLng(marker.getPosition().getLatitude(), marker.getPosition().getLongitude()), 0);
            populateMapWithMarkersAndTracks();
            rebindLocationService();
            setButtonState();
        } else marker.showInfoWindow();
        return true;
    }

    /**
     * The bubble of a saved place opens it; the bubble of an unsaved target offers to save it.
     */
    public void onInfoWindowClick(Marker marker) {
        // During guidance the bubble opens nothing, and a null marker from the bubble's reference
        // is ignored.
        if (mGuidanceStarted || marker == null) return;
        long id = (long) marker.getRelatedObject();
        // Any id other than 0 and -1 belongs to a saved place, which is opened in its detail
        // screen.
        if (id != 0 && id != -1) {
            Intent intent = new Intent(this, PlaceDetailActivity.class);
            intent.putExtra(INSTANCE_PLACE_ID, id);
            startActivity(intent);
        } else if (id == 0) {
            // The marker's title becomes the suggested name, with the default new-place title when
            // the marker has none.
            String name = marker.getTitle() != null ? marker.getTitle() : getString(R.string.title_new_place);
            LatLng latLng = new LatLng(marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
            MyMapUtils.showSaveMarkerDialog(this, new PlaceEntity(0L, name, latLng, 0), false);
        }
    }

    private void onClickMapRotationType(View view) {
        // Steps the mode up until MAP_ROTATION_BY_COMPASS, then wraps to MAP_ROTATION_MANUAL.
        if (mMapRotationType < MAP_ROTATION_BY_COMPASS) mMapRotationType++;
        else mMapRotationType = MAP_ROTATION_MANUAL;
        setMapRotationType(this, mMapRotationType);
        setMapRotationTypeIcon(mMapRotationType);
        // Entering compass mode compares the next heading with 0, while any other mode turns the
        // map back to north up.
        if (mMapRotationType == MAP_ROTATION_BY_COMPASS) mOldAngle = 0.0;
        else mMap.setMapOrientation(0f);
        String message = getString(R.string.map_rotation) + " " + getMapRotationTypeStr(this);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void setMapRotationTypeIcon(int mapRotationType) {
        mBinding.btnRotationType.setImageResource(mapRotationType == MAP_ROTATION_BY_COMPASS
                ? R.drawable.ic_rotation_by_compass : R.drawable.ic_rotation_manual);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Sensor events are ignored unless compass rotation is chosen.
        if (mMapRotationType != MAP_ROTATION_BY_COMPASS || event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR)
            return;
        SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
        float[] orientationVector = new float[3];
        SensorManager.getOrientation(mRotationMatrix, orientationVector);
        // The azimuth comes in radians from -π to π, so the angle here lies between -180 and 180
        // degrees.
        double angle = Math.toDegrees(orientationVector[0]);
        // osmdroid turns the map by the negative of the true bearing to keep the heading up.
        // The reference angle is the last applied heading, so slow turns add up.
        if (Math.abs(angle - mOldAngle) > 0.5) {
            // A magnetic heading of 30 degrees with a declination of 10 turns the map to -40.
            mMap.setMapOrientation(-((float) angle + mDeclination));
            mOldAngle = angle;
        }
    }

    private void setSwitchMuteMode(View v) {
        // The preference is flipped and the icon and toast follow the new value: voice on becomes
        // off, showing the off icon.
        boolean enabled = isVoiceEnabled(this);
        setVoiceEnabled(this, !enabled);
        Toast.makeText(this, getString(enabled ? R.string.voice_prompts_off : R.string.voice_prompts_on), Toast.LENGTH_SHORT).show();
        mBinding.btnMute.setImageResource(enabled ? R.drawable.ic_volume_off : R.drawable.ic_volume_up);
    }

    private void setButtonState() {
        mBinding.fabGuidance.setImageResource(mGuidanceStarted ? R.drawable.ic_pause_octagon_white : R.drawable.ic_walk_white);
    }

    /**
     * The guidance state follows the requesting-updates preference, which the service also sets.
     */
    private void setGuidanceState() {
        mGuidanceStarted = requestingLocationUpdates(this);
        // With guidance off, the live track and the direction line are removed from the map.
        if (!mGuidanceStarted) removeCurrentTrack();
        setButtonState();
    }

    private void showDistance() {
        // The distance in metres is cut to a whole number before formatting, so 1234.7 becomes
        // 1234.
        if (mTargetPlace == null || mMyLocation == null) mBinding.tvDistance.setText("");
        else mBinding.tvDistance.setText(PlaceTools.getDistanceString(this,
                (long) mMyLocation.distanceTo(mTargetPlace.getLocation())));
    }

    private void showNoSignalMessage() {
        Toast.makeText(this, R.string.msg_no_navigation_signal, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the requesting-updates key matters here, and changes to it come from this activity
        // or from the service.
        if (PreferencesTools.KEY_REQUESTING_LOCATION_UPDATES.equals(key)) setGuidanceState();
    }

    private static GeoPoint toGeoPoint(LatLng latLng) {
        return new GeoPoint(latLng.latitude, latLng.longitude);
    }

    private static List<GeoPoint> toGeoPoints(List<TrackPoint> points) {
        List<GeoPoint> geoPoints = new ArrayList<>();
        for (TrackPoint tp : points) geoPoints.add(new GeoPoint(tp.getLatitude(), tp.getLongitude()));
        return geoPoints;
    }

    private class MyLocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The fix comes from the service's local broadcast and may be missing.
            Location location = intent.getParcelableExtra(LocationUpdatesService.EXTRA_LOCATION);
            // Only fixes better than the track accuracy limit are kept, as in MapActivity.
            if (location != null && location.getAccuracy() < getResources().getInteger(R.integer.accuracy_track_limit)) {
                mMyLocation = location;
                putLocationInSharedPreferences(getApplicationContext(), PREF_MY_LATEST_LOCATION, location);
                // The preference is read again on each fix, so the button follows the service when
                // the service changes it.
                setGuidanceState();
                showDistance();
            } else {
                // A missing or too inaccurate fix shows the no-signal toast on each such broadcast
                // and keeps the old location.
                showNoSignalMessage();
            }
        }
    }
}

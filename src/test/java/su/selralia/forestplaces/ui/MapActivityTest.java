/*
 * Each test starts from a fresh install, with fine location granted and the guidance service
 * refused binding. It seeds the database on the app's disk thread through onDisk. It starts
 * MapActivity through start, which records the controller so closeScreens can take it down after
 * the test, and it reads the map from ShadowGoogleMap.latest(). Markers are found by tag: a saved
 * place's marker carries its id, and the target point carries 0. waitFor alternates sleeps with
 * main-looper idles until background results reach the map.
 */
package su.selralia.forestplaces.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static su.selralia.forestplaces.stubs.ShadowBitmapDescriptorFactory.describe;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import su.selralia.forestplaces.AppExecutors;
import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.LocationUpdatesService;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.TestProcess;
import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.Track;
import su.selralia.forestplaces.db.TrackHeader;
import su.selralia.forestplaces.db.TrackPoint;
import su.selralia.forestplaces.stubs.ShadowGoogleMap;
import su.selralia.forestplaces.stubs.ShadowMarker;
import su.selralia.forestplaces.utils.PlaceTools;
import su.selralia.forestplaces.utils.PreferencesTools;

/** The Google map screen, run on the map stand-in (ShadowGoogleMap). */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The screens a test started: closed after it, so none of them reaches the next test's database. */
    private final List<ActivityController<MapActivity>> started = new ArrayList<>();

    @After
    public void closeScreens() {
        // Each controller is taken down in lifecycle order, including screens started twice in one
        // test.
        for (ActivityController<MapActivity> controller : started) controller.pause().stop().destroy();
    }

    @Before
    public void setUp() throws Exception {
        // Runs before anything else touches the database or the singletons.
        TestProcess.freshInstall();
        // Without it setupMap only asks for the permission and draws nothing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Guidance (LocationUpdatesService) is not run here: binding it is refused, as Robolectric
        // would otherwise connect the screen to a null binder.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, LocationUpdatesService.class));
    }

    @Test
    public void savedPlacesAreMarkersTaggedWithTheirIdsAndTheTargetIsRedWithItsInfoWindow() throws Exception {
        // Place 5 has an accuracy of 12 and place 6 has 0; the extra makes place 6 the target.
        insertPlaces(new PlaceEntity(5, "Spring", new LatLng(55.0, 37.0), 12),
                new PlaceEntity(6, "Oak", new LatLng(55.1, 37.1), 0));
        start(intent().putExtra("instance_place_id", 6L));
        waitFor(() -> marker(5L) != null);

        Marker spring = marker(5L), oak = marker(6L);
        assertEquals("Spring", spring.getTitle());
        // Both sides go through describe, and the marker's icon is read through its ShadowMarker.
        assertEquals(describe(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)), icon(spring));
        assertFalse(spring.isInfoWindowShown());
        assertEquals(describe(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)), icon(oak));
        assertTrue(oak.isInfoWindowShown());
        // Only the place with an accuracy gets its circle.
        assertEquals(1, map().getCircles().size());
        assertEquals(12, map().getCircles().get(0).getRadius(), 0);
        // CameraPosition equality covers the target, zoom 16, tilt 0 and bearing 0.
        assertEquals(new CameraPosition(new LatLng(55.1, 37.1), 16, 0, 0), map().getCameraPosition());
    }

    @Test
    public void longPressThenInfoWindowOpensTheSaveDialogAndSaveStoresThePlace() throws Exception {
        start(intent());
        AlertDialog dialog = openSaveDialogAt(new LatLng(55.5, 37.5));
        ((EditText) dialog.findViewById(R.id.et_name)).setText("Camp");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(app.getString(R.string.msg_place_added), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        waitFor(() -> markerTitled("Camp") != null);
        assertEquals(new LatLng(55.5, 37.5), markerTitled("Camp").getPosition());
        // The tag is a boxed Long. A positive value shows that the stored place got an id of its
        // own, unlike the target's 0.
        assertTrue((long) markerTitled("Camp").getTag() > 0);
    }

    @Test
    public void saveRefusesAnEmptyNameABadCoordinateAndThePlacePastTheLimit() throws Exception {
        PlaceEntity[] places = new PlaceEntity[100];
        for (int i = 0; i < places.length; i++)
            places[i] = new PlaceEntity(0, "Place " + i, new LatLng(50 + i / 100.0, 30), 0);
        insertPlaces(places);
        start(intent());
        // The dialog is opened only after the 100 saved places are on the map.
        waitFor(() -> map().getMarkers().size() >= 100);
        AlertDialog dialog = openSaveDialogAt(new LatLng(55.5, 37.5));
        Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText latitude = dialog.findViewById(R.id.latitudeEditText);

        // Three refusals in order: no name, then a latitude that does not parse (the dialog stays
        // open), then the list limit.
        save.performClick();
        assertEquals(app.getString(R.string.place_must_have_name), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_name)).setText("Camp");
        latitude.setText("55.5x");
        save.performClick();
        assertEquals(app.getString(R.string.invalid_coordinate_format), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        latitude.setText("55.5");
        save.performClick();
        assertEquals(String.format(app.getString(R.string.warn_app_limits_for_list), "2.4.5", 100),
                ShadowToast.getTextOfLatestToast());
        // The refused save adds no row.
        assertEquals(100, placesCount());
    }

    @Test
    public void tappedMarkerBecomesTheTargetAndItsInfoWindowOpensTheSavedPlace() throws Exception {
        insertPlaces(new PlaceEntity(7, "Lake", new LatLng(56.0, 38.0), 0));
        start(intent());
        waitFor(() -> marker(7L) != null);

        // The tap makes Lake the target, and its info window is the one open.
        map().clickMarker(marker(7L));
        Marker open = openInfoWindow();
        assertEquals(7L, open.getTag());
        assertEquals("Lake", open.getTitle());
        map().clickInfoWindow();

        // start cleared the earlier intents, so the next one is the detail screen opened by the
        // info window.
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(PlaceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(7L, detail.getLongExtra("instance_place_id", -1));
    }

    @Test
    public void mapTypeRotationAndMuteButtonsChangeAndKeepTheirPreference() {
        MapActivity activity = start(intent());
        CheckBox hybrid = activity.findViewById(R.id.btn_switch_map_type);
        // Read first, so the test works whatever the defaults are.
        boolean wasHybrid = hybrid.isChecked();
        boolean voice = PreferencesTools.isVoiceEnabled(app);

        hybrid.performClick();
        assertEquals(wasHybrid ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
        activity.findViewById(R.id.btn_rotation_type).performClick();
        assertEquals(Constants.MAP_ROTATION_BY_COMPASS, PreferencesTools.getMapRotationType(app));
        activity.findViewById(R.id.btn_mute).performClick();
        assertEquals(!voice, PreferencesTools.isVoiceEnabled(app));

        // A new screen has to take the map type from the stored preference.
        MapActivity again = start(intent());
        assertEquals(!wasHybrid, ((CheckBox) again.findViewById(R.id.btn_switch_map_type)).isChecked());
        assertEquals(wasHybrid ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
        // The rotation setting toggles: this time the click goes from compass back to manual.
        again.findViewById(R.id.btn_rotation_type).performClick();
        assertEquals(Constants.MAP_ROTATION_MANUAL, PreferencesTools.getMapRotationType(app));
    }

    @Test
    public void gpxFileOpenedWithTheAppIsImportedAndDrawn() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, gpxFile(), app, MapActivity.class));
        // The waits are in order: first the stored header, then the toast, then the drawn line.
        waitFor(() -> trackHeaders().size() == 1);

        assertEquals("Walk", trackHeaders().get(0).getName());
        String loaded = String.format(app.getString(R.string.file_with_tracks_loaded), 1);
        waitFor(() -> ShadowToast.showedToast(loaded));
        waitFor(() -> !map().getPolylines().isEmpty());
        // The points of the line are the two trkpt elements of the file.
        assertEquals(Arrays.asList(new LatLng(55.7, 37.5), new LatLng(55.71, 37.52)), map().getPolylines().get(0).getPoints());
    }

    @Test
    public void gpxFileWithAStoredTrackAsksFirstAndNoLeavesWithoutImporting() throws Exception {
        Uri file = gpxFile();
        // The same name and the same start and end times as the file's track.
        TrackHeader stored = new TrackHeader(1, time("10:00:00"), time("10:20:00"), 1500, "Walk", 0);
        onDisk(() -> {
            AppDatabase.getInstance(app).trackHeaderDao().insertTrackHeader(stored);
            // Callable has to return something.
            return null;
        });
        MapActivity activity = start(new Intent(Intent.ACTION_VIEW, file, app, MapActivity.class));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // Answering No finishes the screen and adds no second header.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(1, trackHeaders().size());
    }

    @Test
    public void linkWithQueryPointSetsItAsTheTarget() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/?q=55.75,37.62"), app, MapActivity.class));
        // Tag 0 is the target point.
        waitFor(() -> marker(0L) != null);

        LatLng target = marker(0L).getPosition();
        assertEquals(55.75, target.latitude, 1e-5);
        assertEquals(37.62, target.longitude, 1e-5);
        // The marker's title is the coordinate text built by PlaceTools.pointCoordinates.
        assertEquals(PlaceTools.pointCoordinates(app, target), marker(0L).getTitle());
        assertEquals(target, map().getCameraPosition().target);

        // A name or a single number is no point: the map opens without a target.
        for (String query : new String[]{"Moscow", "55.75"}) {
            // Reset for each query, so each one's own toast is checked.
            ShadowToast.reset();
            start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/?q=" + query), app, MapActivity.class));
            assertEquals(app.getString(R.string.invalid_coordinate_format), ShadowToast.getTextOfLatestToast());
            // map() is the newest screen's map, so the first screen's target does not count.
            assertNull(marker(0L));
        }
    }

    @Test
    public void mapAskingForThePermissionIsSetUpOnceItIsGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The location is denied, so the screen only asks for the permission and no target
        // appears.
        MapActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/?q=55.75,37.62"), app, MapActivity.class));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNull(marker(0L));

        // Granted in the shadow as well as in the result passed in, so any later check the screen
        // makes agrees with the result.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> marker(0L) != null);
    }

    @Test
    public void handedOverTracksAreDrawnAndTheTrackIsFitted() {
        ArrayList<TrackPoint> track = new ArrayList<>(Arrays.asList(
                new TrackPoint(3, 1000, 55.0, 37.0, 5), new TrackPoint(3, 2000, 55.02, 37.04, 5)));
        ArrayList<TrackPoint> other = new ArrayList<>(Arrays.asList(
                new TrackPoint(4, 1000, 54.0, 36.0, 5), new TrackPoint(4, 2000, 54.01, 36.01, 5)));
        // The second track comes with a header built from its own points.
        ArrayList<Track> stored = new ArrayList<>(Arrays.asList(new Track(PlaceTools.getTrackHeaderFromPoints(other), other)));
        start(intent().putParcelableArrayListExtra("instance_track_points", track)
                .putParcelableArrayListExtra("instance_stored_tracks", stored));
        waitFor(() -> map().getPolylines().size() == 2);

        List<List<LatLng>> drawn = new ArrayList<>();
        for (Polyline line : map().getPolylines()) drawn.add(line.getPoints());
        assertTrue(drawn.contains(Arrays.asList(new LatLng(55.0, 37.0), new LatLng(55.02, 37.04))));
        assertTrue(drawn.contains(Arrays.asList(new LatLng(54.0, 36.0), new LatLng(54.01, 36.01))));
        CameraPosition camera = map().getCameraPosition();
        // The camera centres on the handed track only: (55.0 + 55.02) / 2 = 55.01 and (37.0 +
        // 37.04) / 2 = 37.02. The stored track near 54, 36 is left out.
        assertEquals(55.01, camera.target.latitude, 1e-3);
        assertEquals(37.02, camera.target.longitude, 1e-3);
        // The two points are only 0.02 and 0.04 degrees apart, so the fit zooms in well past 10.
        assertTrue(camera.zoom > 10);
    }

    @Test
    public void adFollowsGuidanceAndNetworkStateIsReportedFromTheStartAndOnChange() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Kept before it is cleared, so the callbacks below can be handed the same network.
        Network network = connectivity.getActiveNetwork();
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // No active network at start gives the no-internet toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MapActivity activity = start(intent());
        assertEquals(app.getString(R.string.msg_no_internet_for_map), ShadowToast.getTextOfLatestToast());

        View ad = activity.findViewById(R.id.adView_map);
        assertEquals(View.VISIBLE, ad.getVisibility());
        PreferencesTools.setRequestingLocationUpdates(activity, true);
        // The change shows without an idle, right after the preference is written.
        assertEquals(View.GONE, ad.getVisibility());
        PreferencesTools.setRequestingLocationUpdates(activity, false);
        assertEquals(View.VISIBLE, ad.getVisibility());

        ShadowToast.reset();
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        // Every registered callback is called directly. Restoring the network first means
        // onAvailable finds a connection and shows no toast.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onAvailable(network);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The network is cleared before onLost, so the toast returns.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onLost(network);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.msg_no_internet_for_map), ShadowToast.getTextOfLatestToast());
    }

    // Helpers

    private Intent intent() {
        return new Intent(app, MapActivity.class);
    }

    /** Starts the screen and lets getMapAsync deliver; the battery-settings request of onCreate is dropped. */
    private MapActivity start(Intent intent) {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        started.add(controller);
        MapActivity activity = controller.get();
        // The idle delivers the getMapAsync callback, so latest() is this screen's map.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(map());
        // Intents started during setup are dropped, so later checks see only what the test caused.
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    private AlertDialog openSaveDialogAt(LatLng point) {
        waitFor(() -> map() != null);
        // A long press places the target marker with tag 0; clicking it opens its info window, and
        // clicking that window opens the save dialog.
        map().longClick(point);
        waitFor(() -> marker(0L) != null);
        map().clickMarker(marker(0L));
        assertEquals(0L, openInfoWindow().getTag());
        map().clickInfoWindow();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's show listener sets up Save
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static ShadowGoogleMap map() {
        return ShadowGoogleMap.latest();
    }

    private static Marker marker(Object tag) {
        // Tags are compared with equals, so a boxed Long like 5L matches only a Long tag, not an
        // Integer 5. The first match is returned, or null.
        for (Marker marker : map().getMarkers()) if (tag.equals(marker.getTag())) return marker;
        return null;
    }

    private static Marker markerTitled(String title) {
        for (Marker marker : map().getMarkers()) if (title.equals(marker.getTitle())) return marker;
        return null;
    }

    private static Marker openInfoWindow() {
        for (Marker marker : map().getMarkers()) if (marker.isInfoWindowShown()) return marker;
        return null;
    }

    private static String icon(Marker marker) {
        return describe(((ShadowMarker) Shadow.extract(marker)).getIcon());
    }

    /** A GPX file as GpxTool writes it, handed over through the app's FileProvider. */
    private Uri gpxFile() throws Exception {
        // getUriForFile only accepts a file that the provider's configured paths cover, and throws
        // IllegalArgumentException otherwise.
        File file = new File(app.getExternalCacheDir(), "walk.gpx");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n"
                    + "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"Forest Navigator\" version=\"2.3\">\n"
                    + "<trk>\n<name>Walk</name><trkseg>\n"
                    + "<trkpt lat=\"55.7\" lon=\"37.5\"><time>2020-05-01T10:00:00+0300</time><pdop>5.0</pdop></trkpt>\n"
                    + "<trkpt lat=\"55.71\" lon=\"37.52\"><time>2020-05-01T10:20:00+0300</time><pdop>4.0</pdop></trkpt>\n"
                    + "</trkseg></trk>\n</gpx>");
        }
        return FileProvider.getUriForFile(app, "su.selralia.forestplaces.full.fileprovider", file);
    }

    private static long time(String clock) {
        // "10:00:00" parses as 10:00 at +03:00 on that day, the same instant as the first point of
        // the file.
        return org.joda.time.DateTime.parse("2020-05-01T" + clock + "+03:00").getMillis();
    }

    private void insertPlaces(PlaceEntity... places) throws Exception {
        onDisk(() -> {
            // All places are inserted in a single disk task, so any disk work queued after it,
            // such as the screen's queries, sees them.
            for (PlaceEntity place : places) AppDatabase.getInstance(app).placeDao().insertPlace(place);
            return null;
        });
    }

    private int placesCount() throws Exception {
        return onDisk(() -> {
            try (Cursor cursor = AppDatabase.getInstance(app).query("SELECT COUNT(*) FROM places", null)) {
                // COUNT(*) always returns one row.
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
        });
    }

    private List<TrackHeader> trackHeaders() {
        try {
            // Checked exceptions become AssertionError so the call can sit inside waitFor's
            // BooleanSupplier lambdas.
            return onDisk(() -> AppDatabase.getInstance(app).trackHeaderDao().getAllTrackHeaders());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs on the app's disk thread, after the work queued there before. */
    private static <T> T onDisk(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        AppExecutors.getInstance().diskIO().execute(task);
        // The call waits at most ten seconds, after which a TimeoutException fails the test.
        return task.get(10, TimeUnit.SECONDS);
    }

    /** Room and the disk thread answer in the background: the main looper runs until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // At most 200 rounds of 25 ms, about five seconds. The condition is tested before each
        // sleep, so one that already holds returns at once.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}

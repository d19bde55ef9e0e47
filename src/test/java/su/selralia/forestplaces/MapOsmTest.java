/*
 * Drives the osmdroid map screen end to end under Robolectric. Places stored in setUp appear as
 * markers, and a track handed over in the intent is drawn and framed. Long press and the add
 * button create places through the save dialog, up to a limit. Guidance reacts both to location
 * broadcasts and to simulated GPS fixes. Tests read the map's overlays directly, finding markers
 * by title and lines by outline colour. Asynchronous database and looper work is waited out with
 * the waitFor helper from PlaceDetailTest, so each assertion sees a settled screen.
 */
package su.selralia.forestplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static su.selralia.forestplaces.TestProcess.onDisk;
import static su.selralia.forestplaces.PlaceDetailTest.storePlace;
import static su.selralia.forestplaces.PlaceDetailTest.waitFor;

import android.app.Application;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.TrackHeader;
import su.selralia.forestplaces.db.TrackPoint;
import su.selralia.forestplaces.ui.MapOsmActivity;
import su.selralia.forestplaces.ui.PlaceDetailActivity;
import su.selralia.forestplaces.utils.PreferencesTools;

@RunWith(RobolectricTestRunner.class)
public class MapOsmTest {

    /**
     * The Robolectric application, used for resources, permissions, preferences, broadcasts and
     * the database in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestProcess.freshInstall();
        // The map binds the real LocationUpdatesService, which reads the location stand-in.
        System.setProperty("robolectric.bindRealServices", "true");
        // Granted in setUp, before start() builds any activity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Ids, names and coordinates here are relied on below: place 7 is the guidance target,
        // place 8 is opened from its bubble, and start() waits for these two markers.
        storePlace(new PlaceEntity(7, "Old oak", new LatLng(55.75, 37.62), 12));
        storePlace(new PlaceEntity(8, "Spring", new LatLng(55.70, 37.50), 0));
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the property keeps real-service binding from carrying over into other test
        // classes run in the same JVM.
        System.clearProperty("robolectric.bindRealServices");
        onDisk(() -> { });
    }

    /**
     * Builds and fully sets up the activity with the given intent, then waits until at least
     * placesShown markers are on the map, because places load asynchronously. Callers pass how
     * many stored places they expect: 2 normally, 99 after the bulk insert. waitFor fails the test
     * if they never appear.
     */
    private MapOsmActivity start(Intent intent, int placesShown) throws Exception {
        onDisk(() -> { });
        // Setting the class here lets callers pass a bare Intent that carries only extras.
        intent.setClass(app, MapOsmActivity.class);
        MapOsmActivity activity = Robolectric.buildActivity(MapOsmActivity.class, intent).setup().get();
        // The check is >= rather than ==, so the wait ends once the places are in even if other
        // markers are added as well.
        waitFor(() -> markers(activity).size() >= placesShown);
        return activity;
    }

    private static MapView map(MapOsmActivity activity) {
        return activity.findViewById(R.id.map);
    }

    /**
     * Keeps markers in overlay order, so tests can index into the result: get(2) after a long
     * press is the third marker added, the target after the two places.
     */
    private static List<Marker> markers(MapOsmActivity activity) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : map(activity).getOverlays()) {
            if (overlay instanceof Marker) markers.add((Marker) overlay);
        }
        return markers;
    }

    /**
     * Filtering by outline colour is how the tests tell the handed-over track (colorCyan) from the
     * live guidance line (Color.BLUE).
     */
    private static List<Polyline> lines(MapOsmActivity activity, int color) {
        List<Polyline> lines = new ArrayList<>();
        for (Overlay overlay : map(activity).getOverlays()) {
            if (overlay instanceof Polyline && ((Polyline) overlay).getOutlinePaint().getColor() == color) lines.add((Polyline) overlay);
        }
        return lines;
    }

    /**
     * A linear search by title; a missing marker fails the test with an AssertionError instead of
     * returning null.
     */
    private static Marker marker(MapOsmActivity activity, String title) {
        for (Marker marker : markers(activity)) if (title.equals(marker.getTitle())) return marker;
        throw new AssertionError("no marker " + title);
    }

    /**
     * An ACTION_UP event at (x, y), with down time and event time both set to now and meta state
     * 0.
     */
    private static MotionEvent touch(float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
    }

    /**
     * Works on the most recent dialog, so it must follow the click that opens one. The idle first
     * lets the dialog posted by that click be shown; then et_name is filled and the positive
     * button pressed.
     */
    private static void saveDialog(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void placesAndAHandedOverTrackAreDrawn() throws Exception {
        ArrayList<TrackPoint> track = new ArrayList<>();
        // Three points on a straight diagonal. The middle one, 55.62, 37.44, is also the midpoint
        // of their bounds (55.60..55.64, 37.40..37.48), which the centre check below relies on.
        track.add(new TrackPoint(3, 1000, 55.60, 37.40, 5));
        track.add(new TrackPoint(3, 2000, 55.62, 37.44, 5));
        track.add(new TrackPoint(3, 3000, 55.64, 37.48, 5));
        MapOsmActivity activity = start(new Intent().putParcelableArrayListExtra("instance_track_points", track), 2);

        assertEquals(2, markers(activity).size());
        marker(activity, "Old oak");
        marker(activity, "Spring");
        List<Polyline> lines = lines(activity, app.getResources().getColor(R.color.colorCyan));
        assertEquals(1, lines.size());
        assertEquals(3, lines.get(0).getActualPoints().size());
        // the view is fitted to the track
        IGeoPoint center = map(activity).getMapCenter();
        // A tolerance of 0.01 degrees leaves room for the zoom and pixel rounding of the fitted
        // view.
        assertEquals(55.62, center.getLatitude(), 0.01);
        assertEquals(37.44, center.getLongitude(), 0.01);
    }

    @Test
    public void longPressSetsATargetThatIsSavedThroughTheDialog() throws Exception {
        MapOsmActivity activity = start(new Intent(), 2);
        MapView map = map(activity);
        // Taking index 0 assumes the activity adds the events overlay before any other overlay.
        MapEventsOverlay events = (MapEventsOverlay) map.getOverlays().get(0);
        // The geopoint under pixel (width/2, height/3) is read before the press, so the saved
        // place can later be compared with where the press landed. The touch uses the same pixel.
        IGeoPoint pressed = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 3);
        events.onLongPress(touch(map.getWidth() / 2f, map.getHeight() / 3f), map);

        // Three markers: the two places from setUp plus the new target.
        assertEquals(3, markers(activity).size());
        Marker target = markers(activity).get(2);
        assertTrue(target.isInfoWindowShown());
        // Clicking the target's bubble view opens the save dialog that saveDialog then fills.
        target.getInfoWindow().getView().performClick();
        saveDialog("Meadow");
        assertEquals(app.getString(R.string.msg_place_added), ShadowToast.getTextOfLatestToast());

        // Four markers: the two places, the target and the newly saved place, which appears only
        // after the database write.
        waitFor(() -> markers(activity).size() == 4);
        Marker saved = marker(activity, "Meadow");
        // 1e-4 degrees allows for rounding between pixels and coordinates in the projection.
        assertEquals(pressed.getLatitude(), saved.getPosition().getLatitude(), 1e-4);
        assertEquals(pressed.getLongitude(), saved.getPosition().getLongitude(), 1e-4);
    }

    @Test
    public void tappedPlaceBubbleOpensThePlace() throws Exception {
        MapOsmActivity activity = start(new Intent(), 2);
        MapView map = map(activity);
        // The map is drawn once into an offscreen ARGB_8888 bitmap of its own size before its
        // projection and the tap are used.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point at = map.getProjection().toPixels(marker(activity, "Spring").getPosition(), null);
        // the marker's icon stands above its point
        assertTrue(map.getOverlayManager().onSingleTapConfirmed(touch(at.x, at.y - 5), map));

        Marker spring = marker(activity, "Spring");
        assertTrue(spring.isInfoWindowShown());
        spring.getInfoWindow().getView().performClick();
        // Expects the bubble click to start PlaceDetailActivity with the place's id, 8 for Spring.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaceDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(8L, started.getLongExtra("instance_place_id", -1));
    }

    @Test
    public void addPlaceSavesAtMyStoredLocationUpToTheLimit() throws Exception {
        // 97 places on top of the 2 from setUp make 99. Stepping longitude by i/100 keeps them
        // apart: P0 sits at 30.00 and P96 at 30.96.
        onDisk(() -> {
            for (int i = 0; i < 97; i++) {
                AppDatabase.getInstance(app).placeDao()
                        .insertPlace(new PlaceEntity(0, "P" + i, new LatLng(50, 30 + i / 100.0), 0));
            }
        });
        Location mine = new Location("gps");
        mine.setLatitude(55.8);
        mine.setLongitude(37.7);
        mine.setAccuracy(8);
        // The new place is expected at exactly this stored location, so 55.8, 37.7 must come back
        // within 1e-6.
        PreferencesTools.putLocationInSharedPreferences(app, Constants.PREF_MY_LATEST_LOCATION, mine);
        MapOsmActivity activity = start(new Intent(), 99);

        activity.findViewById(R.id.fab_add).performClick();
        saveDialog("Camp");
        assertEquals(app.getString(R.string.msg_place_added), ShadowToast.getTextOfLatestToast());
        // 99 stored places plus Camp make 100 markers, the count the limit warning names.
        waitFor(() -> markers(activity).size() == 100);
        Marker camp = marker(activity, "Camp");
        assertEquals(55.8, camp.getPosition().getLatitude(), 1e-6);
        assertEquals(37.7, camp.getPosition().getLongitude(), 1e-6);

        activity.findViewById(R.id.fab_add).performClick();
        saveDialog("One too many");
        // A second add at 100 places shows warn_app_limits formatted with 100, and the marker
        // count stays at 100.
        assertEquals(String.format(app.getString(R.string.warn_app_limits), 100), ShadowToast.getTextOfLatestToast());
        waitFor(() -> true);
        assertEquals(100, markers(activity).size());
    }

    @Test
    public void distanceToTheTargetFollowsLocationBroadcasts() throws Exception {
        // Opening with instance_place_id 7 makes Old oak the target, whose bubble the next wait
        // expects to be shown.
        MapOsmActivity activity = start(new Intent().putExtra("instance_place_id", 7L), 2);
        waitFor(() -> marker(activity, "Old oak").isInfoWindowShown());
        Location fix = new Location("gps");
        fix.setLatitude(55.76);
        fix.setLongitude(37.62);
        fix.setAccuracy(10);
        // The fix is sent straight as the service's broadcast, so the activity's receiver is
        // tested without any location updates running.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(LocationUpdatesService.ACTION_BROADCAST).putExtra(LocationUpdatesService.EXTRA_LOCATION, fix));
        shadowOf(Looper.getMainLooper()).idle();
        // Moving from 55.76 to 55.75 at the same longitude is 0.01 degrees of latitude, about 1.11
        // km, which is shown as "1.1 km".
        assertEquals("1.1 km", ((TextView) activity.findViewById(R.id.tv_distance)).getText().toString());
    }

    @Test
    public void guidanceStartsAndStopsThroughTheService() throws Exception {
        MapOsmActivity activity = start(new Intent().putExtra("instance_place_id", 7L), 2);
        waitFor(() -> marker(activity, "Old oak").isInfoWindowShown());
        // Read before guidance starts; the stored header fetched at the end must carry this same
        // id.
        long trackId = PreferencesTools.getNextTrackId(app);

        activity.findViewById(R.id.fab_guidance).performClick();
        // The preference turns true when guidance starts and false on the second click.
        assertTrue(PreferencesTools.requestingLocationUpdates(app));
        // a GPS fix goes through the service into the track the map handed over, and the map draws it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.76);
        fix.setLongitude(37.62);
        fix.setAccuracy(10);
        // The fix is stamped with the current elapsed realtime before it is simulated.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The live guidance line is the blue polyline; one appears once the fix has gone through.
        waitFor(() -> lines(activity, Color.BLUE).size() == 1);
        assertEquals("1.1 km", ((TextView) activity.findViewById(R.id.tv_distance)).getText().toString());

        activity.findViewById(R.id.fab_guidance).performClick();
        assertFalse(PreferencesTools.requestingLocationUpdates(app));
        // Stopping guidance removes the blue line.
        assertTrue(lines(activity, Color.BLUE).isEmpty());
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand the header back.
        TrackHeader[] header = new TrackHeader[1];
        onDisk(() -> header[0] = AppDatabase.getInstance(app).trackHeaderDao().getTrackHeaderById(trackId));
        assertEquals(trackId, header[0].getTrackId());
    }
}

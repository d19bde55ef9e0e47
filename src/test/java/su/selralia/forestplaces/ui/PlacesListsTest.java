/*
 * Robolectric tests that drive PlacesActivity's points and tracks tabs through rows, popups,
 * toolbar items and dialogs, then check the database, preferences, toasts and started intents.
 * Each test instance begins from a fresh install through the repo field initializer, and setUp
 * stores a last known location and a fake mail app. start builds the activity and picks a tab.
 * After each action, settle pumps the disk executor and the main looper so Room updates reach the
 * lists before assertions read them. onDisk and header read the database off the main thread.
 */
package su.selralia.forestplaces.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import su.selralia.forestplaces.AppExecutors;
import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.Constants.MapType;
import su.selralia.forestplaces.DataRepository;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.TestProcess;
import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.PlaceLocation;
import su.selralia.forestplaces.db.Track;
import su.selralia.forestplaces.db.TrackHeader;
import su.selralia.forestplaces.db.TrackPoint;
import su.selralia.forestplaces.utils.PreferencesTools;

/** The points and tracks tabs of PlacesActivity, driven through their views. */
@RunWith(RobolectricTestRunner.class)
public class PlacesListsTest {
    /**
     * One day in milliseconds, 86,400,000; the tests subtract multiples of it to age tracks
     * against the current time.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final DataRepository repo = fresh();
    private ActivityController<PlacesActivity> screen;
    private PlacesActivity act;

    /**
     * Each test starts as a new process would: no open database, no page singletons, and no
     * FileProvider roots cached from an earlier test's folders.
     */
    private DataRepository fresh() {
        try {
            TestProcess.freshInstall();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return DataRepository.getInstance(app);
    }

    @Before
    public void setUp() {
        Location me = new Location("gps");
        me.setLatitude(55.0);
        me.setLongitude(37.0);
        me.setAccuracy(5);
        // Distances in the points list are measured from this point; a place 0.001° of latitude
        // further north lies roughly 110 m away.
        PreferencesTools.putLocationInSharedPreferences(app, "pref_my_latest_location", me);
        // a phone with a mail app that takes shared files
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    /** Lets the disk thread, Room's queries and the main looper work until all stay quiet. */
    private void settle() {
        try {
            // Ends once the main looper has been found idle on 6 consecutive rounds, or after 300
            // rounds, about 6 s of sleeping; any pending main-thread work resets the count to
            // zero.
            for (int i = 0, quiet = 0; i < 300 && quiet < 6; i++) {
                // Waiting on an empty task queued behind earlier disk work lets that work run
                // before the looper is checked.
                FutureTask<Void> t = new FutureTask<>(() -> null);
                AppExecutors.getInstance().diskIO().execute(t);
                t.get();
                // Gives Room's own query threads time to post results to the main looper.
                Thread.sleep(20);
                // Idleness is read before idle() runs the queued work, so a round only counts as
                // quiet when nothing was waiting.
                quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the query on the disk executor and blocks for its value, because Room refuses queries
     * on the main thread by default; a failure inside the query surfaces as the ExecutionException
     * from get().
     */
    private <T> T onDisk(Callable<T> query) throws Exception {
        FutureTask<T> t = new FutureTask<>(query);
        AppExecutors.getInstance().diskIO().execute(t);
        return t.get();
    }

    private void start(int tab) {
        // Rows inserted before the screen opens must reach the database first, or the initial
        // lists would miss them.
        settle();
        screen = Robolectric.buildActivity(PlacesActivity.class).setup();
        act = screen.get();
        // Tab 0 holds PointsFragment and tab 1 TracksFragment, as the tests use them.
        act.mTabLayout.getTabAt(tab).select();
        settle();
        while (shadowOf(app).getNextStartedActivity() != null) ; // the location permission request
    }

    /**
     * Both pages use the same list id, so the page is told apart by fragment class; an unattached
     * page fails the test with the class as its message.
     */
    private RecyclerView list(Class<? extends Fragment> page) {
        for (Fragment f : act.getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) return f.requireView().findViewById(R.id.rv_track_list);
        throw new AssertionError(page);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        // Items are fired through the menu directly instead of opening the overflow, then settled
        // so the resulting queries and starts finish.
        Toolbar bar = act.findViewById(androidx.appcompat.R.id.action_bar);
        bar.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** Long-presses the row and picks the item from the popup menu it shows. */
    private void popup(View row, int id) {
        // The popup only attaches its window once the main looper runs.
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is the most recently added window, so it is the last root name.
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        ListView lv = findList(WindowManagerGlobal.getInstance().getRootView(roots[roots.length - 1]));
        // Every item whose id matches is clicked with a null view; if no item matches, nothing is
        // clicked and the test goes on.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((MenuItem) lv.getAdapter().getItem(i)).getItemId() == id) lv.performItemClick(null, i, 0);
        settle();
    }

    /**
     * Depth-first search that returns the first ListView under v, or null when there is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView lv = findList(((ViewGroup) v).getChildAt(i));
            if (lv != null) return lv;
        }
        return null;
    }

    private static AlertDialog dialog() {
        // The cast assumes the newest dialog is an appcompat AlertDialog; answer then presses
        // BUTTON_POSITIVE or BUTTON_NEGATIVE on it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void answer(int which) {
        dialog().getButton(which).performClick();
    }

    private Intent started() {
        // Starts can happen after asynchronous loads, so work is settled first; null means nothing
        // was started, which one test asserts.
        settle();
        return shadowOf(app).getNextStartedActivity();
    }

    private void addTrack(String name, long finish, long minutes, int locked) {
        // The start is derived from finish, so minutes 30 shows as "30 min"; 1500 is the length
        // the row shows as "1.5km", and locked 1 protects the track.
        TrackHeader h = new TrackHeader(0, finish - minutes * 60000, finish, 1500, name, locked);
        // Two points one second apart give the map screens a track of two points to receive.
        repo.insertTrack(new Track(h, Arrays.asList(new TrackPoint(0, finish - 1000, 55.0, 37.0, 5),
                new TrackPoint(0, finish, 55.01, 37.0, 5))));
        settle();
    }

    private TrackHeader header(long id) throws Exception {
        return onDisk(() -> AppDatabase.getInstance(app).trackHeaderDao().getTrackHeaderById(id));
    }

    @Test
    public void placesListedByDistanceThenByTimeAfterTheSortMenu() {
        // Near is closer but older (1,000,000 ms against 2,000,000 ms), so the distance order puts
        // Near first and the time order puts Far first.
        repo.insertPlace(new PlaceEntity(0, "Far", "", 2000000L, null, null, new PlaceLocation(55.01, 37.0, 5)));
        repo.insertPlace(new PlaceEntity(0, "Near", "berries", 1000000L, null, null, new PlaceLocation(55.001, 37.0, 5)));
        PreferencesTools.setSortOrder(app, Constants.ORDER_BY_DISTANCE);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // A rotation vector sensor lets the rows register compass listeners, which the end of the
        // test expects to be gone after destroy.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        start(0);
        RecyclerView rv = list(PointsFragment.class);
        View near = rv.getChildAt(0);
        assertEquals("Near", text(near, R.id.tv_name));
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(1000000L)),
                text(near, R.id.tv_start));
        assertEquals("110 m", text(near, R.id.tv_len));
        assertEquals("berries", text(near, R.id.tv_no_limits_version));
        assertEquals("Far", text(rv.getChildAt(1), R.id.tv_name));

        // The sort item switches to time order, announces it in a toast and saves it in
        // preferences.
        menu(R.id.action_sort);
        assertEquals("Far", text(rv.getChildAt(0), R.id.tv_name));
        assertEquals(app.getString(R.string.sort_by_time), ShadowToast.getTextOfLatestToast());
        assertEquals(Constants.ORDER_BY_TIME, PreferencesTools.getSortOrder(app));

        // each row's arrow follows the compass until the screen is closed
        assertFalse(sensors.getListeners().isEmpty());
        screen.pause().stop().destroy();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void aDeniedLocationPermissionIsNotAskedAgainOnResume() {
        start(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        assertEquals(Constants.REQUEST_PERMISSIONS_REQUEST_LOCATION, asked.requestCode);
        // Pausing and resuming stands for the permission dialog closing without a grant;
        // assertSame shows no second request was made.
        screen.pause().resume(); // the permission dialog closes, denied
        assertSame(asked, shadowOf(act).getLastRequestedPermission());
    }

    @Test
    public void withoutALocationTheDistanceOrderStillShowsNewRows() {
        PreferencesTools.removeLocationFromSharedPreferences(app, "pref_my_latest_location");
        PreferencesTools.setSortOrder(app, Constants.ORDER_BY_DISTANCE);
        long now = System.currentTimeMillis();
        addTrack("One", now - DAY, 10, 0);
        repo.insertPlace(new PlaceEntity(0, "Spring", "", 1000L, null, null, new PlaceLocation(55.001, 37.0, 5)));
        start(1);
        // Rows inserted while the screen is open and no location is known must still appear in
        // both lists.
        addTrack("Two", now, 10, 0);
        repo.insertPlace(new PlaceEntity(0, "Lake", "", 2000L, null, null, new PlaceLocation(55.002, 37.0, 5)));
        settle();
        // Two is the newest track, so it is expected at the top.
        assertEquals("Two", text(list(TracksFragment.class).getChildAt(0), R.id.tv_name));
        assertEquals(2, list(PointsFragment.class).getChildCount());
    }

    @Test
    public void placeTapAndEachLongPressAction() throws Exception {
        repo.insertPlace(new PlaceEntity(0, "Spring", "cold water", 1000L, null, null, new PlaceLocation(55.001, 37.0, 5)));
        start(0);
        View row = list(PointsFragment.class).getChildAt(0);
        row.performClick();
        Intent detail = started();
        assertEquals(PlaceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1L, detail.getLongExtra("instance_place_id", -1));

        // Opening a map from the popup also records that map type as the preferred one.
        popup(row, R.id.menu_item_google_map);
        Intent google = started();
        assertEquals(MapActivity.class.getName(), google.getComponent().getClassName());
        assertEquals(1L, google.getLongExtra("instance_place_id", -1));
        assertEquals(MapType.GOOGLE_MAP, PreferencesTools.getPreferredMapType(app));
        popup(row, R.id.menu_item_osm);
        Intent osm = started();
        assertEquals(MapOsmActivity.class.getName(), osm.getComponent().getClassName());
        assertEquals(1L, osm.getLongExtra("instance_place_id", -1));
        assertEquals(MapType.OSM, PreferencesTools.getPreferredMapType(app));

        // The share goes through a chooser wrapping ACTION_SEND_MULTIPLE with one stream for the
        // single place.
        popup(row, R.id.menu_item_share);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(1, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        popup(row, R.id.menu_item_delete);
        // Answering no must leave the place in place; the same row view is then long-pressed
        // again.
        answer(AlertDialog.BUTTON_NEGATIVE);
        settle();
        assertEquals(1, list(PointsFragment.class).getAdapter().getItemCount());
        popup(row, R.id.menu_item_delete);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answer(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals(0, list(PointsFragment.class).getAdapter().getItemCount());
        // Once the last place is gone, the empty text beside the list must show.
        assertEquals(View.VISIBLE, ((View) list(PointsFragment.class).getParent()).findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void tracksListedLockedUnlockedAndDeleted() throws Exception {
        long finish = System.currentTimeMillis();
        addTrack("Walk", finish, 30, 0);
        start(1);
        View row = list(TracksFragment.class).getChildAt(0);
        assertEquals("Walk", text(row, R.id.tv_name));
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(finish - 30 * 60000)),
                text(row, R.id.tv_start));
        assertFalse(text(row, R.id.tv_finish).isEmpty());
        assertEquals("30 min", text(row, R.id.tv_duration));
        assertEquals("1.5km", text(row, R.id.tv_len));

        // Locking takes one tap with no dialog and is written to the database.
        row.findViewById(R.id.iv_lock).performClick();
        settle();
        assertEquals(1, header(1).getLocked());
        // The row is read again from the list after the data change.
        row = list(TracksFragment.class).getChildAt(0);
        // Deleting a locked track only shows a toast; the lock value is checked again to confirm
        // nothing changed.
        row.findViewById(R.id.iv_delete).performClick();
        assertEquals(app.getString(R.string.track_protected_from_deletion), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(1, header(1).getLocked());

        // Unlocking asks for confirmation; a no keeps the track locked and a yes clears the flag.
        row.findViewById(R.id.iv_lock).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        settle();
        assertEquals(1, header(1).getLocked());
        row.findViewById(R.id.iv_lock).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals(0, header(1).getLocked());

        // Deleting an unlocked track asks once and, on yes, removes both the header and the row.
        list(TracksFragment.class).getChildAt(0).findViewById(R.id.iv_delete).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertNull(header(1));
        assertEquals(0, list(TracksFragment.class).getAdapter().getItemCount());
    }

    @Test
    public void trackNameAndLockDialogAndMapsWithTheTrackPoints() throws Exception {
        addTrack("", System.currentTimeMillis(), 10, 0);
        start(1);
        // A single naming dialog sets the name and the lock together.
        popup(list(TracksFragment.class).getChildAt(0), R.id.menu_item_name);
        ((EditText) dialog().findViewById(R.id.et_name)).setText("Lake");
        ((CheckBox) dialog().findViewById(R.id.cb_lock)).setChecked(true);
        answer(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertFalse(dialog().isShowing());
        assertEquals("Lake", header(1).getName());
        assertEquals(1, header(1).getLocked());

        View row = list(TracksFragment.class).getChildAt(0);
        row.performClick();
        Intent tap = started();
        assertEquals(MapActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping a track opens the Google map with both stored points attached.
        assertEquals(2, tap.getParcelableArrayListExtra("instance_track_points").size());
        popup(row, R.id.menu_item_osm);
        Intent osm = started();
        assertEquals(MapOsmActivity.class.getName(), osm.getComponent().getClassName());
        assertEquals(2, osm.getParcelableArrayListExtra("instance_track_points").size());
        assertEquals(MapType.OSM, PreferencesTools.getPreferredMapType(app));
        popup(row, R.id.menu_item_google_map);
        assertEquals(MapActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(MapType.GOOGLE_MAP, PreferencesTools.getPreferredMapType(app));
    }

    @Test
    public void tracksMenuActsOnThePickedTracks() throws Exception {
        long now = System.currentTimeMillis();
        addTrack("One", now - 2 * DAY, 10, 0);
        addTrack("Two", now, 10, 0);
        start(1);
        // With no track picked, the map item only shows a toast and starts nothing.
        menu(R.id.action_show_osm);
        assertEquals(app.getString(R.string.pick_tracks_for_map), ShadowToast.getTextOfLatestToast());
        assertNull(started());

        RecyclerView rv = list(TracksFragment.class);
        // Rows are newest first here, so One, two days old, is at index 1.
        View one = rv.getChildAt(1);
        assertEquals("One", text(one, R.id.tv_name));
        ((CheckBox) one.findViewById(R.id.cb_pick)).setChecked(true);
        menu(R.id.action_share_tracks);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.foresttracks", share.getType());
        assertEquals("One", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared track goes out as a .gpx stream with its name as the subject.
        assertTrue(share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).toString().endsWith("track.gpx"));

        menu(R.id.action_show_google_maps);
        Intent map = started();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        List<Track> tracks = map.getParcelableArrayListExtra("instance_stored_tracks");
        assertEquals("One", tracks.get(0).getTrackHeader().getName());

        // With a track picked, clearing asks to delete only the picked tracks, so Two survives.
        menu(R.id.action_clear_tracks);
        assertEquals(app.getString(R.string.msg_del_selected_records),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertNull(header(1));
        assertEquals("Two", header(2).getName());
    }

    @Test
    public void tracksOlderThanTheDaysAreDeletedButLockedOnesStay() throws Exception {
        long now = System.currentTimeMillis();
        addTrack("Old", now - 3 * DAY, 10, 0);
        addTrack("Old locked", now - 3 * DAY, 10, 1);
        addTrack("Recent", now - DAY / 2, 10, 0);
        start(1);
        // With nothing picked, clearing opens the days dialog instead, prefilled with 30.
        menu(R.id.action_clear_tracks);
        EditText days = dialog().findViewById(R.id.et_days);
        assertEquals("30", days.getText().toString());
        // A value below 1 is raised to 1 in the field and saved to preferences at once.
        days.setText("0");
        assertEquals("1", days.getText().toString());
        assertEquals(1, PreferencesTools.getDaysForTrackDeletion(app));
        // 30000 days is 2,592,000,000,000 ms, past 2,147,483,647, the int maximum.
        days.setText("30000"); // past the days an int of milliseconds can hold
        // The first yes closes the days dialog and the second confirms the deletion.
        answer(AlertDialog.BUTTON_POSITIVE);
        answer(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals("Recent", header(3).getName());
        // With a 30000-day limit, no track is old enough, so even the unlocked three-day-old track
        // stays.
        assertEquals("Old", header(1).getName());

        menu(R.id.action_clear_tracks);
        days = dialog().findViewById(R.id.et_days);
        // The value entered last time is kept and shown again.
        assertEquals("30000", days.getText().toString());
        days.setText("2");
        answer(AlertDialog.BUTTON_POSITIVE);
        answer(AlertDialog.BUTTON_POSITIVE);
        settle();
        // At 2 days the unlocked three-day-old track goes, while the locked one and the
        // half-day-old one stay.
        assertNull(header(1));
        assertEquals("Old locked", header(2).getName());
        assertEquals("Recent", header(3).getName());
    }

    @Test
    public void accuracyItemIsKeptAndBackupOpensBackupActivity() {
        start(1);
        // Each press flips the accuracy-on-tracks preference, so two presses return it to off.
        menu(R.id.action_acc_on_tracks);
        assertTrue(PreferencesTools.isAccuracyOnTracks(app));
        menu(R.id.action_acc_on_tracks);
        assertFalse(PreferencesTools.isAccuracyOnTracks(app));
        menu(R.id.action_backup);
        assertEquals(BackupActivity.class.getName(), started().getComponent().getClassName());
    }
}

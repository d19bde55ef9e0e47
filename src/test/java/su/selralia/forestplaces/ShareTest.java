/*
 * Covers three ways of sharing: a place as text from the map's save dialog, a place as a photo
 * plus zip archive from the points list, and tracks as a GPX file from the tracks list. Tracks can
 * be shared one at a time from the long-press menu or several at once by picking them. A
 * registered send target lets share intents resolve. Helpers find list rows by name, drive the
 * popup menu through the window manager's views, and walk the started activities to the chooser to
 * get the intent inside it. File contents are read back through the content resolver from the
 * FileProvider URIs.
 */
package su.selralia.forestplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.PlaceLocation;
import su.selralia.forestplaces.stubs.ShadowGoogleMap;
import su.selralia.forestplaces.ui.MapActivity;
import su.selralia.forestplaces.ui.PlacesActivity;
import su.selralia.forestplaces.ui.PointsFragment;
import su.selralia.forestplaces.ui.TracksFragment;

/** Sharing places and tracks, with a mail app on the phone to share to. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Every stream URI checked below must carry this FileProvider authority.
     */
    static final String AUTHORITY = "su.selralia.forestplaces.full.fileprovider";

    private Application app;
    /**
     * Set by each test that opens a screen; it stays null otherwise, which tearDown checks.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestProcess.freshInstall();
        // a mail app that takes anything sent, so that resolveActivity finds a target
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        // The filter takes SEND and SEND_MULTIPLE in the default category with any MIME type, so
        // it matches both text shares and file shares.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        pm.addIntentFilterForActivity(mail, filter);
    }

    @After
    public void tearDown() {
        // close the screen (and its service binding) as leaving it would
        if (controller != null) controller.pause().stop().destroy();
        System.clearProperty("robolectric.bindRealServices");
    }

    private PlacesActivity startPlaces() {
        ActivityController<PlacesActivity> c = Robolectric.buildActivity(PlacesActivity.class).setup();
        controller = c;
        return c.get();
    }

    /** Idles the screen until the lookup finds what the database has to deliver. */
    static <T> T await(Supplier<T> lookup) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T found = lookup.get();
            if (found != null) return found;
            Thread.sleep(10);
        }
        throw new AssertionError("not shown");
    }

    static View row(RecyclerView list, String name) throws Exception {
        return await(() -> {
            // Only rows laid out as children are searched. contentEquals compares the CharSequence
            // from getText without converting it to a String.
            for (int c = 0; c < list.getChildCount(); c++) {
                TextView text = list.getChildAt(c).findViewById(R.id.tv_name);
                if (text != null && name.contentEquals(text.getText())) return list.getChildAt(c);
            }
            return null;
        });
    }

    /** Long-presses the row and picks the item of the popup menu that opens. */
    static void choose(Activity activity, View row, int itemId) {
        // After the long click and an idle, the popup is expected to be the newest window the
        // window manager holds, so only its views are searched.
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
                activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ListView menu = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                // The position alone picks the item; the view is null and the id is 0.
                menu.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no such menu item");
    }

    /**
     * A depth-first search that returns the first ListView in the tree, or null. The instanceof
     * check in the loop condition skips children of views that are not groups.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The intent handed to the chooser that was started (the lists ask for the location permission first). */
    static Intent shared(Activity activity) {
        // Earlier started intents are consumed in order until a chooser appears. If they run out,
        // the test fails with "no chooser was started".
        Intent started;
        do {
            started = shadowOf(activity).getNextStartedActivity();
            assertNotNull("no chooser was started", started);
        } while (!Intent.ACTION_CHOOSER.equals(started.getAction()));
        // The send intent itself travels as EXTRA_INTENT inside the chooser.
        return started.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Reads the whole archive from the content URI into a map from entry name to bytes.
     * readAllBytes after getNextEntry reads only the current entry, and a repeated name keeps the
     * later entry.
     */
    private Map<String, byte[]> unzip(Uri uri) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(uri))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.put(e.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    private String read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // The "\\A" delimiter makes Scanner return the whole stream as one token.
            return new Scanner(in).useDelimiter("\\A").next();
        }
    }

    /** Long-presses the map, opens the new target's save dialog and answers it with Share. */
    private String shareFromSaveDialog(MapActivity activity, String name, String description) throws Exception {
        // The new target's marker is later found among the map's markers by this exact position.
        LatLng point = new LatLng(55.5, 37.25);
        ShadowGoogleMap map = ShadowGoogleMap.latest();
        map.longClick(point);
        map.clickMarker(await(() -> { // the markers come when the places are loaded
            for (Marker m : map.getMarkers()) if (point.equals(m.getPosition())) return m;
            return null;
        }));
        map.clickInfoWindow();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_desc)).setText(description);
        // The neutral button is the one expected to share; the idle after it lets the chooser
        // start.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shared(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The subject is expected to be the place name.
        assertEquals(name, send.getStringExtra(Intent.EXTRA_SUBJECT));
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesAPlaceAsTextFromTheMapsSaveDialog() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // the map asks for it first
        System.setProperty("robolectric.bindRealServices", "true"); // a new target rebinds the guidance service
        ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class).setup();
        controller = c;
        shadowOf(Looper.getMainLooper()).idle();

        String text = shareFromSaveDialog(c.get(), "Spring", "Cold water");
        // The first three lines are name, description and "lat, lon". Somewhere follows a query
        // link whose q is "lat,lon" and whose n is the name, and the text ends with a maps link.
        List<String> lines = Arrays.asList(text.split("\n"));
        assertEquals(Arrays.asList("Spring", "Cold water", "55.5, 37.25"), lines.subList(0, 3));
        Uri link = null;
        for (String line : lines) if (line.startsWith("https://maps.example/")) link = Uri.parse(line);
        assertNotNull(text, link);
        assertEquals("55.5,37.25", link.getQueryParameter("q"));
        assertEquals("Spring", link.getQueryParameter("n"));
        assertTrue(text, text.endsWith("https://maps.google.com/maps?q=55.5,37.25"));

        text = shareFromSaveDialog(c.get(), "Ford", "");
        // With an empty description the second line is blank, and the word "null" must not appear
        // anywhere.
        assertTrue(text, text.startsWith("Ford\n\n55.5, 37.25\n"));
        assertFalse(text, text.contains("null"));
    }

    @Test
    public void sharesAPlaceAsAFileFromThePointsList() throws Exception {
        // A three-byte photo in the external pictures directory; the archive entry must keep that
        // length of 3.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_7.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        PlaceLocation spot = new PlaceLocation(55.5, 37.25, 4);
        DataRepository repo = DataRepository.getInstance(app);
        repo.insertPlace(new PlaceEntity(0, "Spring", "Cold water", DataLayerTest.T0, "IMG_7.jpg", null, spot));
        // Ford names gone.jpg, a file that is never written.
        repo.insertPlace(new PlaceEntity(0, "Ford", null, DataLayerTest.T0, "gone.jpg", null, spot));
        PlacesActivity activity = startPlaces();
        RecyclerView list = PointsFragment.newInstance(1, null, Constants.ORDER_BY_DISTANCE).requireView().findViewById(R.id.rv_track_list);

        choose(activity, row(list, "Spring"), R.id.menu_item_share);
        Intent send = shared(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size()); // the photo, then the archive, both through the FileProvider
        assertEquals("content://" + AUTHORITY, streams.get(0).getScheme() + "://" + streams.get(0).getAuthority());
        assertEquals("content://" + AUTHORITY, streams.get(1).getScheme() + "://" + streams.get(1).getAuthority());
        // The archive is named after the photo's base name with the .fpc extension.
        assertTrue(streams.get(1).getPath().endsWith("IMG_7.fpc"));
        assertEquals(3, unzip(streams.get(1)).get("IMG_7.jpg").length);
        String json = new String(unzip(streams.get(1)).get("place.json"), "UTF-8");
        // place.json is read back with Gson into a PlaceEntity, and its name must round-trip.
        assertEquals("Spring", new Gson().fromJson(json, PlaceEntity.class).getPlaceName());

        // a photo whose file is missing is left out: the zip holds place.json alone
        choose(activity, row(list, "Ford"), R.id.menu_item_share);
        streams = shared(activity).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        assertEquals(Set.of("place.json"), unzip(streams.get(0)).keySet());
    }

    /** The track.gpx share, once the disk thread has written it; returns the intent and the file's text. */
    private Intent sharedTracks(Activity activity, StringBuilder file) throws Exception {
        DataLayerTest.drain();
        Intent send = shared(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("application/vnd.foresttracks", send.getType());
        Uri gpx = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // Only the authority and the last path segment, track.gpx, are checked, whatever
        // directories lie between them.
        assertEquals(AUTHORITY + "/track.gpx", gpx.getAuthority() + "/" + gpx.getLastPathSegment());
        file.append(read(gpx));
        return send;
    }

    @Test
    public void sharesOneTrackAndTwoTracksAsTrackGpx() throws Exception {
        DataRepository repo = DataRepository.getInstance(app);
        repo.insertTrack(DataLayerTest.track("Morning walk", 0, DataLayerTest.T0, 2));
        repo.insertTrack(DataLayerTest.track("Evening walk", 0, DataLayerTest.T0 + 3600_000L, 2));
        PlacesActivity activity = startPlaces();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView list = TracksFragment.newInstance(2, null, Constants.ORDER_BY_DISTANCE).requireView().findViewById(R.id.rv_track_list);

        choose(activity, row(list, "Morning walk"), R.id.menu_item_share);
        StringBuilder file = new StringBuilder();
        Intent send = sharedTracks(activity, file);
        assertEquals("Morning walk", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The single share holds only the chosen track: its name element is present and "Evening"
        // appears nowhere.
        assertTrue(file.indexOf("<name>Morning walk</name>") > 0 && file.indexOf("Evening") < 0);

        // Picking both rows' cb_pick boxes and then the toolbar share action sends both tracks in
        // one file.
        row(list, "Morning walk").findViewById(R.id.cb_pick).performClick();
        row(list, "Evening walk").findViewById(R.id.cb_pick).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_share_tracks);
        file.setLength(0);
        send = sharedTracks(activity, file);
        // A multi-track share uses desc_list_of_tracks as its subject, and its text lists each
        // track name followed by ": ".
        assertEquals(app.getString(R.string.desc_list_of_tracks), send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Morning walk: ") && text.contains("Evening walk: "));
        assertTrue(file.indexOf("<name>Morning walk</name>") > 0 && file.indexOf("<name>Evening walk</name>") > 0);
    }
}

/*
 * Drives LocationUpdatesService under Robolectric by feeding it simulated GPS fixes placed in
 * metres around a target place. Each test binds the service with that target and a track id, asks
 * it for updates, then checks what comes out: local broadcasts, text from the shadow speech
 * engine, toasts, the foreground notification and track rows. Fix times move forward 30 s apiece
 * on a per-test clock. setUp sets the speaking interval preference to 0 so that each fix may
 * produce speech.
 */
package su.selralia.forestplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.TrackHeader;
import su.selralia.forestplaces.db.TrackPoint;
import su.selralia.forestplaces.ui.MapActivity;
import su.selralia.forestplaces.utils.PreferencesTools;

/** Guidance by LocationUpdatesService, bound and started as the map screens do, fed GPS fixes. */
@RunWith(RobolectricTestRunner.class)
public class GuidanceTest {

    /**
     * The target place; every fix is given as metres north and east of this point.
     */
    private static final double LAT = 55.0, LNG = 37.0;

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Seconds of simulated elapsed time, advanced by each fix.
     */
    private long clock;

    @Before
    public void setUp() throws Exception {
        TestProcess.freshInstall();
        // Fine location is granted so the service's location requests are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Speech is due on every fix (the app's own code runs on the real clock).
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_notification_interval), "0").apply();
        // The shadow engine must report the app's speech locale as available, or no text would be
        // spoken.
        ShadowTextToSpeech.addLanguageAvailability(new Locale(app.getString(R.string.text2speech_locale)));
        // Collects every ACTION_BROADCAST intent the service sends, for counting and reading
        // extras.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(LocationUpdatesService.ACTION_BROADCAST));
    }

    /** Binds with the target and track id as MapActivity does and requests updates as its guidance button does. */
    private ServiceController<LocationUpdatesService> startGuidance(long trackId) {
        // The place id 7 is checked later in the notification's open action.
        Intent bind = new Intent(app, LocationUpdatesService.class)
                .putExtra(LocationUpdatesService.EXTRA_TARGET_PLACE, new PlaceEntity(7, "Spring", new LatLng(LAT, LNG), 5))
                .putExtra(LocationUpdatesService.EXTRA_TRACK_ID, trackId);
        ServiceController<LocationUpdatesService> controller =
                Robolectric.buildService(LocationUpdatesService.class, bind).create().bind();
        controller.get().requestLocationUpdates();
        return controller;
    }

    /** A GPS fix metres north and east of the target, taken 30 s after the previous one. */
    private Location fix(double north, double east, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 111,195 m per degree of latitude, from a mean Earth radius of 6,371 km.
        fix.setLatitude(LAT + north / 111195);
        // A degree of longitude shrinks by cos(latitude): at 55° that is about 0.574, roughly
        // 63,800 m.
        fix.setLongitude(LNG + east / (111195 * Math.cos(Math.toRadians(LAT))));
        fix.setAccuracy(accuracy);
        clock += 30;
        // 30 s becomes 30,000,000,000 ns; the long literal keeps this from overflowing int.
        fix.setElapsedRealtimeNanos(clock * 1_000_000_000L);
        return fix;
    }

    private Location moving(double north, double east, float bearing) {
        Location fix = fix(north, east, 10);
        fix.setBearing(bearing);
        // A bearing and a speed of 1.2 m/s make the fix look like walking, which the turn-advice
        // tests need.
        fix.setSpeed(1.2f);
        return fix;
    }

    private Location feed(Location fix) {
        // simulateLocation hands the fix to registered listeners; idling the main looper runs
        // whatever they posted.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Plays the speech engine: it finishes its set-up once the first message is waiting.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // onInit is fired only while nothing has been spoken, so later feeds do not repeat the
        // set-up.
        if (tts != null && shadowOf(tts).getSpokenTextList().isEmpty()) {
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        return fix;
    }

    private List<String> spoken() {
        // The last speech engine created is the one the service uses.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private String lastSpoken() {
        return spoken().get(spoken().size() - 1);
    }

    private void battery(int level) {
        // A sticky broadcast is what registerReceiver(null, ...) returns, so the service can read
        // the level; with a scale of 100 the level is the percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Reads the database on the app's disk thread, after the writes queued before. */
    private static <T> T onDiskIO(Callable<T> read) throws Exception {
        FutureTask<T> task = new FutureTask<>(read);
        AppExecutors.getInstance().diskIO().execute(task);
        // No timeout here, unlike DataLayerTest; a stalled executor would block the test.
        return task.get();
    }

    /** A track id no stored point has, as the app takes for its next track. */
    private long newTrackId() throws Exception {
        // Taking the id from the DAO ensures no stored point already belongs to this track.
        return onDiskIO(() -> AppDatabase.getInstance(app).trackDao().getNewTrackId());
    }

    @Test
    public void fixesAreBroadcastWrittenToTheTrackAndGiveDistanceAndDirection() throws Exception {
        long trackId = newTrackId();
        startGuidance(trackId);
        // The fix is 300 m south of the target, so the place lies to the north.
        Location fix = feed(fix(-300, 0, 10));

        assertEquals(1, broadcasts.size());
        Location sent = broadcasts.get(0).getParcelableExtra(LocationUpdatesService.EXTRA_LOCATION);
        assertEquals(fix.getLatitude(), sent.getLatitude(), 1e-9);
        // A fix without a bearing is broadcast with EXTRA_USE_BEARING false.
        assertFalse(broadcasts.get(0).getBooleanExtra(LocationUpdatesService.EXTRA_USE_BEARING, true));
        List<TrackPoint> track = onDiskIO(() -> AppDatabase.getInstance(app).trackDao().getTrackById(trackId));
        assertEquals(1, track.size());
        assertEquals(fix.getLatitude(), track.get(0).getLatitude(), 1e-9);
        // An accuracy of 10 is spoken as 11 metres.
        assertEquals("The place is 300 m away to the north. accuracy 11 metres.", lastSpoken());
        assertEquals(lastSpoken(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withinTheAccuracyItSaysAtThePlaceThreeTimes() {
        startGuidance(0);
        // Each fix is 5 m from the target (3-4-5), inside the 10 m accuracy; four fixes give only
        // three messages, so the fourth is silent.
        for (int i = 0; i < 4; i++) feed(fix(4, 3, 10));
        assertEquals(Collections.nCopies(3, "You are at the place. accuracy 11 metres."), spoken());
    }

    @Test
    public void aSteadyBearingGivesTurnAdvice() {
        startGuidance(0);
        // Three fixes heading east (90°) while the place lies north give the advice to turn left
        // by 90 degrees.
        for (int i = 0; i < 3; i++) feed(moving(-300, 12 * i, 90));
        assertTrue(broadcasts.get(2).getBooleanExtra(LocationUpdatesService.EXTRA_USE_BEARING, false));
        assertEquals("The place is 300 m away to the north. accuracy 11 metres. Turn left by 90 degrees!", lastSpoken());
    }

    @Test
    public void accuracyDeteriorationAndNoSignalAreAnnounced() {
        startGuidance(0);
        feed(fix(-300, 0, 10));
        feed(fix(-300, 0, 40));
        // The accuracy goes from 10 to 40 m, a ratio of 4.
        assertTrue(spoken().contains("Accuracy got 4 times worse: 40 metres."));
        feed(fix(-300, 0, 150));
        // At 150 m accuracy, no distance is spoken, only the loss of signal.
        assertEquals("No navigation signal", lastSpoken());
    }

    @Test
    public void batteryIsAnnouncedBelowNinetyPercentOfTheKeptLevel() {
        battery(80);
        startGuidance(0);
        feed(fix(-300, 0, 10));
        // The first fix announces the level and keeps 80 as the reference.
        assertTrue(lastSpoken(), lastSpoken().endsWith(". The battery is at 80 percent."));
        battery(73);
        feed(fix(-300, 0, 10));
        // 73 is not below 72 (90 % of 80), so nothing is said and 80 stays the reference.
        assertFalse(lastSpoken(), lastSpoken().contains("battery"));
        battery(71);
        feed(fix(-300, 0, 10));
        // 71 is below 72, so it is announced.
        assertTrue(lastSpoken(), lastSpoken().endsWith(". The battery is at 71 percent."));
    }

    @Test
    public void unboundItRunsInTheForegroundAndItsStopActionEndsUpdates() {
        ServiceController<LocationUpdatesService> controller = startGuidance(0);
        feed(fix(-300, 0, 10));
        // Unbinding leaves the service running in the foreground with the last guidance text in
        // its notification.
        controller.unbind();

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("The place is 300 m away to the north. accuracy 11 metres.",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, notification.actions.length);
        Intent open = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(MapActivity.class.getName(), open.getComponent().getClassName());
        // The first action opens MapActivity for place 7, the target given in startGuidance.
        assertEquals(7, open.getLongExtra("instance_place_id", 0));

        // The second action's intent reaches onStartCommand with flags 0 and start id 2.
        controller.withIntent(shadowOf(notification.actions[1].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertFalse(PreferencesTools.requestingLocationUpdates(app));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        feed(fix(-300, 0, 10));
        // The broadcast count stays at 1, so the fix fed after stopping reached no listener.
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void directionTextsNameTheEightSectorsAndTheClockHours() {
        startGuidance(0);
        String[] sectors = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
        for (int i = 0; i < 8; i++) {
            double towards = Math.toRadians(45 * i);
            // The fix is placed 305 m from the target, opposite to 45·i degrees, so the place lies
            // at 45·i degrees from it; 305 is spoken as 300 m, cut down to tens.
            feed(fix(-305 * Math.cos(towards), -305 * Math.sin(towards), 10));
            assertTrue(lastSpoken(), lastSpoken().startsWith("The place is 300 m away to the " + sectors[i] + "."));
        }
        // Unit "1" switches the turn advice from degrees to clock hours.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_angle_prompt_unit), "1").apply();
        float[] headings = {90, 270, 180};
        String[] advice = {"Turn left to 9 o'clock!", "Turn right to 3 o'clock!", "Turn around to 6 o'clock!"};
        for (int h = 0; h < 3; h++) {
            // The place lies north; heading east asks for 9 o'clock, west for 3 o'clock, south for
            // 6 o'clock.
            for (int i = 0; i < 3; i++) feed(moving(-300, 0, headings[h]));
            assertTrue(lastSpoken(), lastSpoken().endsWith(" " + advice[h]));
        }
    }

    @Test
    public void stoppingGuidanceInMapActivityWritesTheTrackHeader() throws Exception {
        long trackId = newTrackId();
        // The activity will take this id for the track it records.
        PreferencesTools.setNextTrackId(app, trackId);
        // Makes Robolectric bind the real LocationUpdatesService when MapActivity binds; the
        // property is JVM-wide, hence cleared in finally.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            MapActivity map = Robolectric.buildActivity(MapActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/?q=55.0,37.0"))).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            map.findViewById(R.id.fab_guidance).performClick();
            // Fixes at 300, 200 and 100 m south of the target, two 100 m steps apart.
            for (int i = 3; i > 0; i--) feed(fix(-100 * i, 0, 10));
            map.findViewById(R.id.fab_guidance).performClick();

            assertFalse(PreferencesTools.requestingLocationUpdates(app));
            TrackHeader header = onDiskIO(() -> AppDatabase.getInstance(app).trackHeaderDao().getTrackHeaderById(trackId));
            // The stored length is the 200 m walked, within 2 m.
            assertEquals(200.0, header.getLength(), 2.0);
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }
}

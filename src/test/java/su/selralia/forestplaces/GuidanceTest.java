package su.selralia.forestplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.TrackPoint;

/** Guidance by LocationUpdatesService, bound and started as the map screens do, fed GPS fixes. */
@RunWith(RobolectricTestRunner.class)
public class GuidanceTest {

    private static final double LAT = 55.0, LNG = 37.0;

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final List<Intent> broadcasts = new ArrayList<>();
    private long clock;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowTextToSpeech.addLanguageAvailability(new Locale(app.getString(R.string.text2speech_locale)));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(LocationUpdatesService.ACTION_BROADCAST));
    }

    /** Binds with the target and track id as MapActivity does and requests updates as its guidance button does. */
    private ServiceController<LocationUpdatesService> startGuidance(long trackId) {
        Intent bind = new Intent(app, LocationUpdatesService.class)
                .putExtra(LocationUpdatesService.EXTRA_TARGET_PLACE, new PlaceEntity(7, "Spring", new LatLng(LAT, LNG), 5))
                .putExtra(LocationUpdatesService.EXTRA_TRACK_ID, trackId);
        ServiceController<LocationUpdatesService> controller =
                Robolectric.buildService(LocationUpdatesService.class, bind).create().bind();
        controller.get().requestLocationUpdates();
        return controller;
    }

    /** A GPS fix metres north and east of the target, fed 30 s after the previous one. */
    private Location feed(double north, double east, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT + north / 111195);
        fix.setLongitude(LNG + east / (111195 * Math.cos(Math.toRadians(LAT))));
        fix.setAccuracy(accuracy);
        clock += 30;
        fix.setElapsedRealtimeNanos(clock * 1_000_000_000L);
        return feed(fix);
    }

    private Location feed(Location fix) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && shadowOf(tts).getSpokenTextList().isEmpty()) {
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        return fix;
    }

    private String lastSpoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /** Reads the database on the app's disk thread, after the writes queued before. */
    private static <T> T onDiskIO(Callable<T> read) throws Exception {
        FutureTask<T> task = new FutureTask<>(read);
        AppExecutors.getInstance().diskIO().execute(task);
        return task.get();
    }

    @Test
    public void fixesAreBroadcastWrittenToTheTrackAndGiveDistanceAndDirection() throws Exception {
        startGuidance(41);
        Location fix = feed(-300, 0, 10);

        assertEquals(1, broadcasts.size());
        Location sent = broadcasts.get(0).getParcelableExtra(LocationUpdatesService.EXTRA_LOCATION);
        assertEquals(fix.getLatitude(), sent.getLatitude(), 1e-9);
        assertFalse(broadcasts.get(0).getBooleanExtra(LocationUpdatesService.EXTRA_USE_BEARING, true));
        List<TrackPoint> track = onDiskIO(() -> AppDatabase.getInstance(app).trackDao().getTrackById(41));
        assertEquals(1, track.size());
        assertEquals(fix.getLatitude(), track.get(0).getLatitude(), 1e-9);
        assertEquals("The place is 300 m away to the north. accuracy 11 metres.", lastSpoken());
    }
}

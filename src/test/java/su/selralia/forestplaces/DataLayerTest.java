/*
 * Checks, under Robolectric, how tracks are stored, deleted, exported and imported. Tests insert
 * synthetic tracks through TrackListViewModel and read them back through DataRepository, the DAOs
 * or GpxTool. Writes are queued on the AppExecutors disk executor, so each assertion follows
 * drain, which queues an empty task and waits for it. Hand-written GPX files and the PlaceTools
 * distance strings are covered too.
 */
package su.selralia.forestplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.db.Track;
import su.selralia.forestplaces.db.TrackHeader;
import su.selralia.forestplaces.db.TrackPoint;
import su.selralia.forestplaces.utils.GpxTool;
import su.selralia.forestplaces.utils.PlaceTools;
import su.selralia.forestplaces.vm.TrackListViewModel;

/** The rules of the data layer, through DataRepository, PlaceTools, GpxTool and TrackListViewModel. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    static final long T0 = 1_600_000_000_000L; // whole seconds, as GPX keeps them
    /**
     * 86,400,000 ms; the age test puts "old" at T0 and "new" at T0 + 864,000,000 ms, with the cut
     * at T0 + 432,000,000 ms between them.
     */
    static final long DAY = 24 * 3600_000L;

    private Application app;
    private TrackListViewModel vm;
    private DataRepository repo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestProcess.freshInstall();
        vm = new TrackListViewModel(app);
        repo = DataRepository.getInstance(app);
    }

    /** Runs the call on the disk executor after everything queued before (Room refuses the main thread). */
    static <T> T disk(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        AppExecutors.getInstance().diskIO().execute(task);
        // Waits at most 20 s, so a stalled executor fails the test with a TimeoutException instead
        // of hanging; an exception inside call comes back wrapped in an ExecutionException.
        return task.get(20, TimeUnit.SECONDS);
    }

    static void drain() throws Exception {
        // When the empty task has run, every task queued before it has run as well.
        disk(() -> null);
    }

    /** A track whose points lie 100 m apart, one minute each from the given start. */
    static Track track(String name, int locked, long start, int points) {
        List<TrackPoint> list = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            // Latitude grows by 0.0009 degrees per point, about 100 m (0.0009 × 111,195 m), and
            // each point is one minute after the last.
            list.add(new TrackPoint(0, start + i * 60_000L, 55.123456 + i * 0.0009, 37.654321, 3 + i));
        }
        // The header's times and bounds come from the points; only name and lock flag are set by
        // hand afterwards.
        TrackHeader header = PlaceTools.getTrackHeaderFromPoints(list);
        header.setName(name);
        header.setLocked(locked);
        return new Track(header, list);
    }

    private TrackHeader header(String name) throws Exception {
        // A linear search by name; null means no stored header has that name, which the deletion
        // tests read as "deleted".
        for (TrackHeader h : disk(repo::getAllTrackHeaders)) if (name.equals(h.getName())) return h;
        return null;
    }

    private List<TrackPoint> points(long trackId) throws Exception {
        return disk(() -> vm.getTrack(trackId));
    }

    @Test
    public void lockedTrackIsNeverDeletedAloneOrByAge() throws Exception {
        vm.insertTrack(track("kept", 1, T0, 2));
        drain();
        long id = header("kept").getTrackId();
        // Both kinds of deletion are requested: by id, and by age with a cut one day after the
        // track's start at T0; a lock value of 1 must outlast both.
        vm.deleteTrack(id);
        repo.deleteTracksWithHeadersOlderThen(T0 + DAY);
        drain();
        drain(); // the deletions by age are queued from the disk thread
        assertNotNull(header("kept"));
        // Both points survive, so the lock protects the points as well as the header.
        assertEquals(2, points(id).size());
    }

    @Test
    public void deletingByAgeKeepsNewerTracks() throws Exception {
        vm.insertTracks(Arrays.asList(track("old", 0, T0, 2), track("new", 0, T0 + 10 * DAY, 2)));
        drain();
        long oldId = header("old").getTrackId();
        long newId = header("new").getTrackId();
        // The cut at T0 + 5 days falls between the two starts, T0 and T0 + 10 days.
        repo.deleteTracksWithHeadersOlderThen(T0 + 5 * DAY);
        drain();
        drain();
        assertNull(header("old"));
        // The old track's points go with its header, not only the header row.
        assertTrue(points(oldId).isEmpty());
        assertNotNull(header("new"));
        assertEquals(2, points(newId).size());
    }

    @Test
    public void fillTrackHeaderKeepsTheStoredName() throws Exception {
        vm.insertTrack(track("Lake loop", 0, T0, 2));
        drain();
        long id = header("Lake loop").getTrackId();
        Location fix = new Location("gps");
        fix.setLatitude(55.2);
        fix.setLongitude(37.7);
        // The added point at latitude 55.2 lies north of both stored points (55.123456 and
        // 55.124356) and ten minutes after T0.
        vm.insertTrackPoint(id, T0 + 600_000L, fix);
        vm.writeTrackHeader(id);
        drain();
        // The header is read straight from the DAO by id, not by name, so a rename would still be
        // caught by the name assertion.
        TrackHeader h = disk(() -> AppDatabase.getInstance(app).trackHeaderDao().getTrackHeaderById(id));
        assertEquals("Lake loop", h.getName());
        assertEquals(T0 + 600_000L, h.getFinishTime());
        // The recomputed bounds take the new northernmost point, 55.2, while the name given at
        // insert is kept.
        assertEquals(55.2, h.getMaxLat(), 1e-9);
    }

    @Test
    public void insertTrackGivesPointsAndHeaderOneNewId() throws Exception {
        vm.insertTrack(track("first", 0, T0, 1));
        drain();
        long next = disk(vm::getNewTrackId);
        Track t = track("second", 0, T0 + DAY, 3);
        // The id 77 set on the header and its points is expected to be replaced, not stored.
        t.getTrackHeader().setTrackId(77);
        for (TrackPoint p : t.getListOfPoints()) p.setTrackId(77);
        vm.insertTrack(t);
        drain();
        // Header and points both get the id that getNewTrackId offered before the insert.
        assertEquals(next, header("second").getTrackId());
        assertEquals(3, points(next).size());
        // After storing, the next offered id has moved on by one.
        assertEquals(next + 1, (long) disk(vm::getNewTrackId));
    }

    @Test
    public void gpxWrittenBySharingReadsBackTheSameTracks() throws Exception {
        // The default zone is JVM-wide, so it is saved here and restored in finally to keep other
        // tests unaffected.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // the file then carries +0530
        try {
            // The first name holds &, < and >, which must be escaped in the XML and read back
            // unchanged.
            vm.insertTracks(Arrays.asList(track("Bog & <birches>", 0, T0, 3), track("Ridge", 0, T0 + DAY, 2)));
            drain();
            List<TrackHeader> stored = disk(repo::getAllTrackHeaders);
            List<Long> ids = new ArrayList<>();
            for (TrackHeader h : stored) ids.add(h.getTrackId());
            // drain lets any work shareTracks queued on the disk executor finish before the file
            // is read from the external cache directory.
            new GpxTool(app).shareTracks(ids);
            drain();

            List<Track> read = new GpxTool(app).loadTracksFromGpxFile(
                    Uri.fromFile(new File(app.getExternalCacheDir(), "track.gpx")));

            assertEquals(2, read.size());
            for (int i = 0; i < 2; i++) {
                assertEquals(stored.get(i).getName(), read.get(i).getTrackHeader().getName());
                List<TrackPoint> expected = points(ids.get(i));
                List<TrackPoint> actual = read.get(i).getListOfPoints();
                assertEquals(expected.size(), actual.size());
                for (int p = 0; p < expected.size(); p++) {
                    // Times must match to the millisecond even though the file carries a +0530
                    // offset.
                    assertEquals(expected.get(p).getPointTime(), actual.get(p).getPointTime());
                    // A delta of 0 demands that the file keeps enough digits to give back the very
                    // same double.
                    assertEquals(expected.get(p).getLatitude(), actual.get(p).getLatitude(), 0);
                    assertEquals(expected.get(p).getLongitude(), actual.get(p).getLongitude(), 0);
                    assertEquals(expected.get(p).getSigma(), actual.get(p).getSigma());
                }
            }
            // importing one's own export is seen as a duplicate; an unknown track is not
            assertTrue(PlaceTools.thereIsDuplication(read, stored));
            // A changed name alone makes the track count as new, so the name is part of what is
            // matched.
            read.get(0).getTrackHeader().setName("other");
            assertFalse(PlaceTools.thereIsDuplication(read.subList(0, 1), stored));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void gpxSegmentsJoinIntoOneTrackAndMalformedGpxGivesNoTracks() throws Exception {
        File file = new File(app.getCacheDir(), "in.gpx");
        // The metadata name "skip" must not become a track name, and the single trk holds two
        // trkseg elements.
        write(file, "<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
                + "<metadata><name>skip</name></metadata><trk><name>Two parts</name>"
                + "<trkseg><trkpt lat=\"55.1\" lon=\"37.1\"><ele>150</ele><time>2020-05-01T10:15:00Z</time></trkpt></trkseg>"
                + "<trkseg><trkpt lat=\"55.2\" lon=\"37.2\"><time>2020-05-01T10:20:00Z</time><pdop>2.7</pdop></trkpt></trkseg>"
                + "</trk></gpx>");
        List<Track> tracks = new GpxTool(app).loadTracksFromGpxFile(Uri.fromFile(file));
        // The two segments come back as one track of two points.
        assertEquals(1, tracks.size());
        assertEquals("Two parts", tracks.get(0).getTrackHeader().getName());
        List<TrackPoint> points = tracks.get(0).getListOfPoints();
        assertEquals(2, points.size());
        assertEquals(55.2, points.get(1).getLatitude(), 0);
        // 2020-05-01T10:20:00Z in epoch milliseconds; the Z time is read as UTC.
        assertEquals(1588328400000L, points.get(1).getPointTime());
        // pdop 2.7 comes back as sigma 2, so the fraction is dropped rather than rounded.
        assertEquals(2, points.get(1).getSigma());
        // The header spans both segments: 10:15 to 10:20 is 300,000 ms.
        assertEquals(300_000L, tracks.get(0).getTrackHeader().getFinishTime() - tracks.get(0).getTrackHeader().getStartTime());

        // The file stops inside an unclosed trkpt, with no closing trk or gpx; the loader must
        // return an empty list rather than throw or return a partial track.
        write(file, "<gpx><trk><name>cut</name><trkseg><trkpt lat=\"55.1\" lon=\"37.1\"></trkseg>");
        assertTrue(new GpxTool(app).loadTracksFromGpxFile(Uri.fromFile(file)).isEmpty());
    }

    private static void write(File file, String text) throws Exception {
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    @Test
    public void distanceStringsRoundByRange() {
        assertEquals("99 m", PlaceTools.getDistanceString(app, 99));
        // 99 m stays exact while 347 m drops to 340, cut down to tens rather than rounded to 350.
        assertEquals("340 m", PlaceTools.getDistanceString(app, 347));
        assertEquals("2.5 km", PlaceTools.getDistanceString(app, 2500));
        // From 2500 m up, kilometres are shown: 2.5 with one decimal, 12345 m as whole 12 km; the
        // brief forms below drop the space.
        assertEquals("12 km", PlaceTools.getDistanceString(app, 12345));
        assertEquals("340m", PlaceTools.getDistanceBriefString(app, 347));
        assertEquals("12km", PlaceTools.getDistanceBriefString(app, 12345));
    }
}

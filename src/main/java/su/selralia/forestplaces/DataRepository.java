/*
 * Single shared gateway from the app to the database for places, track points and track headers.
 * One instance is created from a Context and keeps the DAOs plus two LiveData lists made at
 * construction, which callers observe. Writes are posted to the disk-I/O executor from
 * AppExecutors and return at once, while the plain List getters and getNewTrackId query the DAO on
 * the calling thread. Track headers are derived from stored points: fillTrackHeader rebuilds a
 * header from whatever points already exist for that track id.
 */
package su.selralia.forestplaces;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.LiveData;

import java.util.List;

import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.db.PlaceDao;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.Track;
import su.selralia.forestplaces.db.TrackDao;
import su.selralia.forestplaces.db.TrackHeader;
import su.selralia.forestplaces.db.TrackHeaderDao;
import su.selralia.forestplaces.db.TrackPoint;
import su.selralia.forestplaces.utils.PlaceTools;

import timber.log.Timber;

public class DataRepository {

    /**
     * Created lazily in getInstance and then kept for the process; resetInstance swaps what it
     * holds rather than the object itself.
     */
    private static DataRepository sInstance;

    /**
     * Not final because resetInstance replaces the database, the place DAO and the place list,
     * while the track DAO and header DAO fields are set only once in the constructor.
     */
    private AppDatabase mDatabase;
    private PlaceDao mPlaceDao;
    private final TrackDao mTrackDao;
    private final TrackHeaderDao mTrackHeaderDao;
    private LiveData<List<PlaceEntity>> mAllPlaces;
    private final LiveData<List<TrackHeader>> mAllTrackHeaders;

    private DataRepository(final Context context) {
        mDatabase = AppDatabase.getInstance(context);
        mPlaceDao = mDatabase.placeDao();
        mTrackDao = mDatabase.trackDao();
        mTrackHeaderDao = mDatabase.trackHeaderDao();
        mAllPlaces = mPlaceDao.loadAllPlaces();
        mAllTrackHeaders = mTrackHeaderDao.loadAllTrackHeaders();
    }

    /**
     * Returns the LiveData cached by the constructor or resetInstance, so every caller observes
     * the same query object instead of starting a new one.
     */
    public LiveData<List<PlaceEntity>> loadAllPlaces() {
        return mAllPlaces;
    }

    public LiveData<List<TrackHeader>> loadAllTrackHeaders() {
        return mAllTrackHeaders;
    }

    /**
     * Runs the query directly on the calling thread, unlike the LiveData variants.
     */
    public List<TrackHeader> getAllTrackHeaders() {return mTrackHeaderDao.getAllTrackHeaders();}

    public LiveData<PlaceEntity> loadPlaceById(long placeId) {
        return mPlaceDao.loadPlaceById(placeId);
    }


    /**
     * Counts from the LiveData's current value, so it returns 0 both when there are no places and
     * before the place query has delivered its first result.
     */
    public int getPlacesCount() {
        if (mAllPlaces != null && mAllPlaces.getValue() != null) {
            return mAllPlaces.getValue().size();
        } else {
            return 0;
        }
    }

    /**
     * Posted to the disk executor; the method returns before the row is written.
     */
    public void insertPlace(final PlaceEntity place) {
        AppExecutors.getInstance().diskIO().execute(() -> {
            mDatabase.placeDao().insertPlace(place);
            Timber.i("A new place was added.");
        });
    }

    public void updatePlace(final PlaceEntity place) {
        AppExecutors.getInstance().diskIO().execute(() -> {
            mDatabase.placeDao().updatePlace(place);
            Timber.i("A place was updated.");
        });
    }

    public void deletePlace(final long placeId) {
        AppExecutors.getInstance().diskIO().execute(() -> {
            mDatabase.placeDao().deletePlaceById(placeId);
            Timber.i("A place was deleted.");
        });
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from building two repositories. The context
     * is used only on the first successful call.
     */
    public static DataRepository getInstance(final Context context) {
        if (sInstance == null) {
            synchronized (DataRepository.class) {
                if (sInstance == null) {
                    sInstance = new DataRepository(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Destroys and reopens the database singleton and rebinds the place DAO and place list;
     * callers holding the old place LiveData must call loadAllPlaces again to see the new one.
     */
    public void resetInstance(Application application) {
        AppDatabase.destroyInstance();
        mDatabase = AppDatabase.getInstance(application);
        mPlaceDao = mDatabase.placeDao();
        mAllPlaces = mPlaceDao.loadAllPlaces();
    }

    public LiveData<List<TrackPoint>> loadTrackById(final long trackId) {
        return mDatabase.trackDao().loadTrackById(trackId);
    }

    public List<TrackPoint> getTrackById(final long trackId) {
        return mDatabase.trackDao().getTrackById(trackId);
    }

    public void insertTrackPoint(final TrackPoint point) {
        AppExecutors.getInstance().diskIO().execute(() -> {
            mDatabase.trackDao().insertPoint(point);
            Timber.i("A track point was added.");
        });
    }

    /**
     * A missing header or a non-zero locked flag stops the delete, so a locked track keeps both
     * its header and its points; otherwise the header is removed first, then the points.
     */
    public void deleteTrackWithHeader(final long trackId) {
        AppExecutors.getInstance().diskIO().execute(() -> {
            TrackHeader header = mDatabase.trackHeaderDao().getTrackHeaderById(trackId);
            if (header == null || header.getLocked() != 0) {
                Timber.i("A track was NOT deleted!");
                return;
            }
            mDatabase.trackHeaderDao().deleteTrackHeaderById(trackId);
            mDatabase.trackDao().deleteTrackById(trackId);
            Timber.i("A track was deleted.");
            });
    }

    /**
     * Headers are read inside the executor task, and each unlocked one is passed to
     * deleteTrackWithHeader, which posts its own task, so the deletes run as separate later tasks
     * rather than inside this one.
     */
    public void deleteTracksWithHeadersOlderThen(final long tm) {
        AppExecutors.getInstance().diskIO().execute(() -> {
            List<TrackHeader> trackHeaders = mDatabase.trackHeaderDao().getTrackHeadersOlderThen(tm);
            for (TrackHeader header : trackHeaders) {
                if (header.getLocked() != 0) {
                    continue;
                }
                deleteTrackWithHeader(header.getTrackId());
            }
            Timber.i("A tracks was deleted.");
        });
    }


    /**
     * Synchronous DAO call on the calling thread; insertTrack fetches its id the same way but
     * inside its own task.
     */
    public long getNewTrackId() {
        return mDatabase.trackDao().getNewTrackId();
    }

    /**
     * Depends on the track's points being stored already: with no points it returns without
     * creating or changing a header.
     */
    public void fillTrackHeader(final long trackId) {
        AppExecutors.getInstance().diskIO().execute(() -> {
            List<TrackPoint> trackList = mTrackDao.getTrackById(trackId);

            if (trackList == null || trackList.size() < 1) {
                return;
            }

            // Header values are computed from the points; on update the stored name is copied over
            // so a name set earlier survives the rebuild.
            TrackHeader trackHeader = PlaceTools.getTrackHeaderFromPoints(trackList);

            TrackHeader existingHeader = mDatabase.trackHeaderDao().getTrackHeaderById(trackId);
            if (existingHeader == null) {
                mDatabase.trackHeaderDao().insertTrackHeader(trackHeader);
                Timber.i("The track header was added.");
            } else {
                trackHeader.setName(existingHeader.getName());
                mDatabase.trackHeaderDao().updateTrackHeader(trackHeader);
                Timber.i("The track header was updated.");
            }
        });
    }

    public void updateTrackHeader(final TrackHeader header) {
        AppExecutors.getInstance().diskIO().execute(() -> {
            mDatabase.trackHeaderDao().updateTrackHeader(header);
            Timber.i("The track header was updated.");
        });
    }

    /**
     * Takes a fresh id, stamps it on each point before inserting that point, then stamps it on the
     * header and inserts it, so the points and the header share one track id.
     */
    public void insertTrack(final Track track) {
        AppExecutors.getInstance().diskIO().execute(() -> {
            long newTrackId = mDatabase.trackDao().getNewTrackId();
            for (TrackPoint point: track.getListOfPoints()) {
                point.setTrackId(newTrackId);
                mDatabase.trackDao().insertPoint(point);
            }
            track.getTrackHeader().setTrackId(newTrackId);
            mDatabase.trackHeaderDao().insertTrackHeader(track.getTrackHeader());
        });
    }

}

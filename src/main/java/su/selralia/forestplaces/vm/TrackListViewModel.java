/*
 * Routes track work from the UI to the shared DataRepository: listing track headers, reading a
 * track's points, recording location fixes, and inserting, deleting or updating tracks and
 * headers. Unlike the place view models, it caches no LiveData, so each load call asks the
 * repository again.
 */
package su.selralia.forestplaces.vm;

import android.app.Application;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

import su.selralia.forestplaces.DataRepository;
import su.selralia.forestplaces.db.Track;
import su.selralia.forestplaces.db.TrackHeader;
import su.selralia.forestplaces.db.TrackPoint;

public class TrackListViewModel extends AndroidViewModel {

    private final DataRepository mRepository;

    public TrackListViewModel(@NonNull Application application) {
        super(application);
        mRepository = DataRepository.getInstance(application);
    }

    public LiveData<List<TrackHeader>> loadAllTrackHeaders() {
        return mRepository.loadAllTrackHeaders();
    }

    public long getNewTrackId() {
        return mRepository.getNewTrackId();
    }

    /**
     * Loads the observable points of trackId.
     */
    public LiveData<List<TrackPoint>> loadTrackById(long trackId) {
        return mRepository.loadTrackById(trackId);
    }

    /**
     * Returns the points as a plain list rather than LiveData, unlike loadTrackById.
     */
    public List<TrackPoint> getTrack(long trackId) {
        return mRepository.getTrackById(trackId);
    }

    public void insertTrackPoint(long trackId, long timeStamp, Location location) {

        // Location accuracy is a float in metres and the int cast drops the fraction, so 4.8
        // becomes 4.
        TrackPoint tp = new TrackPoint(trackId,
                timeStamp,
                location.getLatitude(),
                location.getLongitude(),
                (int)location.getAccuracy()
        );

        mRepository.insertTrackPoint(tp);
    }

    public void deleteTrack(long trackId) {
        mRepository.deleteTrackWithHeader(trackId);
    }

    public void writeTrackHeader(long trackId) {
        mRepository.fillTrackHeader(trackId);
    }

    public void updateTrackHeader(TrackHeader trackHeader) {
        mRepository.updateTrackHeader(trackHeader);
    }

    public void insertTrack(Track track) {
        mRepository.insertTrack(track);
    }

    /**
     * Each track is inserted with its own repository call, in list order, and an empty list does
     * nothing.
     */
    public void insertTracks(List<Track> tracks) {
        for (Track t :
                tracks) {
            mRepository.insertTrack(t);
        }
    }
}

package su.selralia.forestplaces.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

/**
 * The points of all tracks; a track is the points that share one trackId, in the order they were
 * stored.
 */
@Dao
public interface TrackDao {

    @Query("SELECT * FROM track_points WHERE trackId = :trackId ORDER BY id")
    LiveData<List<TrackPoint>> loadTrackById(long trackId);

    @Query("SELECT * FROM track_points WHERE trackId = :trackId ORDER BY id")
    List<TrackPoint> getTrackById(long trackId);

    @Insert
    void insertPoint(TrackPoint point);

    @Query("DELETE FROM track_points WHERE trackId = :trackId")
    void deleteTrackById(long trackId);

    /**
     * One above the highest stored track id, 1 when there are no points.
     */
    @Query("SELECT IFNULL(MAX(trackId), 0) + 1 FROM track_points")
    long getNewTrackId();
}

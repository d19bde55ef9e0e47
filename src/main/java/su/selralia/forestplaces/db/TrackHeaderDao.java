/*
 * Room access to track headers: a LiveData query for observers, and plain queries and writes that
 * run synchronously, so callers need a background thread.
 */
package su.selralia.forestplaces.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface TrackHeaderDao {

    @Query("SELECT * FROM track_headers")
    LiveData<List<TrackHeader>> loadAllTrackHeaders();

    @Query("SELECT * FROM track_headers")
    List<TrackHeader> getAllTrackHeaders();

    /**
     * Returns null when no header has that id.
     */
    @Query("SELECT * FROM track_headers WHERE trackId = :trackId")
    TrackHeader getTrackHeaderById(long trackId);

    /**
     * Headers of the tracks that finished before the given time.
     */
    @Query("SELECT * FROM track_headers WHERE finishTime < :time")
    List<TrackHeader> getTrackHeadersOlderThen(long time);

    @Insert
    void insertTrackHeader(TrackHeader trackHeader);

    /**
     * Matches the row by trackId; a header with no stored row changes nothing.
     */
    @Update
    void updateTrackHeader(TrackHeader trackHeader);

    @Query("DELETE FROM track_headers WHERE trackId = :trackId")
    void deleteTrackHeaderById(long trackId);
}

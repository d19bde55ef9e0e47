/*
 * Room access to the places table: reads return LiveData that emits again after the table changes,
 * while inserts, updates and deletes run synchronously on the caller's thread.
 */
package su.selralia.forestplaces.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface PlaceDao {

    @Query("SELECT * FROM places")
    LiveData<List<PlaceEntity>> loadAllPlaces();

    @Query("SELECT * FROM places WHERE id = :placeId")
    LiveData<PlaceEntity> loadPlaceById(long placeId);

    @Insert
    void insertPlace(PlaceEntity place);

    @Update
    void updatePlace(PlaceEntity place);

    @Query("DELETE FROM places WHERE id = :placeId")
    void deletePlaceById(long placeId);
}

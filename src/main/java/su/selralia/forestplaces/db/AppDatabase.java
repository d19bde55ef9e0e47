package su.selralia.forestplaces.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * One open database per process. Backup and restore copy the file "forest_places_db" after
 * destroyInstance, and the next getInstance opens that file again.
 */
@Database(entities = {PlaceEntity.class, TrackPoint.class, TrackHeader.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "forest_places_db";

    private static AppDatabase sInstance;

    public abstract PlaceDao placeDao();

    public abstract TrackDao trackDao();

    public abstract TrackHeaderDao trackHeaderDao();

    public static synchronized AppDatabase getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = Room.databaseBuilder(context.getApplicationContext(),
                    AppDatabase.class, DATABASE_NAME).build();
        }
        return sInstance;
    }

    /**
     * Closes the database, so its file can be copied, and drops the instance.
     */
    public static synchronized void destroyInstance() {
        if (sInstance != null) {
            sInstance.close();
            sInstance = null;
        }
    }
}

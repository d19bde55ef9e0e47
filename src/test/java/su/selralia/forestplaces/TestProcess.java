package su.selralia.forestplaces;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import su.selralia.forestplaces.db.AppDatabase;

/**
 * Starts a test as a new process would: Robolectric gives each test its own application and
 * folders, but keeps the app's singletons (database, repository, list pages), FileProvider's
 * roots and the view-model factory's application (with its folders) from the test before.
 */
public final class TestProcess {

    private TestProcess() {
    }

    /** A new process on a new install: no database file either. */
    public static void freshInstall() throws Exception {
        restart();
        RuntimeEnvironment.getApplication().deleteDatabase("forest_places_db");
    }

    public static void restart() throws Exception {
        onDisk(AppDatabase::destroyInstance);
        for (String name : new String[]{"su.selralia.forestplaces.DataRepository.sInstance",
                "su.selralia.forestplaces.ui.PointsFragment.sPointsFragment",
                "su.selralia.forestplaces.ui.TracksFragment.sTracksFragment",
                "androidx.core.content.FileProvider.sCache",
                "androidx.lifecycle.ViewModelProvider$AndroidViewModelFactory.sInstance"}) {
            int dot = name.lastIndexOf('.');
            Field field = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            if (field.get(null) instanceof Map) ((Map<?, ?>) field.get(null)).clear();
            else field.set(null, null);
        }
    }

    /** Runs the task on the app's disk thread after the work queued there, and waits for it. */
    public static void onDisk(Runnable task) throws Exception {
        FutureTask<Void> future = new FutureTask<>(task, null);
        AppExecutors.getInstance().diskIO().execute(future);
        future.get(20, TimeUnit.SECONDS);
    }
}

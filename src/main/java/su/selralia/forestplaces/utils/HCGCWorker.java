package su.selralia.forestplaces.utils;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import su.selralia.forestplaces.DataRepository;
import su.selralia.forestplaces.db.PlaceEntity;

/**
 * Helper for cleaning the place photo file storage: removes the orphaned files.
 */
public class HCGCWorker extends Worker {

    @NonNull
    private final Context mContext;

    public HCGCWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    /**
     * Always reports success, even when the cleanup was skipped.
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        deleteOrphanedFiles(mContext);
        // Indicate whether the work finished successfully with the Result
        return ListenableWorker.Result.success();
    }

    public static void deleteOrphanedFiles(@NonNull Context context) {
        File photoDirSrc = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        DataRepository repository = DataRepository.getInstance(context.getApplicationContext());
        // If this value is null, no file is deleted.
        List<PlaceEntity> allPlaces = repository.loadAllPlaces().getValue();

        if (allPlaces != null && photoDirSrc != null && photoDirSrc.exists()) {
            // Create a list of file names to keep
            List<String> filenamesToKeep = new ArrayList<>();
            for (PlaceEntity localPlace : allPlaces) {
                // Stored values are later compared with the bare file name, so a file is kept only
                // if some place stores exactly that name.
                filenamesToKeep.add(localPlace.getPreferredPhotoUri());
            }

            // Get the files in the photo folder and delete image files for non-existing places
            File[] files = photoDirSrc.listFiles((dir, name) -> name.endsWith(".jpg"));
            Objects.requireNonNull(files);
            List<File> filesToDelete = Arrays.asList(files);

            for (File fileToDelete : new ArrayList<>(filesToDelete)) {
                if (!filenamesToKeep.contains(fileToDelete.getName())) {
                    //noinspection ResultOfMethodCallIgnored
                    fileToDelete.delete();
                }
            }
        }
    }
}

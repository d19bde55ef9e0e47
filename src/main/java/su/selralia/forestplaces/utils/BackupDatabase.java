package su.selralia.forestplaces.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import su.selralia.forestplaces.R;
import su.selralia.forestplaces.db.AppDatabase;

import timber.log.Timber;

/**
 * Copies the database file to the sdcard to be able to pull it into a Google drive backup.<br>
 * Useful for debugging.
 */
public class BackupDatabase {

    /**
     * Resolves to <external storage root>/<folderName>. The path is built whether or not that
     * folder exists.
     */
    public static File getSdCardBackupFile(final String folderName) {
        return new File(Environment.getExternalStorageDirectory().getPath(), folderName);
    }

    public static String getBackupDirName(final String folderName) {
        return getSdCardBackupFile(folderName).getPath();
    }

    /**
     * The backup date is the folder's last-modified time. Returns null when no backup folder
     * exists.
     */
    public static @Nullable
    Date getBackupDate(final String folderName) {
        File backupFile = getSdCardBackupFile(folderName);
        if (backupFile.exists()) {
            return new Date(backupFile.lastModified());

        }
        return null;
    }

    /**
     * Makes a backup copy of database file and photo files in a folder on the device's SD card.
     * <p>
     * Useful for backup to a Google drive and for debugging. <br>
     *
     * @param context    context
     * @param dbname     database name
     * @param folderName name of the target subdirectory of SD card
     * @return false when nothing or only a part could be backed up
     */
    public static boolean copyDbToSDCard(final Context context, final String dbname, final String folderName) {
        // This runs before the photo folder check and its early return, so the database instance
        // is released even when nothing is copied.
        AppDatabase.destroyInstance();
        File currentDB = context.getDatabasePath(dbname);

        // Without a photo folder the whole backup is skipped, including the database file.
        File photoDirSrc = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (null == photoDirSrc) {
            Timber.e(context.getString(R.string.msg_no_folder_for_photo_backup));
            return false;
        }

        File backupRootDir = getSdCardBackupFile(folderName);
        File backupDB = new File(backupRootDir, dbname);

        // The old backup folder is wiped first. Photos are then copied into the folder root, and
        // the database file is added next to them. A failure after the delete leaves a partial or
        // empty backup folder, and is logged and reported as false.
        try {
            FileTools.deleteFolder(backupRootDir);
            FileTools.copyFolder(photoDirSrc, backupRootDir);
            FileTools.copyFile(currentDB, backupDB);
        } catch (Exception e) {
            Timber.e(e.toString());
            Timber.e(Log.getStackTraceString(e));
            return false;
        }
        return true;
    }

    /**
     * Copies back a database file and photo files from a backup folder on the device's SD card<br>
     * to the database location on the device.<br>
     * The local photo folder is deleted before the backup is copied into it.
     *
     * @param context    context
     * @param dbname     database name
     * @param folderName name of the target subdirectory of SD card
     * @return false when nothing or only a part could be restored
     */
    public static boolean loadFromSdCard(final Context context, final String dbname, final String folderName) {
        AppDatabase.destroyInstance();
        File currentDB = context.getDatabasePath(dbname);

        File photoDirTarget = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (null == photoDirTarget) {
            Timber.e(context.getString(R.string.msg_no_backup_of_photos));
            return false;
        }

        File backupRootDir = getSdCardBackupFile(folderName);
        File backupDB = new File(backupRootDir, dbname);

        try {
            // The local photos are deleted, then the whole backup folder is copied in, including
            // the database file. Finally the backup database is written over the live one.
            // Failures are logged and reported as false.
            FileTools.deleteFolder(photoDirTarget);
            FileTools.copyFolder(backupRootDir, photoDirTarget);
            FileTools.copyFile(backupDB, currentDB);
        } catch (Exception e) {
            Timber.e(e.toString());
            Timber.e(Log.getStackTraceString(e));
            return false;
        }
        return true;
    }

    /**
     * Gets the list of elements that are present in one collection, but not in another one.
     * If lists contain equal elements, then <br>
     * beforeList - afterList = extraFilesNamesInBackup <br>
     * afterList - beforeList = missingFileNamesInBackup <br>
     *
     * @param beforeList a collection with elements
     * @param afterList  a reduced collection, lacking some elements from beforeList
     * @return a collection of elements that were in beforeList, but absent in afterList
     */
    public static List<String> getToDelete(List<String> beforeList, List<String> afterList) {
        // beforeList - afterList = extraFilesNamesInBackup
        // afterList - beforeList = missingFileNamesInBackup
        List<String> extraFilesNamesInBackup = new ArrayList<>();
        // Elements are matched with equals via List.contains, and duplicates in beforeList are
        // kept. For example, before [a, b, c, a] and after [b] give [a, c, a].
        for (String currentName : beforeList) {
            if (!afterList.contains(currentName)) {
                extraFilesNamesInBackup.add(currentName);
            }
        }
        return extraFilesNamesInBackup;
    }

    /**
     * Gets the list of elements that are present in one collection, but not in another one.
     * If lists contain equal elements, then <br>
     * beforeList - afterList = extraFilesNamesLocally <br>
     * afterList - beforeList = missingFileNamesInBackup <br>
     *
     * @param beforeList a collection of elements already present
     * @param afterList  a collection of elements available somewhere (server or storage).
     * @return a collection of elements that are present in afterList, but absent in beforeList
     */
    public static List<String> getToUpload(List<String> beforeList, List<String> afterList) {
        // beforeList - afterList = extraFilesNamesLocally
        // afterList - beforeList = missingFileNamesInBackup
        List<String> namesToUpload = new ArrayList<>();
        // For example, before [a, b] and after [b, c, c] give [c, c]. Elements keep their order in
        // afterList.
        for (String currentName : afterList) {
            if (!beforeList.contains(currentName)) {
                namesToUpload.add(currentName);
            }
        }
        return namesToUpload;
    }

    /**
     * Gets the name of the folder on Google drive to save database and photos backup.<br>
     * It is the same as the backup name.
     *
     * @param backupName backup name
     * @return Google drive backup folder name
     */
    public static String getGoogleDriveBackupName(String backupName) {
        // Returns the backup name unchanged.
        return backupName;
    }
}

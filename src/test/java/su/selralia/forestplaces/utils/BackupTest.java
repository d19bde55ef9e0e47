package su.selralia.forestplaces.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import su.selralia.forestplaces.AppExecutors;
import su.selralia.forestplaces.DataRepository;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.TestProcess;
import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.PlaceLocation;
import su.selralia.forestplaces.stubs.StorageDocumentsProvider;
import su.selralia.forestplaces.ui.BackupActivity;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * The database file name used by AppDatabase; a backup folder holds the copy under the same
     * name.
     */
    private static final String DB = "forest_places_db";
    private Application app;
    /**
     * The external Pictures folder, where the tests put the photos that places name by file name.
     */
    private File photos;
    private File folder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        photos = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // the folder a user picks: named like the app's backup, under external storage
        folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + ".BACKUP");
        // No database file and no singleton is left from the test before, so the first addPlace
        // goes into a new, empty database.
        TestProcess.freshInstall();
    }

    /** As a new process would: the database and the repository are opened again. */
    private static void reopen() {
        // Any failure of the restart fails the test as an AssertionError.
        try {
            TestProcess.restart();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void addPlace(String name, String photo) throws Exception {
        // An id of 0 makes the database give a new id. The photo becomes the preferred photo URI,
        // or null for none. Running on the disk thread and then waiting on get stores the row
        // after any write already queued there and before the next step.
        FutureTask<Void> task = new FutureTask<>(() -> AppDatabase.getInstance(app).placeDao()
                .insertPlace(new PlaceEntity(0, name, null, 0, photo, null, new PlaceLocation(56, 38, 5))), null);
        AppExecutors.getInstance().diskIO().execute(task);
        task.get();
    }

    private List<String> placeNames() throws Exception {
        LiveData<List<PlaceEntity>> places = DataRepository.getInstance(app).loadAllPlaces();
        Observer<List<PlaceEntity>> observer = p -> { };
        // A Room LiveData runs its query only while it is observed, so an observer that does
        // nothing is enough to load it.
        places.observeForever(observer);
        // Polls at most 200 times with 10 ms sleeps, about two seconds. Idling the main looper
        // delivers the value posted from the background.
        for (int i = 0; i < 200 && places.getValue() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        places.removeObserver(observer);
        List<String> names = new ArrayList<>();
        for (PlaceEntity place : places.getValue()) names.add(place.getPlaceName());
        return names;
    }

    private BackupActivity start() throws Exception {
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // Returns only after the list of places has loaded, so the screen's button states reflect
        // the database.
        placeNames(); // waits until the screen has the list of places
        return activity;
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing parent folders, so nested paths such as "album/a.jpg" can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> list(File dir) {
        // File.list gives no fixed order, so the names are sorted before they are compared.
        List<String> names = new ArrayList<>(Arrays.asList(dir.list()));
        Collections.sort(names);
        return names;
    }

    /**
     * Presses the positive button of the latest dialog, then runs the main looper so the work
     * posted by the click finishes.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String snackbar(BackupActivity activity) {
        // Moves the main looper one second ahead so the snackbar is showing before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void backupReplacesThePickedFolderWithTheDatabaseAndThePlacesPhotos() throws Exception {
        // Only spring.jpg belongs to a place. orphan.jpg belongs to none, and old.txt stands for
        // the folder's earlier content.
        addPlace("Spring", "spring.jpg");
        write(new File(photos, "spring.jpg"), "spring");
        write(new File(photos, "orphan.jpg"), "orphan");
        write(new File(folder, "old.txt"), "old");
        BackupActivity activity = start();
        assertTrue(activity.findViewById(R.id.btn_backup).isEnabled());

        activity.findViewById(R.id.btn_backup).performClick();
        confirm();
        StorageDocumentsProvider.pickFolder(activity, folder);

        // The orphan photo is removed from the app. The picked folder then holds exactly the
        // database and the one referenced photo, and old.txt is gone.
        assertEquals(List.of("spring.jpg"), list(photos));
        assertEquals(List.of(DB, "spring.jpg"), list(folder));
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath(DB).toPath()), Files.readAllBytes(new File(folder, DB).toPath()));
        assertEquals("spring", Files.readString(new File(folder, "spring.jpg").toPath()));
        // The shown backup time is derived from the folder's name.
        assertEquals(BackupDatabase.getBackupDate(folder.getName()).toString(),
                ((TextView) activity.findViewById(R.id.tv_backup_time)).getText().toString());
        assertEquals(folder.getName(), PreferencesTools.getLatestBackupName(app));
        assertEquals(app.getString(R.string.msg_db_is_saved), snackbar(activity));
        assertEquals(app.getString(R.string.restart),
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_action)).getText().toString());
    }

    @Test
    public void restoreTakesThePhotosAndTheDatabaseFromThePickedFolder() throws Exception {
        addPlace("Spring", "spring.jpg");
        // Closes the database, so the file copied next already holds the Spring row.
        reopen();
        write(new File(folder, "spring.jpg"), "spring");
        Files.copy(app.getDatabasePath(DB).toPath(), new File(folder, DB).toPath());
        // With the file deleted, the next addPlace opens a new database that holds only Local,
        // whose photo is local.jpg.
        app.deleteDatabase(DB);
        addPlace("Local", "local.jpg");
        write(new File(photos, "local.jpg"), "local");
        BackupActivity activity = start();

        activity.findViewById(R.id.btn_restore).performClick();
        confirm();
        // A restore asks twice: first the dialog, then a warning snackbar whose action leads on to
        // the folder picker.
        assertEquals(app.getString(R.string.warn_replace_data), snackbar(activity));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        StorageDocumentsProvider.pickFolder(activity, folder);

        // The local photo is replaced by the folder's photo, with its content unchanged.
        assertEquals(List.of("spring.jpg"), list(photos));
        assertEquals("spring", Files.readString(new File(photos, "spring.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(folder, DB).toPath()), Files.readAllBytes(app.getDatabasePath(DB).toPath()));
        assertEquals(app.getString(R.string.msg_db_is_restored), snackbar(activity));
        // The restored file is read only after a reopen, which then lists Spring and not Local.
        reopen();
        assertEquals(List.of("Spring"), placeNames());
    }

    @Test
    public void aCopyThatFailsShowsTheFailureAndNoSuccess() throws Exception {
        addPlace("Spring", "spring.jpg");
        BackupActivity activity = start();
        // Both halves of this test expect this failure text as a toast.
        String fails = app.getString(R.string.msg_backup_fails);

        // the picked folder is gone by the time the backup writes into it
        activity.findViewById(R.id.btn_backup).performClick();
        confirm();
        StorageDocumentsProvider.pickFolder(activity, folder);
        // A failed backup shows the toast and stores no backup name.
        assertEquals(fails, ShadowToast.getTextOfLatestToast());
        assertNull(PreferencesTools.getLatestBackupName(app));
        activity.findViewById(R.id.radio_sd_card).performClick(); // the screen still knows its backup folder
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A missing snackbar text view means that no success snackbar was shown.
        assertNull(activity.findViewById(com.google.android.material.R.id.snackbar_text));

        // a subfolder in the picked folder cannot be copied as a photo
        write(new File(folder, "album/a.jpg"), "a");
        // The same folder now holds a subfolder, and the restore of it must fail in the same way.
        activity.findViewById(R.id.btn_restore).performClick();
        confirm();
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        StorageDocumentsProvider.pickFolder(activity, folder);
        assertEquals(fails, ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.findViewById(com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void backupIsDisabledWhileThereAreNoPlaces() throws Exception {
        BackupActivity activity = start();
        // Without places there is nothing to back up, but a restore can still fill the empty
        // database.
        assertFalse(activity.findViewById(R.id.btn_backup).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_restore).isEnabled());
    }

    @Test
    public void googleDriveIsDisabledWithoutNetwork() {
        // No active network info counts as being offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        assertFalse(activity.findViewById(R.id.radio_google_drive).isEnabled());
        assertEquals(app.getString(R.string.msg_no_internet_for_google_drive), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileAndBackupRules() throws Exception {
        File src = new File(app.getCacheDir(), "src");
        write(new File(src, "a.jpg"), "a");
        write(new File(src, "sub/b.jpg"), "b");
        File dst = new File(app.getCacheDir(), "dst/deeper");
        // The parent of "deeper" does not exist yet, so copyFolder creates it. The subfolder is
        // copied with its contents.
        FileTools.copyFolder(src, dst);
        assertEquals("b", Files.readString(new File(dst, "sub/b.jpg").toPath()));
        assertEquals(List.of("a.jpg", "sub"), list(dst));

        assertTrue(FileTools.deleteFolder(src));
        assertFalse(src.exists());
        assertFalse(FileTools.deleteFolder(src)); // a missing folder is reported

        // the first list is where the files are, the second what they must become
        List<String> before = List.of("a", "b", "c", "a");
        List<String> after = List.of("b", "d", "d");
        // getToDelete keeps the items of the first list that are absent from the second, in order
        // and with duplicates, so "b" is not deleted. getToUpload keeps the items of the second
        // list absent from the first, here "d" twice.
        assertEquals(List.of("a", "c", "a"), BackupDatabase.getToDelete(before, after));
        assertEquals(List.of("d", "d"), BackupDatabase.getToUpload(before, after));

        // the fixed-folder backup of older Android versions tells whether its copies succeeded
        assertFalse(BackupDatabase.copyDbToSDCard(app, DB, "fixed")); // no database file yet
        assertFalse(BackupDatabase.loadFromSdCard(app, DB, "missing"));
        // Adding a place creates the database file, so the copy and then the load succeed.
        addPlace("Spring", null);
        assertTrue(BackupDatabase.copyDbToSDCard(app, DB, "fixed"));
        assertTrue(BackupDatabase.loadFromSdCard(app, DB, "fixed"));

        // Only the last extension is removed. A name whose only dot comes first, or a name with no
        // dot, stays as it is, and null gives null.
        assertEquals("a.tar", FileTools.stripExtension("a.tar.gz"));
        assertEquals(".nomedia", FileTools.stripExtension(".nomedia"));
        assertEquals("photo", FileTools.stripExtension("photo"));
        assertNull(FileTools.stripExtension(null));
    }
}

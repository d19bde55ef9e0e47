/*
 * Each test starts from a fresh install. AsyncTasks are routed to a paused executor that the test
 * runs by hand, and a LocalDriveServer keeps its files in a temporary folder. The helpers act as a
 * user would: startWithTwoPlaces seeds two places and their photos, while chooseDrive, backUp and
 * restore click buttons, confirm dialogs and answer the sign-in screen. signIn then alternates
 * main-looper idles with executor runs until nothing is left. Assertions read the server's file
 * list through onDrive and files, and read the screen through text views, toasts and the snackbar.
 */
package su.selralia.forestplaces.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.api.client.util.DateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import su.selralia.forestplaces.R;
import su.selralia.forestplaces.TestProcess;
import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.PlaceLocation;
import su.selralia.forestplaces.stubs.GoogleSignInStandIn;
import su.selralia.forestplaces.stubs.LocalDriveServer;
import su.selralia.forestplaces.vm.PlaceListViewModel;

/** Google Drive backup, restore and backup date in BackupActivity, on the local Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackupDriveTest {
    private static final String EMAIL = "walker@example.org";
    /**
     * The MIME type Google Drive gives to folders.
     */
    private static final String FOLDER = "application/vnd.google-apps.folder";

    /**
     * A new folder for each test, deleted after it; it holds the server's files.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    /**
     * Holds submitted tasks until runAll, so the Drive work only runs inside signIn's loop.
     */
    private final PausedExecutorService mTasks = new PausedExecutorService();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private LocalDriveServer mDrive;
    private File mPhotos;

    @Before
    public void setUp() throws Exception {
        // Comes first, so neither the database nor the singletons left by the previous test are
        // seen by this one.
        TestProcess.freshInstall();
        ShadowPausedAsyncTask.overrideExecutor(mTasks);
        mDrive = new LocalDriveServer(mTmp.newFolder("drive"));
        // Set before any screen starts and cleared in tearDown, so later tests do not inherit this
        // server's URL.
        System.setProperty(LocalDriveServer.ROOT_URL_PROPERTY, mDrive.rootUrl());
        // The name of this folder is also the name of the photo folder the tests look for on
        // Drive.
        mPhotos = mApp.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    @After
    public void tearDown() {
        System.clearProperty(LocalDriveServer.ROOT_URL_PROPERTY);
        mDrive.close();
        mTasks.shutdown();
    }

    @Test
    public void backupPutsPlacesAndPhotosOnDriveAndShowsTheDate() throws Exception {
        BackupActivity activity = startWithTwoPlaces();
        chooseDrive(activity);
        backUp(activity);

        // With app_name_for_backup set to FORESTPLACES this gives APP.FORESTPLACES.BACKUP, the
        // name expected in the next test.
        String backupName = "APP." + activity.getString(R.string.app_name_for_backup) + ".BACKUP";
        LocalDriveServer.Meta folder = onDrive(backupName, "root");
        assertEquals(FOLDER, folder.mimeType);
        // onDrive fails on a second match, so this also checks that there is only one database
        // copy.
        LocalDriveServer.Meta db = onDrive("forest_places_db", folder.id);
        LocalDriveServer.Meta photos = onDrive(mPhotos.getName(), folder.id);
        for (String photo : new String[]{"a.jpg", "b.jpg"})
            assertEquals("image/jpeg", onDrive(photo, photos.id).mimeType);
        // The screen shows the database file's Drive modified time in DateTime's own format, so
        // the RFC 3339 string is parsed and printed the same way.
        assertEquals(DateTime.parseRfc3339(db.modifiedTime).toString(), text(activity, R.id.tv_backup_time));
        assertEquals("100%", text(activity, R.id.tv_percent));
        assertTrue(activity.findViewById(R.id.btn_restore).isEnabled());
    }

    @Test
    public void aSecondBackupMirrorsThePhotosAndKeepsOneDatabase() throws Exception {
        BackupActivity activity = startWithTwoPlaces();
        chooseDrive(activity);
        backUp(activity);
        assertTrue(new File(mPhotos, "b.jpg").delete());
        // The second backup runs with b.jpg gone locally.
        backUp(activity);

        List<String> names = new ArrayList<>();
        for (LocalDriveServer.Meta f : mDrive.files())
            names.add(f.name);
        // Sorting makes the check independent of the server's listing order. Four names means
        // b.jpg was removed from Drive and the database was replaced, not added a second time.
        Collections.sort(names);
        assertEquals(List.of("APP.FORESTPLACES.BACKUP", mPhotos.getName(), "a.jpg", "forest_places_db"), names);
    }

    @Test
    public void restoreBringsBackADeletedPlaceAndPhoto() throws Exception {
        BackupActivity activity = startWithTwoPlaces();
        chooseDrive(activity);
        backUp(activity);
        byte[] photo = Files.readAllBytes(new File(mPhotos, "b.jpg").toPath());
        // Place 2 and its photo are removed, and an extra photo c.jpg is added after the backup.
        onDatabase(() -> AppDatabase.getInstance(mApp).placeDao().deletePlaceById(2));
        assertTrue(new File(mPhotos, "b.jpg").delete());
        Files.write(new File(mPhotos, "c.jpg").toPath(), new byte[]{8});

        restore(activity);

        // The restore brings b.jpg back byte for byte, and removes c.jpg because it was not in the
        // backup.
        assertArrayEquals(photo, Files.readAllBytes(new File(mPhotos, "b.jpg").toPath()));
        assertFalse(new File(mPhotos, "c.jpg").exists());
        List<String> names = new ArrayList<>();
        // The list is filled on the other thread; onDatabase's join makes those additions visible
        // here.
        onDatabase(() -> {
            try (Cursor c = AppDatabase.getInstance(mApp).query("SELECT placeName FROM places ORDER BY id", null)) {
                while (c.moveToNext()) names.add(c.getString(0));
            }
        });
        assertEquals(List.of("Spring", "Old oak"), names);
    }

    @Test
    public void withNoDriveBackupTheDateStaysEmptyAndRestoreIsDisabled() throws Exception {
        BackupActivity activity = startWithTwoPlaces();
        // Restore is enabled before Drive is chosen. Once chooseDrive finds an empty server it
        // turns off, and the file label reads the Drive name.
        assertTrue(activity.findViewById(R.id.btn_restore).isEnabled());
        chooseDrive(activity);

        assertEquals(activity.getString(R.string.google_drive), text(activity, R.id.tv_backup_file));
        assertEquals("", text(activity, R.id.tv_backup_time));
        assertFalse(activity.findViewById(R.id.btn_restore).isEnabled());
        assertTrue(mDrive.files().isEmpty());
    }

    @Test
    public void aFailedOrCancelledSignInShowsUnableToSignIn() throws Exception {
        // Started without places, since no backup is reached.
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        String unable = activity.getString(R.string.msg_unable_to_sign_in);
        activity.findViewById(R.id.radio_google_drive).performClick();
        // The first case is an OK result carrying a failed sign-in; the second is a plain cancel
        // with no data.
        signIn(activity, GoogleSignInStandIn.failed(CommonStatusCodes.NETWORK_ERROR));
        assertEquals(unable, ShadowToast.getTextOfLatestToast());

        // Without the reset, the second check could pass on the first toast.
        ShadowToast.reset();
        activity.findViewById(R.id.radio_google_drive).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Answered directly, without signIn's task loop.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals(unable, ShadowToast.getTextOfLatestToast());
        assertTrue(mDrive.files().isEmpty());
    }

    @Test
    public void anUnreachableDriveShowsMessages() throws Exception {
        BackupActivity activity = startWithTwoPlaces();
        chooseDrive(activity);
        backUp(activity);
        // After a good backup the server stops, so every later request is refused.
        mDrive.close();
        String fails = activity.getString(R.string.msg_backup_fails);

        restore(activity);
        // showedToast looks at every toast shown, while the latest one comes from the date lookup.
        assertTrue(ShadowToast.showedToast(fails));
        // the date lookup that follows
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
        assertEquals("", text(activity, R.id.tv_backup_time));
        assertNotEquals(activity.getString(R.string.msg_db_is_restored), snackbar(activity));

        ShadowToast.reset();
        backUp(activity);
        assertTrue(ShadowToast.showedToast(fails));
        assertNotEquals(activity.getString(R.string.msg_db_is_saved), snackbar(activity));
    }

    @Test
    public void aRestoreWhoseDriveFolderIsGoneSaysSo() throws Exception {
        BackupActivity activity = startWithTwoPlaces();
        chooseDrive(activity);
        backUp(activity);
        String backupName = "APP." + activity.getString(R.string.app_name_for_backup) + ".BACKUP";
        // The server keeps each file's metadata as <id>.json in its folder; deleting the backup
        // folder's file makes the folder vanish from Drive.
        assertTrue(new File(mTmp.getRoot(), "drive/" + onDrive(backupName, "root").id + ".json").delete());

        restore(activity);
        // The message is formatted with the backup folder's name.
        assertEquals(String.format(activity.getString(R.string.msg_gd_backup_folder_not_found), backupName),
                ShadowToast.getTextOfLatestToast());
        assertNotEquals(activity.getString(R.string.msg_db_is_restored), snackbar(activity));
        // The local photos are left as they were.
        assertTrue(new File(mPhotos, "b.jpg").exists());
        assertFalse(activity.findViewById(R.id.btn_restore).isEnabled());
    }

    /** Two places with a photo each in the database, then the screen started. */
    private BackupActivity startWithTwoPlaces() throws Exception {
        onDatabase(() -> {
            AppDatabase db = AppDatabase.getInstance(mApp);
            // Ids 1 and 2, each pointing at its photo file; a.jpg is 3 bytes and b.jpg is 4 bytes.
            db.placeDao().insertPlace(new PlaceEntity(1, "Spring", "", 1L, "a.jpg", null, new PlaceLocation(60.1, 30.2, 5)));
            db.placeDao().insertPlace(new PlaceEntity(2, "Old oak", "", 2L, "b.jpg", null, new PlaceLocation(60.3, 30.4, 5)));
        });
        Files.write(new File(mPhotos, "a.jpg").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(mPhotos, "b.jpg").toPath(), new byte[]{4, 5, 6, 7});
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        PlaceListViewModel places = new ViewModelProvider(activity).get(PlaceListViewModel.class);
        // Waits until the place list view model holds a value before the test goes on.
        await(() -> places.getAllPlaces().getValue() != null);
        return activity;
    }

    /** Picks the Drive radio; the screen signs in to read the latest backup date. */
    private void chooseDrive(BackupActivity activity) {
        activity.findViewById(R.id.radio_google_drive).performClick();
        signIn(activity, GoogleSignInStandIn.accountPicked(EMAIL));
    }

    private void backUp(BackupActivity activity) {
        activity.findViewById(R.id.btn_backup).performClick();
        // The dialog is confirmed before the sign-in is answered, because signIn takes the next
        // activity started for a result.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        signIn(activity, GoogleSignInStandIn.accountPicked(EMAIL));
    }

    private void restore(BackupActivity activity) {
        activity.findViewById(R.id.btn_restore).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Restore needs a second confirmation, from the snackbar's action, before it signs in.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        signIn(activity, GoogleSignInStandIn.accountPicked(EMAIL));
    }

    /** Answers the sign-in screen the activity started, then lets its Drive tasks finish. */
    private void signIn(BackupActivity activity, Intent answer) {
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, answer);
        // Idling can queue Drive tasks, and running them can post results back. The loop stops
        // after the first runAll that finds nothing, and it always does at least one idle and one
        // run.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (mTasks.runAll() > 0);
    }

    private void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LocalDriveServer.Meta onDrive(String name, String parent) throws Exception {
        LocalDriveServer.Meta found = null;
        for (LocalDriveServer.Meta f : mDrive.files()) {
            // Top-level items carry the parent "root".
            if (f.name.equals(name) && f.parents.contains(parent)) {
                // A second match fails here, while found still holds the first.
                assertEquals(null, found);
                found = f;
            }
        }
        assertTrue(name + " on Drive", found != null);
        return found;
    }

    /** The text of the snackbar on the screen, or null. */
    private static String snackbar(Activity activity) {
        // Advances the main looper's clock by a second so the work posted for the snackbar runs
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Room refuses the main thread, so the test's own queries run on another. */
    private static void onDatabase(Runnable work) throws Exception {
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checked before each wait, so a condition that already holds returns at once. At most 500
        // rounds of 10 ms, about five seconds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final check, so running out of time fails the test.
        assertTrue(condition.getAsBoolean());
    }
}

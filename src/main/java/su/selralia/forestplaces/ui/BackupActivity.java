/*
 * Backs up and restores the database file "forest_places_db" together with the photos under the
 * app's external Pictures folder, either to local storage or to a Google Drive folder. The radio
 * buttons set mBackupType. The confirmation dialogs then call backupDatabase or restoreDatabase,
 * which branch on that type. Local storage uses direct paths and runtime permissions below Android
 * Q, and a Storage Access Framework folder picker from Q on. Drive work starts only after Google
 * sign-in, and the request code carried through the sign-in intent picks the follow-up task. Every
 * successful copy ends with a Snackbar offering restartApp.
 */
package su.selralia.forestplaces.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import su.selralia.forestplaces.ErrorTrap;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.utils.BackupDatabase;
import su.selralia.forestplaces.utils.FileTools;
import su.selralia.forestplaces.utils.GoogleDriveServiceHelper;
import su.selralia.forestplaces.utils.HCGCWorker;
import su.selralia.forestplaces.utils.PreferencesTools;
import su.selralia.forestplaces.vm.NetworkStateViewModel;
import su.selralia.forestplaces.vm.PlaceListViewModel;

import timber.log.Timber;

/**
 * Fields here are shared by the UI callbacks, the AsyncTask inner classes and the folder-picker
 * copies. mBackupType decides which path each button takes.
 */
public class BackupActivity extends AppCompatActivity {
    /**
     * These two constants are the only values mBackupType takes. Each switch on the type handles
     * exactly these cases.
     */
    private static final int BACKUP_SD_CARD           = 1;
    private static final int BACKUP_GOOGLE_DRIVE      = 2;
    /**
     * Starts as local storage, so the first setUiByType call in onCreate shows the local backup
     * folder and does not trigger a sign-in.
     */
    private int mBackupType                  = BACKUP_SD_CARD;

    private ProgressBar mProgressBar;
    private TextView mFileTextView;
    private TextView mTimeTextView;
    private TextView mPercentTextView;
    private PlaceListViewModel mViewModel;
    /**
     * Holds the modified time of the Drive backup's database file once a date query returns a
     * non-empty string. While it is non-null, switching to Drive shows it without asking to sign
     * in again.
     */
    private String mLatestGoogleDriveBackupTime;

    /**
     * Its LiveData drives setUiByNetwork. setUiByType also reads its current value directly when
     * the media type changes.
     */
    private NetworkStateViewModel networkStateViewModel;

    /**
     * At or above this SDK level, local backup and restore go through the folder picker, and the
     * backup name follows the picked folder. Below it, the AsyncTasks always use OLD_BACKUP_NAME.
     */
    private static final int CHANGEABLE_BACKUP_NAME_MIN_SDK = Build.VERSION_CODES.Q;

    private String OLD_BACKUP_NAME; //old backup name of the app
    private String DEF_BACKUP_NAME; //default backup name for storage access framework
    /**
     * Replaced by the picked folder's display name after a folder-picker backup. It is recomputed
     * by getActualBackupName when that backup fails.
     */
    private String mSdCardBackupName; //actual backup name for storage access framework

    /**
     * Permission request codes come back in onRequestPermissionsResult. Folder-picker and sign-in
     * codes come back in onActivityResult. All values are distinct, so each callback can tell the
     * follow-up action apart.
     */
    private static final int REQUEST_READ_EXTERNAL_STORAGE              = 4;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE             = 5;
    private static final int REQUEST_OPEN_FOLDER_FOR_RESTORE            = 7;
    private static final int REQUEST_OPEN_FOLDER_FOR_BACKUP             = 8;
    /**
     * The three sign-in codes share one handler in onActivityResult. Only the follow-up differs:
     * upload plus date, full restore, or date only.
     */
    private static final int REQUEST_SIGN_IN_FOR_BACKUP                 = 10;
    private static final int REQUEST_SIGN_IN_FOR_RESTORE                = 20;
    private static final int REQUEST_SIGN_IN_FOR_LATEST_BACKUP_DATE     = 30;

    /**
     * Stays null until a Drive sign-in succeeds and is rebuilt on every later sign-in. The Drive
     * tasks read it, so they are started only from the sign-in success listener.
     */
    private GoogleDriveServiceHelper mGoogleDriveServiceHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_database);

        // Both names must be set before getActualBackupName runs, because that method falls back
        // to them.
        OLD_BACKUP_NAME = "APP." + getString(R.string.app_name_for_backup) + ".BACKUP";
        DEF_BACKUP_NAME = getString(R.string.app_name) + ".BACKUP";
        // Picks the local backup name shown and used by setUiByType.
        mSdCardBackupName = getActualBackupName();

        mViewModel = new ViewModelProvider(this).get(PlaceListViewModel.class);

        mProgressBar = findViewById(R.id.progress_bar);
        mFileTextView = findViewById(R.id.tv_backup_file);
        mTimeTextView = findViewById(R.id.tv_backup_time);
        mPercentTextView = findViewById(R.id.tv_percent);

        networkStateViewModel = new ViewModelProvider(this).get(NetworkStateViewModel.class);
        // Called with each change in network state. It turns the Drive radio button on or off and
        // shows a toast whenever the network is lost.
        networkStateViewModel.isNetworkAvailable().observe(this, this::setUiByNetwork);

        // Fills in the file and time labels for the default local-storage mode.
        setUiByType(mBackupType);
    }

    /**
     * Resolves the local backup name in order of preference. First comes the name saved in
     * preferences, if its backup folder still exists. Next comes OLD_BACKUP_NAME, if its folder
     * exists. Otherwise it returns DEF_BACKUP_NAME. For example, with no saved name and no old
     * folder present, the result is the default name.
     */
    private String getActualBackupName() {
        // if backup name is saved to shared prefs
        String backupName = PreferencesTools.getLatestBackupName(this);
        if(backupName != null) {
            String backupFolderName = BackupDatabase.getBackupDirName(backupName);
            File backupDir = new File(backupFolderName);
            if(backupDir.exists()) {
                return backupName;
            }
        }
        // if backup with the old name exists
        String backupFolderName = BackupDatabase.getBackupDirName(OLD_BACKUP_NAME);
        File backupDir = new File(backupFolderName);
        // The default name is returned without checking for its folder, so the caller must still
        // test existence before showing a path.
        return backupDir.exists()? OLD_BACKUP_NAME: DEF_BACKUP_NAME;
    }

    /**
     * Refreshes the labels and buttons for the chosen media. It runs at startup and after every
     * radio button change.
     */
    private void setUiByType(int backupType) {
        setUiByNetwork(networkStateViewModel.isNetworkAvailable().getValue());//on change media type
        switch (backupType) {
            case BACKUP_SD_CARD:
                setUiEnabled(true);
                // Turns the backup name into a folder path through BackupDatabase. The same path
                // is shown as the file label when the folder exists.
                String backupPath = BackupDatabase.getBackupDirName(mSdCardBackupName);
                File backupDir = new File(backupPath);
                if (backupDir.exists()) {
                    mFileTextView.setText(backupPath);
                    // The date is shown only when BackupDatabase can read one. Otherwise the time
                    // label keeps its previous text.
                    if(BackupDatabase.getBackupDate(mSdCardBackupName) != null)
                        mTimeTextView.setText(BackupDatabase.getBackupDate(mSdCardBackupName).toString());
                } else {
                    mFileTextView.setText("");
                    mTimeTextView.setText("");
                    // Below Q, restore reads a fixed folder, so without that folder there is
                    // nothing to restore. From Q on, restore opens a picker and the button stays
                    // enabled.
                    if(Build.VERSION.SDK_INT < CHANGEABLE_BACKUP_NAME_MIN_SDK)
                        findViewById(R.id.btn_restore).setEnabled(false);
                }
                break;
            case BACKUP_GOOGLE_DRIVE:
                mFileTextView.setText(getString(R.string.google_drive));
                // With a cached date, the label is set directly. Without one, a date-only sign-in
                // runs, and RestoreDatabaseFromGoogleDriveTask later fills the label and the
                // restore button.
                if (mLatestGoogleDriveBackupTime != null) {
                    mTimeTextView.setText(mLatestGoogleDriveBackupTime);
                } else {
                    mTimeTextView.setText("");
                    requestSignIn(REQUEST_SIGN_IN_FOR_LATEST_BACKUP_DATE);
                }
                break;
        }
    }

    /**
     * Takes a boxed Boolean because it receives LiveData values directly.
     */
    private void setUiByNetwork(Boolean isNetworkConnected) {
        if (!isNetworkConnected) {
            findViewById(R.id.radio_google_drive).setEnabled(false);
            Toast.makeText(BackupActivity.this, getString(R.string.msg_no_internet_for_google_drive), Toast.LENGTH_LONG).show();
        } else {
            findViewById(R.id.radio_google_drive).setEnabled(true);
        }
    }

    /**
     * Toggles both action buttons, both radio buttons and both labels together. The tasks call it
     * with false while they run and with true afterwards.
     */
    private void setUiEnabled(boolean enabled) {
        findViewById(R.id.btn_backup).setEnabled(enabled);
        findViewById(R.id.btn_restore).setEnabled(enabled);

        findViewById(R.id.radio_google_drive).setEnabled(enabled);
        findViewById(R.id.radio_sd_card).setEnabled(enabled);

        mFileTextView.setEnabled(enabled);
        mTimeTextView.setEnabled(enabled);
        // Each enabling call registers another observer on the place list. Whenever that list is
        // null or empty, the backup button is disabled again, because there is nothing to back up.
        if(enabled)
            mViewModel.getAllPlaces().observe(this, places -> {
                Timber.d("Updating list of places from LiveData in ViewModel from PlacesActivity");
                if(places == null || places.size() == 0)
                    findViewById(R.id.btn_backup).setEnabled(false);
            });
    }

    /**
     * Only a button reported as checked changes mBackupType. The UI is refreshed either way.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        int id = view.getId();
        if (id == R.id.radio_sd_card) {
            if(checked)
                this.mBackupType = BACKUP_SD_CARD;
        } else if (id == R.id.radio_google_drive) {
            if(checked)
                this.mBackupType = BACKUP_GOOGLE_DRIVE;
        }
        setUiByType(mBackupType);
    }

    /**
     * HCGCWorker.deleteOrphanedFiles runs before either destination is used. Drive backup then
     * needs a sign-in before anything is uploaded.
     */
    private void backupDatabase() {
        HCGCWorker.deleteOrphanedFiles(getApplicationContext());
        switch (mBackupType){
            case BACKUP_SD_CARD: backupDatabaseToSDCard(); break;
            case BACKUP_GOOGLE_DRIVE: requestSignIn(REQUEST_SIGN_IN_FOR_BACKUP);break;
        }
    }

    /**
     * The restore dialog is followed by a second confirmation in a Snackbar. Nothing is restored
     * unless its Yes action is tapped.
     */
    private void restoreDatabase() {
        Snackbar.make(mFileTextView, R.string.warn_replace_data,
                        BaseTransientBottomBar.LENGTH_LONG)
                .setAction(R.string.yes, v -> {
                    switch (mBackupType){
                        case BACKUP_SD_CARD: restoreDatabaseFromSDCard(); break;
                        case BACKUP_GOOGLE_DRIVE: requestSignIn(REQUEST_SIGN_IN_FOR_RESTORE); break;
                    }
                }).show();
    }

    /**
     * From Q on, this only opens the folder picker, and the copy happens in onActivityResult.
     * Below Q, the task starts at once if write permission is granted. Otherwise permission is
     * requested, and a grant re-enters backupDatabase.
     */
    private void backupDatabaseToSDCard(){
        if (Build.VERSION.SDK_INT >= CHANGEABLE_BACKUP_NAME_MIN_SDK) {
            requestBackupToUri();
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                new BackupDatabaseToSDCardTask().execute();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Runs the upload off the UI thread. mGoogleDriveServiceHelper must already be set by sign-in.
     */
    private void backupDatabaseToGoogleDrive(){
        Timber.d("Do backup to Google Drive");
        new BackupDatabaseToGoogleDriveTask().execute();
    }

    /**
     * Mirrors backupDatabaseToSDCard for reading. A read-permission grant calls restoreDatabase
     * again, which shows the Snackbar confirmation a second time.
     */
    private void restoreDatabaseFromSDCard(){
        if (Build.VERSION.SDK_INT >= CHANGEABLE_BACKUP_NAME_MIN_SDK) {
            requestRestoreAsDocument();
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                new RestoreDatabaseFromSDCardTask().execute();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_READ_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Opens the tree picker for restore. The initial location extra is added only from API 26,
     * where DocumentsContract.EXTRA_INITIAL_URI exists.
     */
    private void requestRestoreAsDocument() {
        Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath()));
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        startActivityForResult(intent, REQUEST_OPEN_FOLDER_FOR_RESTORE);
    }

    /**
     * Uses the same picker as restore. Only the request code differs, and that code is what lets
     * onActivityResult run the backup copy instead.
     */
    private void requestBackupToUri() {
        Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath()));
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        startActivityForResult(intent, REQUEST_OPEN_FOLDER_FOR_BACKUP);
    }

    /**
     * With true, the task only reads the backup date. With false, it downloads photos and the
     * database first and then reads the date.
     */
    private void restoreDatabaseFromGoogleDrive(boolean lookAtDateOnly){
        Timber.d("Do restore from Google Drive");
        new RestoreDatabaseFromGoogleDriveTask().execute(lookAtDateOnly);
    }

    /**
     * Schedules the app's launch intent about 200 ms ahead on the RTC clock, then ends the process
     * with System.exit. The next start then opens the files now on disk. If AlarmManager is
     * unavailable, the process still exits, but no restart is scheduled.
     */
    public static void restartApp(Context context) {
        Timber.i("Restart app");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 200, pendingIntent);//set delay time 200ms
        }
        System.exit(0);
    }

    public void showBackupConfirmationDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg = "";
        // For local storage, the message depends on the SDK level, because from Q on the user
        // picks a folder whose existing files get deleted. Drive has its own message.
        switch (mBackupType){
            case BACKUP_SD_CARD:
                msg = (Build.VERSION.SDK_INT < CHANGEABLE_BACKUP_NAME_MIN_SDK? getString(R.string.msg_backup_to_sd_card):getString(R.string.mgs_backup_attention));
                break;
            case BACKUP_GOOGLE_DRIVE:
                msg = getString(R.string.msg_backup_to_google_drive);
                break;
        }
        builder.setMessage(msg);
        // Backup starts only from the positive button. Cancel just dismisses the dialog.
        builder.setPositiveButton(R.string.backup_database, (dialogInterface, i) -> backupDatabase());
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
            if (dialogInterface != null) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Builds the same dialog as showBackupConfirmationDialog, with restore messages. Its positive
     * button leads to the Snackbar confirmation in restoreDatabase.
     */
    public void showRestoreConfirmationDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg = "";
        switch (mBackupType){
            case BACKUP_SD_CARD:
                msg = getString(R.string.msg_restore_from_sd_card);
                break;
            case BACKUP_GOOGLE_DRIVE:
                msg = getString(R.string.msg_restore_from_google_drive);
                break;
        }
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.restore_database, (dialogInterface, i) -> restoreDatabase());
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
            if (dialogInterface != null) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single permission is requested each time, so exactly one granted result counts as
        // success. The matching flow is then restarted from the beginning.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Timber.i("We can now safely use the storage we requested access.");
            if(requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
                backupDatabase();
            } else if(requestCode == REQUEST_READ_EXTERNAL_STORAGE) {
                restoreDatabase();
            }
        } else {
            Timber.w("Permission was denied or request was cancelled.");
            // Any denial or cancellation closes the whole activity, not only the pending action.
            finish();
        }
    }

    /**
     * Asks for the user's email and the Drive per-file scope. The given request code comes back
     * with the result and selects what runs after sign-in.
     */
    private void requestSignIn(int nextRequestCode) {
        Timber.d("Requesting sign-in");

        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

        // The result of the sign-in Intent is handled in onActivityResult.
        startActivityForResult(client.getSignInIntent(), nextRequestCode);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        // A cancelled picker or missing result data falls through without any action or message.
        if (requestCode == REQUEST_OPEN_FOLDER_FOR_RESTORE && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                // Keeps only the read and write grant bits returned with the picked tree. These
                // are persisted so access to the folder outlasts this activity instance.
                int takeFlags = (resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                getContentResolver().takePersistableUriPermission(uri, takeFlags);
                restoreDatabaseFromUri(uri);
            }
        } else if (requestCode == REQUEST_OPEN_FOLDER_FOR_BACKUP && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                int takeFlags = (resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                getContentResolver().takePersistableUriPermission(uri, takeFlags);
                backupDatabaseToUri(uri);
            }
        } else if (requestCode == REQUEST_SIGN_IN_FOR_BACKUP || requestCode == REQUEST_SIGN_IN_FOR_RESTORE || requestCode == REQUEST_SIGN_IN_FOR_LATEST_BACKUP_DATE) {
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                GoogleSignIn.getSignedInAccountFromIntent(resultData)
                        .addOnSuccessListener(googleAccount -> {
                            Timber.d("Signed in as %s", googleAccount.getEmail());

                            // Use the authenticated account to sign in to the Drive service.
                            GoogleAccountCredential credential =
                                    GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE_FILE));
                            credential.setSelectedAccount(googleAccount.getAccount());
                            HttpTransport httpTransport = new NetHttpTransport();
                            JsonFactory jsonFactory = new GsonFactory();

                            // The root URL can be overridden through the system property
                            // "forestplaces.drive.rootUrl". Without it, the Drive library's
                            // default endpoint is used.
                            Drive googleDriveService =
                                    new Drive.Builder(
                                            httpTransport,
                                            jsonFactory,
                                            credential)
                                            .setApplicationName(getString(R.string.app_name))
                                            .setRootUrl(System.getProperty("forestplaces.drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                                            .build();

                            mGoogleDriveServiceHelper = new GoogleDriveServiceHelper(googleDriveService);

                            switch (requestCode){
                                // Both tasks use AsyncTask.execute, which runs tasks one at a time
                                // on the serial executor. The date query therefore starts only
                                // after the upload has finished.
                                case REQUEST_SIGN_IN_FOR_BACKUP:
                                    backupDatabaseToGoogleDrive();
                                    restoreDatabaseFromGoogleDrive(true);
                                    break;
                                case REQUEST_SIGN_IN_FOR_RESTORE:
                                    restoreDatabaseFromGoogleDrive(false);
                                    break;
                                case REQUEST_SIGN_IN_FOR_LATEST_BACKUP_DATE:
                                    restoreDatabaseFromGoogleDrive(true);
                                    break;
                            }
                        })
                        .addOnFailureListener(exception -> {
                            Timber.e(exception, getString(R.string.msg_unable_to_sign_in));
                            Toast.makeText(getApplicationContext(), getString(R.string.msg_unable_to_sign_in), Toast.LENGTH_LONG).show();
                        });
            } else {
                // Reached for a cancelled sign-in or for a result without data.
                ErrorTrap.showErrorMsg(getApplicationContext(), getString(R.string.msg_unable_to_sign_in));
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * The legacy local backup always writes under OLD_BACKUP_NAME, whatever mSdCardBackupName
     * holds.
     */
    private class BackupDatabaseToSDCardTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return BackupDatabase.copyDbToSDCard(BackupActivity.this.getApplication(), "forest_places_db", OLD_BACKUP_NAME);
        }

        @Override
        protected void onPreExecute() {
            // Controls are disabled before the copy starts, so no second backup or restore can be
            // launched while it runs.
            setUiEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success, the date label and the saved latest name change only if BackupDatabase
            // can read a date for OLD_BACKUP_NAME.
            if(result) {
                if(BackupDatabase.getBackupDate(OLD_BACKUP_NAME) != null) {
                    mTimeTextView.setText(BackupDatabase.getBackupDate(OLD_BACKUP_NAME).toString());
                    PreferencesTools.setLatestBackupName(getApplicationContext(), OLD_BACKUP_NAME);
                }
                // The Snackbar stays until it is acted on or dismissed. Its Restart action calls
                // restartApp.
                Snackbar.make(mTimeTextView, R.string.msg_db_is_saved,
                                BaseTransientBottomBar.LENGTH_INDEFINITE)
                        .setAction(R.string.restart, v -> restartApp(getApplicationContext())).show();
            } else {
                ErrorTrap.showErrorMsg(getApplicationContext(), getString(R.string.msg_backup_fails));
            }
            // Controls are re-enabled after both success and failure.
            setUiEnabled(true);
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the backup from the fixed OLD_BACKUP_NAME location. It is used only below Q.
     */
    private class RestoreDatabaseFromSDCardTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return BackupDatabase.loadFromSdCard(BackupActivity.this.getApplication(), "forest_places_db", OLD_BACKUP_NAME);
        }

        @Override
        protected void onPreExecute() {
            setUiEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Failure shows the same backup-failure message that the backup paths use.
            if (result) {
                Snackbar.make(mTimeTextView, R.string.msg_db_is_restored,
                                BaseTransientBottomBar.LENGTH_INDEFINITE)
                        .setAction(R.string.restart, v -> restartApp(getApplicationContext())).show();
            } else {
                ErrorTrap.showErrorMsg(getApplicationContext(), getString(R.string.msg_backup_fails));
            }
            setUiEnabled(true);
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on the UI thread. The finally block also runs on the early return when there is no
     * photo folder, so the controls are re-enabled in every case; the saved message is shown only
     * when every file was copied, else the failure.
     */
    private void backupDatabaseToUri(Uri uri) {
        boolean saved = false;
        try {
            // Like restoreDatabaseFromUri, this releases the database connection before the
            // database file is copied.
            AppDatabase.destroyInstance();

            File dbPath = getDatabasePath("forest_places_db");
            File srcPhotoFolder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Returning here still runs the outer finally with saved false. The user then sees the
            // failure message, and the backup name is recomputed.
            if (srcPhotoFolder == null) {
                Timber.e(getString(R.string.msg_no_folder_for_photo_backup));
                return;
            }
            try {
                setUiEnabled(false);
                mProgressBar.setVisibility(View.VISIBLE);
                Toast.makeText(BackupActivity.this, "Wait a minute", Toast.LENGTH_LONG).show();
                // If no DocumentFile can be built for the tree, the old files are not deleted and
                // the name is not updated. The copy still targets the same URI.
                DocumentFile backupFolderDoc = DocumentFile.fromTreeUri(this, uri);
                if(backupFolderDoc != null) {
                    // delete existing files from backup dir
                    DocumentFile[] files = backupFolderDoc.listFiles();
                    // Every document in the picked folder is removed, not only earlier backup
                    // files. Picking a folder that holds other data deletes that data too.
                    for (DocumentFile file : files) {
                        Uri fileUri = file.getUri();
                        DocumentsContract.deleteDocument(getContentResolver(), fileUri);
                    }
                    // From now on the picked folder's display name is the SD card backup name. The
                    // finally block uses it for the date and stores it as the latest backup name,
                    // or after a failed copy goes back to the name of the last backup.
                    mSdCardBackupName = backupFolderDoc.getName();
                }
                // backup database
                FileTools.copyFileToUri(this, dbPath.getParent(), "forest_places_db", "application/x-sqlite3", uri);
                // backup photos
                String[] photoNames = srcPhotoFolder.list();
                // File.list returns null if the folder cannot be listed. In that case only the
                // database is copied, and the backup still counts as saved.
                if (photoNames != null) {
                    for (String photoName : photoNames) {
                        // The MIME type is built from the text after the last dot. "IMG_1.jpg"
                        // gives "image/jpg". A name without a dot gives lastIndexOf -1, so the
                        // whole name is used, and "photo" gives "image/photo".
                        String ext = photoName.substring(photoName.lastIndexOf(".") + 1);
                        FileTools.copyFileToUri(this, srcPhotoFolder.getPath(), photoName, "image/" + ext, uri);
                    }
                }
                // Reached only when the database copy and every photo copy finished without
                // throwing.
                saved = true;
            }
            catch (Exception e) {
                Timber.e(e);
            }
        } finally {
            // The date is looked up under the picked folder's name, so a folder BackupDatabase
            // cannot date leaves the label and the preference unchanged.
            if (saved && BackupDatabase.getBackupDate(mSdCardBackupName) != null) {
                mTimeTextView.setText(BackupDatabase.getBackupDate(mSdCardBackupName).toString());
                // Save latest backup name into App Preferences
                PreferencesTools.setLatestBackupName(BackupActivity.this, mSdCardBackupName);
            }
            setUiEnabled(true);
            mProgressBar.setVisibility(View.INVISIBLE);
            if (saved) {
                Snackbar.make(mTimeTextView, R.string.msg_db_is_saved,
                                BaseTransientBottomBar.LENGTH_INDEFINITE)
                        .setAction(R.string.restart, v -> restartApp(getApplicationContext()))
                        .show();
            } else {
                // After a failure, the name falls back to the last stored backup, so the local
                // labels stay consistent with what still exists.
                mSdCardBackupName = getActualBackupName();
                ErrorTrap.showErrorMsg(this, getString(R.string.msg_backup_fails));
            }
        }
    }

    /**
     * Replaces the local database and photo folder with the files in the picked tree. It runs on
     * the UI thread, and the finally block always re-enables the controls and reports the outcome.
     */
    private void restoreDatabaseFromUri(Uri sourceUri) {
        boolean restored = false;
        try {
            setUiEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);

            AppDatabase.destroyInstance(); // release database connection

            File dstDbFile = getDatabasePath("forest_places_db");
            File dstPhotoFolder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            // An early return leaves restored false, so the finally block reports failure.
            if (dstPhotoFolder == null) {
                Timber.e(getString(R.string.msg_no_backup_of_photos));
                return;
            }
            try {
                setUiEnabled(false);
                mProgressBar.setVisibility(View.VISIBLE);

                Toast.makeText(BackupActivity.this, "Wait a minute", Toast.LENGTH_LONG).show();

                // The local photo folder is emptied and recreated before any copy. A failure later
                // on leaves only the photos copied up to that point.
                FileTools.deleteFolder(dstPhotoFolder);
                if(!dstPhotoFolder.exists())
                    dstPhotoFolder.mkdirs();

                DocumentFile backupFolderDoc = DocumentFile.fromTreeUri(this, sourceUri);
                if(backupFolderDoc != null) {
                    DocumentFile[] files = backupFolderDoc.listFiles();
                    Timber.i(Arrays.toString(files));
                    for (DocumentFile file : files) {
                        Uri fileUri = file.getUri();
                        Timber.i("File: %s", fileUri);

                        // Uses the text after the last slash of the decoded URI path. A path
                        // ending "/forest_places_db" replaces the database, and one ending
                        // "/IMG_1.jpg" becomes IMG_1.jpg in the photo folder. Every name other
                        // than the database is treated as a photo.
                        String fileName = new File(fileUri.getPath()).getName();
                        if (fileName.equals("forest_places_db")){
                            FileTools.copyUriToFile(this, fileUri, dstDbFile);
                        } else {
                            File dstPhotoFile = new File(dstPhotoFolder, fileName);
                            FileTools.copyUriToFile(this, fileUri, dstPhotoFile);
                        }
                    }
                }
                // Set even when the tree could not be opened or held no files. An empty folder
                // therefore counts as restored, with the photo folder left empty.
                restored = true;
            }
            catch (Exception e) {
                Timber.e(e);
            }
        } finally {
            setUiEnabled(true);
            mProgressBar.setVisibility(View.INVISIBLE);
            if (restored) {
                Snackbar.make(mTimeTextView, R.string.msg_db_is_restored,
                                BaseTransientBottomBar.LENGTH_INDEFINITE)
                        .setAction(R.string.restart, v -> restartApp(getApplicationContext())).show();
            } else {
                ErrorTrap.showErrorMsg(this, getString(R.string.msg_backup_fails));
            }
        }
    }

    /**
     * Its progress values are whole percentages shown in mPercentTextView. The Boolean result only
     * decides whether the success Snackbar appears.
     */
    private class BackupDatabaseToGoogleDriveTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return uploadDbToGoogleDrive(BackupActivity.this.getApplication(),"forest_places_db", mGoogleDriveServiceHelper);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mPercentTextView.setText(String.format(Locale.getDefault(),"%d%%", values[0]));
        }

        @Override
        protected void onPreExecute() {
            setUiEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
            mPercentTextView.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A false result shows nothing here, because uploadDbToGoogleDrive already posted its
            // own error message to the UI thread.
            if(result) {
                Snackbar.make(mTimeTextView, R.string.msg_db_is_saved,
                                BaseTransientBottomBar.LENGTH_INDEFINITE)
                        .setAction(R.string.restart, v -> restartApp(getApplicationContext())).show();
            }
            setUiEnabled(true);
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Runs on the worker thread. It finds or creates the backup folder, deletes every database
         * copy in it and finds or creates the photo subfolder. It then removes and uploads JPEG
         * files so the remote set matches the local one, and uploads the database last. Any
         * exception ends the sync with false.
         */
        boolean uploadDbToGoogleDrive(Context context, String dbName, GoogleDriveServiceHelper googleDriveServiceHelper){
            AppDatabase.destroyInstance();
            File dbPath = context.getDatabasePath(dbName);
            File srcPhotoFolder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // The remote folder name is derived from OLD_BACKUP_NAME, the same name used by both
            // the restore and the date lookup.
            String backupGoogleDriveFolderName = BackupDatabase.getGoogleDriveBackupName(OLD_BACKUP_NAME);
            try {
                updateProgress(0, 100);
                // get backup folder; create it if not exists
                String backupFolderId = googleDriveServiceHelper.getLatestFileId(backupGoogleDriveFolderName,
                        null, "application/vnd.google-apps.folder");
                // With no existing folder, a new one is created at the root, because the parent is
                // null.
                if (backupFolderId == null)
                    backupFolderId = googleDriveServiceHelper.createFolder(backupGoogleDriveFolderName, null);
                // delete existing database files
                String dbFileId = googleDriveServiceHelper.getLatestFileId(dbPath.getName(), backupFolderId, null);
                // Lookups repeat until none is found, so duplicate database files with the same
                // name are all removed before the new copy is uploaded.
                while (dbFileId != null) {
                    googleDriveServiceHelper.deleteFile(dbFileId);
                    dbFileId = googleDriveServiceHelper.getLatestFileId(dbPath.getName(), backupFolderId, null);
                }
                // if photo folder not exists then cancel backup
                if (srcPhotoFolder == null) {
                    runOnUiThread(() -> ErrorTrap.showErrorMsg(getApplicationContext(), getString(R.string.msg_photo_folder_not_found)));
                    return false;
                }
                // get backup photo folder; create it if not exists
                String photoFolderId = googleDriveServiceHelper.getLatestFileId(srcPhotoFolder.getName(),
                        backupFolderId, "application/vnd.google-apps.folder");
                if (photoFolderId == null)
                    photoFolderId = googleDriveServiceHelper.createFolder(srcPhotoFolder.getName(),
                            backupFolderId);
                // get backup photo list
                List<com.google.api.services.drive.model.File> googleDriveFiles = googleDriveServiceHelper.getFileList(photoFolderId, "image/jpeg");

                ArrayList<String> googleDriveFilesNames = new ArrayList<>();
                for (com.google.api.services.drive.model.File googleDriveFile : googleDriveFiles) {
                    googleDriveFilesNames.add(googleDriveFile.getName());
                }
                // get local photo list
                List<String> localFilesNames = new ArrayList<String>(Arrays.asList(srcPhotoFolder.list((dir, name) -> name.toLowerCase().endsWith(".jpg"))));
                // BackupDatabase computes both lists with the remote names first and the local
                // names second. The restore task passes the same two lists in the opposite order.
                List<String> filesToDelete = BackupDatabase.getToDelete(googleDriveFilesNames, localFilesNames);
                List<String> filesToUpload = BackupDatabase.getToUpload(googleDriveFilesNames, localFilesNames);
                int progress_delete_upload = 0;
                // The total counts both deletions and uploads. If it is zero, updateProgress
                // reports 100 at once.
                int progress_all = filesToDelete.size() + filesToUpload.size();
                updateProgress(progress_delete_upload, progress_all);
                // delete obsolete pictures
                for (String filename : filesToDelete) {
                    // All duplicates in Google Drive must be deleted!
                    String fileId = googleDriveServiceHelper.getLatestFileId(filename, photoFolderId, "image/jpeg");
                    // The body runs before the first check, so the first found id is always
                    // deleted. Repeating the lookup clears every duplicate of that name.
                    do {
                        googleDriveServiceHelper.deleteFile(fileId);
                        fileId = googleDriveServiceHelper.getLatestFileId(filename, photoFolderId, "image/jpeg");
                    } while (fileId != null);
                    updateProgress(++progress_delete_upload, progress_all);
                }
                // upload picture files to Google Drive
                for (String filename : filesToUpload) {
                    File localFile = new File(srcPhotoFolder, filename);
                    googleDriveServiceHelper.uploadFileToFolder(localFile, photoFolderId, "image/jpeg");
                    updateProgress(++progress_delete_upload, progress_all);
                }
                // 99 percent is shown while the database file uploads.
                updateProgress(99, 100);
                // upload database file, if database syncing has passed successfully
                googleDriveServiceHelper.uploadFileToFolder(dbPath, backupFolderId, null);
                updateProgress(100, 100);
                return true;
            } catch (Exception e) {
                runOnUiThread(() -> ErrorTrap.showErrorMsg(getApplicationContext(), getString(R.string.msg_backup_fails)));
                return false;
            }
        }

        /**
         * Integer percentage of counter over length. For 3 of 8 it gives 300 / 8 = 37. A zero
         * length gives 100, so there is no division by zero.
         */
        private void updateProgress(int counter, int length){
            int progress = length != 0? 100 * counter / length: 100;
            publishProgress(progress);
        }

    }

    /**
     * The Boolean parameter selects a date-only query or a full restore. The String result is the
     * Drive database's modified time, or null when it cannot be read.
     */
    private class RestoreDatabaseFromGoogleDriveTask extends AsyncTask<Boolean, Integer, String> {
        /**
         * These flags are written on the worker thread. mRestored, true only after a full restore
         * that succeeded, is read in onPostExecute on the UI thread; AsyncTask orders those
         * callbacks, so no extra synchronization is added.
         */
        boolean mRestoreDateOfBackupOnly = false;
        boolean mRestored = false;

        @Override
        protected String doInBackground(Boolean... lookAtDateOnly) {
            mRestoreDateOfBackupOnly = lookAtDateOnly[0];
            if (!mRestoreDateOfBackupOnly)
                mRestored = downloadDbFromGoogleDrive(BackupActivity.this.getApplication(), mGoogleDriveServiceHelper);
            // The date is fetched after a full restore as well, so the label and the restore
            // button reflect the remote backup in both modes.
            return getGoogleBackupDate();
        }

        @Override
        protected void onPreExecute() {
            setUiEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            setUiEnabled(true);
            // An empty or null date clears the label and disables restore, because no remote
            // backup was found. Otherwise the date is cached for later switches to Drive.
            if(TextUtils.isEmpty(result)) {
                mTimeTextView.setText("");
                findViewById(R.id.btn_restore).setEnabled(false);
            } else {
                mLatestGoogleDriveBackupTime = result;
                mTimeTextView.setText(mLatestGoogleDriveBackupTime);
                findViewById(R.id.btn_restore).setEnabled(true);
            }
            if (mRestored) {
                Snackbar.make(mTimeTextView, R.string.msg_db_is_restored,
                                BaseTransientBottomBar.LENGTH_INDEFINITE)
                        .setAction(R.string.restart, v -> restartApp(getApplicationContext())).show();
            }
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The percent view is made visible on the first progress update, because onPreExecute
            // here does not show it.
            if(mPercentTextView.getVisibility() != View.VISIBLE)
                mPercentTextView.setVisibility(View.VISIBLE);
            mPercentTextView.setText(String.format(Locale.getDefault(),"%d%%", values[0]));
        }

        /**
         * Reverses the upload. It finds the backup folder and the photo subfolder, deletes local
         * JPEGs missing remotely, downloads remote ones missing locally, and fetches the database
         * last. A missing folder or file, or any exception, returns false after posting a message.
         */
        boolean downloadDbFromGoogleDrive(Context context, GoogleDriveServiceHelper googleDriveServiceHelper) {
            AppDatabase.destroyInstance();
            File srcPhotoFolder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (srcPhotoFolder == null) {
                runOnUiThread(() -> ErrorTrap.showErrorMsg(getApplicationContext(), getString(R.string.msg_no_folder_of_photos)));
                return false;
            }
            String backupGoogleDriveFolderName = BackupDatabase.getGoogleDriveBackupName(OLD_BACKUP_NAME);
            try {
                updateProgress(0, 100);
                // get backup folder
                String backupFolderId = googleDriveServiceHelper.getLatestFileId(backupGoogleDriveFolderName,
                        null, "application/vnd.google-apps.folder");
                // Without a remote backup folder, nothing local is touched before returning.
                if (backupFolderId == null) {
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(),
                            String.format(getString(R.string.msg_gd_backup_folder_not_found), backupGoogleDriveFolderName),
                            Toast.LENGTH_LONG).show());
                    return false;
                }
                // get backup photo folder
                String photoFolderId = googleDriveServiceHelper.getLatestFileId(srcPhotoFolder.getName(),
                        backupFolderId, "application/vnd.google-apps.folder");
                if (photoFolderId == null) {
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), getString(R.string.msg_gd_photo_not_found),
                            Toast.LENGTH_LONG).show());
                    return false;
                }
                // get backup photo list
                List<com.google.api.services.drive.model.File> googleDriveFiles = googleDriveServiceHelper.getFileList(photoFolderId, "image/jpeg");

                ArrayList<String> googleDriveFilesNames = new ArrayList<>();
                for (com.google.api.services.drive.model.File googleDriveFile : googleDriveFiles) {
                    googleDriveFilesNames.add(googleDriveFile.getName());
                }
                // get local photo list
                List<String> localFilesNames = new ArrayList<>(Arrays.asList(srcPhotoFolder.list((dir, name) -> name.toLowerCase().endsWith(".jpg"))));
                // The argument order is swapped compared with the upload, with local names first,
                // so the same helpers give local deletions and downloads.
                List<String> filesToDelete = BackupDatabase.getToDelete(localFilesNames, googleDriveFilesNames);
                List<String> filesToDownload = BackupDatabase.getToUpload(localFilesNames, googleDriveFilesNames);
                int progress_delete_upload = 0;
                int progress_all = filesToDelete.size() + filesToDownload.size();
                updateProgress(progress_delete_upload, progress_all);
                // delete local pictures that are absent on remote
                for (String filename : filesToDelete) {
                    // The result of the delete is ignored, and progress advances even if the file
                    // stays.
                    new File(srcPhotoFolder, filename).delete();
                    updateProgress(++progress_delete_upload, progress_all);
                }
                // download picture files from remote
                for (String filename : filesToDownload) {
                    String fileId = googleDriveServiceHelper.getLatestFileId(filename, photoFolderId, "image/jpeg");
                    if (fileId != null) {
                        googleDriveServiceHelper.downloadFileFromFolder(fileId, srcPhotoFolder.getPath() + "/" + filename);
                        updateProgress(++progress_delete_upload, progress_all);
                    } else {
                        // One missing remote photo aborts the restore before the database is
                        // downloaded. Photos already deleted or downloaded stay as they are.
                        runOnUiThread(() -> Toast.makeText(getApplicationContext(), String.format("File %s not found in Google Drive backup.", filename), Toast.LENGTH_LONG).show());
                        return false;
                    }
                }
                updateProgress(99, 100);
                // download database file
                File dbPath = context.getDatabasePath("forest_places_db");
                String dbFileId = googleDriveServiceHelper.getLatestFileId("forest_places_db", backupFolderId, null);
                if (dbFileId != null) {
                    // The database is written last, over the local file at its usual path, after
                    // every photo has arrived.
                    googleDriveServiceHelper.downloadFileFromFolder(dbFileId, dbPath.getPath());
                } else {
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), String.format("File %s not found in Google Drive backup.", "forest_places_db"), Toast.LENGTH_LONG).show());
                    return false;
                }
                updateProgress(100, 100);
                return true;
            } catch (Exception e) {
                runOnUiThread(() -> ErrorTrap.showErrorMsg(getApplicationContext(), getString(R.string.msg_backup_fails)));
                return false;
            }
        }

        /**
         * Uses the same integer percentage rule as the upload task. Zero work also gives 100.
         */
        private void updateProgress(int counter, int length){
            int progress = length != 0? 100 * counter / length: 100;
            publishProgress(progress);
        }

        /**
         * Looks up the backup folder, then the latest "forest_places_db" in it, and returns its
         * modified time as a string. A missing folder or file returns null. An IOException is
         * shown on the UI thread and also yields null.
         */
        private String getGoogleBackupDate(){
            com.google.api.services.drive.model.File remoteFile = null;
            String result = null;
            try {
                String backupFolderId = mGoogleDriveServiceHelper.getLatestFileId(BackupDatabase.getGoogleDriveBackupName(OLD_BACKUP_NAME),
                        null, "application/vnd.google-apps.folder");
                if (backupFolderId != null) {
                    remoteFile = mGoogleDriveServiceHelper.getLatestFile("forest_places_db", backupFolderId, null);
                    if (remoteFile != null)
                        result = remoteFile.getModifiedTime().toString();
                }
            } catch (IOException e) {
                runOnUiThread(() -> ErrorTrap.showErrorMsg(getApplicationContext(), e));
            }
            return result;
        }
    }
}

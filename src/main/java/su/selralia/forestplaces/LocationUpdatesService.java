/*
 * Tracks the device position through the fused location provider and turns each fix into a local
 * broadcast, an optional track point and, at a set pace, spoken or shown guidance toward a target
 * place. Clients bind with an intent that carries the target place and the track id. When the last
 * client unbinds while updates are on, and the unbind is not part of a configuration change, the
 * service moves to the foreground with a notification. A later bind or rebind takes it out of the
 * foreground again. Guidance compares each good fix with marker locations kept in shared
 * preferences, so onNewLocation expects a target place to be set by binding before fixes arrive.
 */
package su.selralia.forestplaces;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Locale;

import org.apache.commons.collections4.queue.CircularFifoQueue;

import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.ui.MapActivity;
import su.selralia.forestplaces.ui.MapOsmActivity;
import su.selralia.forestplaces.utils.DeviceUtils;
import su.selralia.forestplaces.utils.HelpSpeaker;
import su.selralia.forestplaces.utils.PlaceTools;
import su.selralia.forestplaces.utils.PreferencesTools;
import su.selralia.forestplaces.vm.TrackListViewModel;

import timber.log.Timber;

/**
 * A bound and started service that is promoted to a foreground service when location updates have
 * been requested and all clients unbind.
 *
 * When a client is bound to this service, location updates are delivered by broadcast. When the
 * client unbinds, the service promotes itself to a foreground service, and location updates
 * continue. When a client binds again, the foreground service stops, and the notification
 * associated with that service is removed.
 */
public class LocationUpdatesService extends LifecycleService {

    /**
     * Also used as the name of the handler thread created in onCreate.
     */
    private static final String TAG = LocationUpdatesService.class.getSimpleName();

    /**
     * Prefix for the broadcast action and intent extra keys below, so they do not clash with other
     * keys.
     */
    private static final String PACKAGE_NAME = "su.selralia.forestplaces.locationupdatesforegroundservice";

    /**
     * Action of the local broadcast sent for each non-null fix in onNewLocation.
     */
    public static final String ACTION_BROADCAST = PACKAGE_NAME + ".broadcast";
    public static final String EXTRA_LOCATION = PACKAGE_NAME + ".location";
    /**
     * Boolean extra that is true only when the device reports a bearing and BearingController
     * judges the recent bearings stable.
     */
    public static final String EXTRA_USE_BEARING = PACKAGE_NAME + ".use_bearing";
    /**
     * Long extra read from the bind intent; a missing value gives 0, which turns track writing
     * off.
     */
    public static final String EXTRA_TRACK_ID = PACKAGE_NAME + ".track_id";
    /**
     * Parcelable extra read from the bind intent that supplies mTargetPlace.
     */
    public static final String EXTRA_TARGET_PLACE = PACKAGE_NAME + ".EXTRA_TARGET_PLACE";

    /**
     * Set to true only on the stop intent built into the notification; onStartCommand uses it to
     * tell that intent apart from a plain startService call.
     */
    private static final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME +
            ".started_from_notification";

    /**
     * Shared by the channel created in onCreate and by the notification builder, so the two must
     * stay equal.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "FORSTER_MESSAGES_CHANNEL_02";

    /**
     * The same id is used for startForeground and for later notify calls, so each refresh replaces
     * the one notification.
     */
    private static final int NOTIFICATION_ID = 1242;

    /**
     * Key of the marker that the latest marker replaced; it is written each time the marker moves
     * on and cleared when updates are requested.
     */
    private static final String PREF_PREV_MARKER_LOCATION = "PREF_PREV_MARKER_LOCATION";

    /**
     * Key of the reference fix used to detect real movement; requestLocationUpdates clears it, so
     * the first good fix after a request becomes the new marker.
     */
    private static final String PREF_LATEST_MARKER_LOCATION = "PREF_LATEST_MARKER_LOCATION";

    /**
     * Returned from onBind so that clients in the same process reach this instance.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    private static final long UPDATE_INTERVAL = 1000L * 10; // 10 seconds

    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value.
     */
    private static final long FASTEST_UPDATE_INTERVAL = 1000L * 5; // 5 sec

    /**
     * Contains parameters used by {@link com.google.android.gms.location.FusedLocationProviderApi}.
     */
    private LocationRequest mLocationRequest;

    /**
     * Provides access to the Fused Location Provider API.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Callback for changes in location.
     */
    private LocationCallback mLocationCallback;

    /**
     * Runs on its own HandlerThread; onDestroy clears its queue and quits its looper.
     */
    private Handler mServiceHandler;

    /**
     * The current location.
     */
    private Location mMyLocation;

    /**
     * Holds the last few bearing and speed samples; it is cleared on every start command.
     */
    private BearingController mBearingController;

    /**
     * Set by onConfigurationChanged and cleared on bind or rebind, so an unbind that comes from an
     * activity being recreated does not promote the service.
     */
    private boolean mChangingConfiguration = false;

    /**
     * Replaced on every bind and rebind from the intent extra; it is null if the extra is missing.
     */
    public PlaceEntity mTargetPlace;

    private HelpSpeaker mSpeaker;

    private NotificationManager mNotificationManager;

    private TrackListViewModel mTrackListViewModel;

    /**
     * Only values above 0 cause track points to be written.
     */
    private long mCurrentTrackId = 0;

    /**
     * Wall-clock time in milliseconds before which periodic messages stay silent; 0 lets the first
     * fix speak.
     */
    private long mTimeToSay = 0;

    /**
     * Last accuracy, rounded and kept at 1 or more; the value 1 means there is no earlier reading
     * to compare against.
     */
    private int mPrevAccuracy = 1;

    /**
     * Read once in onCreate, with a default of true, so a later change to the preference only
     * takes effect when the service is created again.
     */
    private boolean mSayBatteryLevel;

    /**
     * The platform creates services through a public no-argument constructor.
     */
    public LocationUpdatesService() {}

    //===============================
    //  method override
    //===============================
    @Override
    public void onCreate() {
        // The callback, the request and the client must exist before requestLocationUpdates is
        // called, since that method uses all three.
        super.onCreate();
        mTrackListViewModel = new TrackListViewModel(getApplication());
        mBearingController = new BearingController();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Only the last location of each delivered batch is handled.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onNewLocation(locationResult.getLastLocation());
            }
        };

        createLocationRequest();
        // Seeds mMyLocation asynchronously, so a notification can be built before the first
        // regular update arrives.
        getLastLocation();

        // A dedicated thread with its own looper backs mServiceHandler.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mServiceHandler = new Handler(handlerThread.getLooper());
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);
            // Create the channel for the notification
            NotificationChannel mChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, name,
                                            NotificationManager.IMPORTANCE_DEFAULT);

            // Sound and vibration are turned off so that frequent notification refreshes stay
            // quiet.
            mChannel.setSound(null, null);
            mChannel.setVibrationPattern(new long[]{ 0 });
            mChannel.enableVibration(false);
            // Set the Notification Channel for the Notification Manager.
            mNotificationManager.createNotificationChannel(mChannel);
        }
        final Context context = getApplicationContext();
        // The preference key comes from resources, so it has to match the key used on the settings
        // screen.
        mSayBatteryLevel =
                PreferenceManager.getDefaultSharedPreferences(context).
                    getBoolean(context.getResources().
                               getString(R.string.pref_key_say_battery_level), true);
        mSpeaker = new HelpSpeaker(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Timber.i("Service started");

        boolean startedFromNotification = intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION,
                false);

        // Dropping old bearing samples means stability has to be built up again after each start.
        if (mBearingController != null) {
            mBearingController.clearData();
        }
        // We got here because the user clicked the stop button in the notification.
        if (startedFromNotification) {
            removeLocationUpdates();
            stopSelf();
        }
        // Tells the system to not try to recreate the service after it has been killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The unbind that follows a rotation must not promote the service, and bind or rebind
        // clears the flag again.
        mChangingConfiguration = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        // Called when a client comes to the foreground and binds with this service.
        // The service should cease to be a foreground service when that happens.
        Timber.i("in onBind()");
        // A client that binds without these extras resets the target to null and the track id to
        // 0.
        mTargetPlace = intent.getParcelableExtra(LocationUpdatesService.EXTRA_TARGET_PLACE);
        mCurrentTrackId = intent.getLongExtra(LocationUpdatesService.EXTRA_TRACK_ID, 0);
        // Passing true removes the foreground notification as well.
        stopForeground(true);
        mChangingConfiguration = false;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        // Called when a client returns to the foreground and binds once again with this service.
        // The service should cease to be a foreground service when that happens.
        Timber.i("in onRebind()");
        // Same as onBind; this runs only because onUnbind returns true.
        mTargetPlace = intent.getParcelableExtra(LocationUpdatesService.EXTRA_TARGET_PLACE);
        mCurrentTrackId = intent.getLongExtra(LocationUpdatesService.EXTRA_TRACK_ID, 0);
        stopForeground(true);
        mChangingConfiguration = false;
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Timber.i("Client unbound from service");
        // Called when the last client unbinds from this service. If this method is called due
        // to a configuration change, we do nothing. Otherwise, we make this service a
        // foreground service.
        if (!mChangingConfiguration && PreferencesTools.requestingLocationUpdates(this)) {
            // getNotification returns null while the target place or the current location is
            // missing, and then the service stays in the background.
            if (getNotification() != null) {
                Timber.i("Starting foreground service");
                startForeground(NOTIFICATION_ID, getNotification());
            }
        }
        // Returning true asks the system to call onRebind instead of onBind when a client binds
        // again.
        return true; // Ensures onRebind() is called when a client re-binds.
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSpeaker != null) {
            mSpeaker.stopSpeaking();
        }
        // Pending messages are dropped before the looper quits, so nothing runs on the dead
        // thread.
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.getLooper().quitSafely();
        // Clearing the flag stops a later unbind in a new instance from promoting it because of
        // stale state.
        PreferencesTools.setRequestingLocationUpdates(this, false);
    }

    //===============================
    //  Public method
    //===============================
    /**
     * Makes a request for location updates. A {@link SecurityException} is reported to the user.
     */
    public void requestLocationUpdates() {
        Timber.i("Requesting location updates");
        // Clearing both markers makes movement detection start again from the first good fix of
        // this session.
        PreferencesTools.removeLocationFromSharedPreferences(this,
                PREF_PREV_MARKER_LOCATION);
        PreferencesTools.removeLocationFromSharedPreferences(this,
                PREF_LATEST_MARKER_LOCATION);
        // The flag is set before the request, because onUnbind reads it to decide whether to
        // promote.
        PreferencesTools.setRequestingLocationUpdates(this, true);
        // Starting the service as well as binding it keeps it alive after the last client unbinds,
        // so it can move to the foreground.
        startService(new Intent(getApplicationContext(), LocationUpdatesService.class));
        try {
            if (mFusedLocationClient != null) {
                // Callbacks are delivered on the looper of the calling thread, so onNewLocation
                // runs on that thread.
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
                        Looper.myLooper());
            }
        } catch (SecurityException unlikely) {
            ErrorTrap.showErrorMsg(this, unlikely, "Lost location permission. Could not request updates.");
            // The flag is rolled back so that onUnbind does not promote a service that gets no
            // updates.
            PreferencesTools.setRequestingLocationUpdates(this, false);
        }
    }

    /**
     * Removes location updates. A {@link SecurityException} is reported to the user.
     */
    public void removeLocationUpdates() {
        Timber.i("Removing location updates");
        try {
            if (mFusedLocationClient != null) {
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            }
            // The flag is cleared before stopping, so an unbind that follows does not promote the
            // service.
            PreferencesTools.setRequestingLocationUpdates(this, false);
            stopForeground(true);
            stopSelf();
        } catch (SecurityException unlikely) {
            // If removal fails, updates may still be running, so the flag is put back to true.
            PreferencesTools.setRequestingLocationUpdates(this, true);
            ErrorTrap.showErrorMsg(this, unlikely, "Lost location permission. Could not remove updates.");
        }
    }

    //===============================
    //  Local method
    //===============================
    /**
     * Returns the {@link Notification} used as part of the foreground service, or null when
     * there is no target place or current location.
     */
    private Notification getNotification() {
        if ((mTargetPlace == null) || (mMyLocation == null)) {
            return null;
        }
        Intent close_intent = new Intent(this, LocationUpdatesService.class);
        // No previous position is passed, so a movement hint in the text can only come from the
        // bearing branch; building the text also updates mSaidCount.
        String text = getTextForDirection(null, mMyLocation, mTargetPlace.getLocation());

        // Extra to help us figure out if we arrived in onStartCommand via the notification or not.
        close_intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);

        // The PendingIntent that leads to a call to onStartCommand() in this service.
        PendingIntent stopServicePendingIntent = PendingIntent.getService(this, 0, close_intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent map_intent = null;
        // The map screen opened from the notification follows the preferred map type.
        if (PreferencesTools.getPreferredMapType(getApplicationContext()) == Constants.MapType.OSM) {
            map_intent = new Intent(this, MapOsmActivity.class);
        } else {
            map_intent = new Intent(this, MapActivity.class);
        }
        // The map activity receives the target place id under this key.
        map_intent.putExtra("instance_place_id", mTargetPlace.getId());
        // The PendingIntent that leads to a showing of the map activity.
        PendingIntent launchActivityPendingIntent = PendingIntent.getActivity(this, 0, map_intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Build the notification builder.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this,
                        NOTIFICATION_CHANNEL_ID)
                        .addAction(R.drawable.ic_walk_white, getString(R.string.launch_activity), launchActivityPendingIntent)
                        .addAction(R.drawable.ic_pause_octagon_white, getString(R.string.stop_location_updates),
                                stopServicePendingIntent)
                        .setContentText(text)
                        .setContentTitle(PlaceTools.getLocationTitle(this))
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setTicker(text)
                        .setSound(null)
                        .setSilent(true)
                        .setWhen(System.currentTimeMillis());
        // Lights are kept while vibration and sound are turned off for older platforms that have
        // no channels.
        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS).setVibrate(new long[]{ 0 }).setSound(null);

        // Only Lollipop and earlier get a large icon decoded from the launcher bitmap.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        }

        // Set the Channel ID for Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        return builder.build();
    }

    private void getLastLocation() {
        try {
            // The result arrives later on the listener; a failed or empty result leaves
            // mMyLocation as it was.
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful() && task.getResult() != null) {
                            mMyLocation = task.getResult();
                        } else {
                            Timber.w("Failed to get location.");
                        }
                    });
        } catch (SecurityException unlikely) {
            ErrorTrap.showErrorMsg(this, String.format("Lost location permission. %s", unlikely.getMessage()));
        }
    }

    private void onNewLocation(final Location location) {
        // A null fix shows a toast and stops here, so listeners get no broadcast for it.
        if (location == null) {
            Toast.makeText(getApplicationContext(), R.string.msg_no_navigation_signal, Toast.LENGTH_LONG).
                    show();
            return;
        }

        Timber.i("New location: %s", location);

        // Stored before the notification refresh below, so the notification text uses this fix.
        mMyLocation = location;

        // Write the location to the track if tracking is on
        writeNewLocation(location);

        // Notify anyone listening for broadcasts about the new location.
        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra(EXTRA_LOCATION, location);
        // A fix without a bearing is not fed to the controller and is broadcast with the flag set
        // to false.
        if ((mBearingController != null) && (location.hasBearing())) {
            // Tell listeners whether the movement bearing is stable enough to use.
            mBearingController.addData(location.getBearing(), location.getSpeed());
            intent.putExtra(EXTRA_USE_BEARING, mBearingController.isBearingOk());
        } else {
            intent.putExtra(EXTRA_USE_BEARING, false);
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // The period is in seconds. For example, with a period of 30 and now at 100000 ms, the
        // next message is due at 130000 ms, and fixes before then stay silent except in the
        // at-the-place case.
        int period = PreferencesTools.getNotificationPeriod(getApplicationContext());
        final long now = System.currentTimeMillis();
        boolean time_to_say = (now >= mTimeToSay);
        if (time_to_say) {
            mTimeToSay = now + (period * 1000L);
        }

        // Update notification content if running as a foreground service.
        if (serviceIsRunningInForeground(this)) {
            Notification notification = getNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
        // Combined accuracy of this fix and the target, used as the radius for being at the place.
        int accuracy_sum = PlaceTools.getTotalAccuracy((int) location.getAccuracy(),
                (int) mTargetPlace.getLocation().getAccuracy());
        float[] results = new float[3];
        // results[0] holds the straight-line distance in meters.
        Location.distanceBetween(mTargetPlace.getLocation().getLatitude(),
                mTargetPlace.getLocation().getLongitude(), location.getLatitude(),
                location.getLongitude(), results);
        int direct_distance_to_target = (int) results[0];
        Location markerLocation = PreferencesTools.getLocationFromSharedPreferences(this,
                PREF_LATEST_MARKER_LOCATION);
        // Accuracy checks follow the same pace as spoken guidance.
        if (time_to_say) {
            detectAccuracyDeterioration(location.getAccuracy());
        }
        // Fixes with an accuracy at or above the configured limit get no guidance.
        if (((int) location.getAccuracy()) < getResources().getInteger(R.integer.accuracy_gps_signal_limit)) {
            // While inside the accuracy radius, up to three messages are spoken regardless of the
            // period; getTextForDirection counts them in mSaidCount, and leaving the radius resets
            // the count.
            if (areYouThere(direct_distance_to_target, accuracy_sum)) {
                if (mSaidCount < 3) {
                    sayDirection(null, location);
                }
            } else if (markerLocation == null) {
                PreferencesTools.putLocationInSharedPreferences(this,
                        PREF_LATEST_MARKER_LOCATION, location);
                if (time_to_say) {
                    sayDirection(null, location);
                }
            } else {
                // Movement counts only beyond twice the current accuracy; with 10 m accuracy, 25 m
                // from the marker counts and 18 m does not.
                results = new float[3];
                Location.distanceBetween(markerLocation.getLatitude(),
                        markerLocation.getLongitude(), location.getLatitude(),
                        location.getLongitude(), results);
                if ((((int) results[0]) > 2 * location.getAccuracy())) {
                    if (time_to_say) {
                        // The marker is passed as the previous position so the text can use the
                        // direction of motion; the markers shift only when a message is spoken.
                        sayDirection(markerLocation, location);
                        PreferencesTools.putLocationInSharedPreferences(this,
                                PREF_PREV_MARKER_LOCATION, markerLocation);
                        PreferencesTools.putLocationInSharedPreferences(this,
                                PREF_LATEST_MARKER_LOCATION, location);
                    }
                } else if (time_to_say) {
                    // Without enough movement the message has no movement hint.
                    sayDirection(null, location);
                }
            }
        }
    }

    private void writeNewLocation(final Location location) {
        // -1 marks a place that is not stored in the database
        if ((mTargetPlace == null) || (mTargetPlace.getId() == -1L)) {
            return;
        }
        if (mCurrentTrackId > 0) {
            mTrackListViewModel.insertTrackPoint(mCurrentTrackId, System.currentTimeMillis(), location);
        }
    }

    /**
     * Sets up the location request: 10 second interval, 5 second fastest interval,
     * high accuracy priority.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Returns true if this is a foreground service.
     *
     * @param context The {@link Context}.
     */
    private boolean serviceIsRunningInForeground(Context context) {
        // Matches running services by this class name and reports whether any match is in the
        // foreground.
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service :
                    manager.getRunningServices(Integer.MAX_VALUE)) {
                if (getClass().getName().equals(service.service.getClassName())) {
                    if (service.foreground) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Class used for the client Binder.  Since this service runs in the same process as its
     * clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        /**
         * Bound clients use this to call requestLocationUpdates and removeLocationUpdates
         * directly.
         */
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    private void sayDirection(Location prev_pos, Location now_pos) {
        // With no target there is nothing to announce.
        if (null == mTargetPlace) {
            return;
        }
        String full_text = getTextForDirection(prev_pos, now_pos, mTargetPlace.getLocation());
        if (mSayBatteryLevel) {
            final Context context = getApplicationContext();
            final int new_battery_level = DeviceUtils.getBatteryPercentage(context);
            final int prev_battery_level = PreferencesTools.getPrevBatteryLevel(context);
            // A rise in battery level is stored silently, so the next drop is measured from the
            // new high.
            if (new_battery_level > prev_battery_level) {
                PreferencesTools.setBatteryLevel(context, new_battery_level);
            } else if (new_battery_level < prev_battery_level * 0.9) {
                final String battery_text = context.getString(R.string.voice_msg_battery_is_charged);
                full_text += " " + String.format(battery_text, new_battery_level);
                PreferencesTools.setBatteryLevel(context, new_battery_level);
            }
        }
        // The second argument is the inverse of the voice-enabled preference.
        mSpeaker.showAndSay(full_text, !PreferencesTools.isVoiceEnabled(getApplicationContext()));
    }

    private void detectAccuracyDeterioration(float current_accuracy) {
        final int prev_accuracy = mPrevAccuracy;
        // The new value is stored before comparing, so each call is measured against the reading
        // just before it.
        mPrevAccuracy = Math.round(current_accuracy);
        if (mPrevAccuracy < 1) {
            mPrevAccuracy = 1;
        }
        // The first call after start, or after a reading that rounded to 1 m or less, only records
        // the value.
        if (1 == prev_accuracy) {
            return;
        }
        String information_msg = "";
        Resources resources = getResources();
        // Integer truncation applies here: 40 m after 15 m gives 2, and 40 m after 8 m gives 5.
        final int times = (int) (current_accuracy / prev_accuracy);
        // Reports a worsening only if the new value is above 30 m and at least three times the old
        // one.
        if ((current_accuracy > 30.0f) && (times >= 3)) {
            information_msg = getString(R.string.msg_accuracy_deteriorated);
            information_msg = String.format(information_msg, resources.getQuantityString(R.plurals.number_of_times, times, times),
                    getApplicationContext().getResources().getQuantityString(R.plurals.number_of_meters, (int) current_accuracy, (int) current_accuracy));
        }
        // Losing the signal replaces any worsening message.
        if ((int) (current_accuracy) > resources.getInteger(R.integer.accuracy_gps_signal_limit)) {
            information_msg = resources.getString(R.string.msg_no_navigation_signal);
        }
        if (information_msg.length() > 0) {
            mSpeaker.showAndSay(information_msg, !PreferencesTools.isVoiceEnabled(getApplicationContext()));
        }
    }

    private String getTextForDirection(Location prev_pos, Location now_pos, Location target_pos) {
        // An empty string is returned so that callers can still build a notification or speak
        // without crashing.
        if ((now_pos == null) || (target_pos == null)) {
            return "";
        }
        final int accuracy_sum = PlaceTools.getTotalAccuracy((int) target_pos.getAccuracy(),
                (int) now_pos.getAccuracy());
        float[] results = new float[3];
        Location.distanceBetween(now_pos.getLatitude(), now_pos.getLongitude(),
                                 target_pos.getLatitude(), target_pos.getLongitude(), results);
        final int direct_distance_to_target = (int) results[0];
        // bearingTo gives degrees east of true north in the range -180 to 180.
        int phone_bearing = (int) now_pos.bearingTo(target_pos);
        int degrees;
        String full_text = "";
        // Each at-the-place text adds one to mSaidCount, which onNewLocation uses to stop after
        // three announcements.
        if (areYouThere(direct_distance_to_target, accuracy_sum)) {
            mSaidCount++;
            final String distance_text = String.format(Locale.getDefault(),
                    getString(R.string.voice_accuracy),
                    getApplicationContext().getResources().getQuantityString(R.plurals.number_of_meters, accuracy_sum, accuracy_sum));
            full_text = String.format("%s. %s.", getString(R.string.voice_at_the_place), distance_text);
        } else {
            // Leaving the radius resets the count, so coming back allows new announcements.
            mSaidCount = 0;
            final String distance_text = String.format(Locale.getDefault(),
                    getString(R.string.voice_the_distance_to),
                    PlaceTools.getDistanceString(this, direct_distance_to_target));

            // Map the bearing to the target (-180..180) onto a compass direction name
            int res_direct_name = R.string.voice_south;
            // Values of -157 or less keep south. For example, -120 gives southwest and 100 gives
            // east, while 157 up to 180 matches no branch and also keeps south.
            if (phone_bearing > -157) {
                if (phone_bearing < -113) {
                    res_direct_name = R.string.voice_southwest;
                } else if (phone_bearing <= -67) {
                    res_direct_name = R.string.voice_west;
                } else if (phone_bearing < -23) {
                    res_direct_name = R.string.voice_northwest;
                } else if (phone_bearing <= 23) {
                    res_direct_name = R.string.voice_north;
                } else if (phone_bearing < 67) {
                    res_direct_name = R.string.voice_northeast;
                } else if (phone_bearing <= 113) {
                    res_direct_name = R.string.voice_east;
                } else if (phone_bearing < 157) {
                    res_direct_name = R.string.voice_southeast;
                } else if (phone_bearing > 180) {
                    res_direct_name = R.string.voice_no_direction;
                }
            }
            if (res_direct_name != R.string.voice_no_direction) {
                full_text += distance_text + " " + getString(R.string.voice_direction_preposition) + " " + getString(res_direct_name);
            } else {
                full_text += distance_text + getString(res_direct_name);
            }
            // Integer division is used: with an accuracy of 5 m, 4000 m gives 800 and the accuracy
            // is added, while 6000 m gives 1200 and it is left out.
            if ((accuracy_sum > 0) && ((direct_distance_to_target / accuracy_sum) < 1000)) {
                full_text += ". " + String.format(Locale.getDefault(),
                        getString(R.string.voice_accuracy),
                        getApplicationContext().getResources().getQuantityString(R.plurals.number_of_meters, accuracy_sum, accuracy_sum)) + ".";
            }
            // Direction hints use the device's heading only after BearingController has seen three
            // steady, moving samples.
            if (mBearingController.isBearingOk()) {
                int direction_format = PreferencesTools.getBearingUnit(this);
                int mobile_bearing = (int) now_pos.getBearing();    // Direction of movement in degrees

                if (mobile_bearing < 0) {
                    mobile_bearing += 360;
                }
                if (phone_bearing < 0) {
                    phone_bearing += 360;
                }
                // Heading minus the direction to the target, brought into -180 to 180; positive
                // means the target lies to the left. For example, moving at 90 toward a target at
                // 30 gives 60, which means turn left.
                int relative_bearing = mobile_bearing - phone_bearing;
                if (relative_bearing > 180) {
                    relative_bearing -= 360;
                }
                if (relative_bearing < -180) {
                    relative_bearing += 360;
                }
                String degrees_text = "", full_degrees_text = "";
                // 1 means the bearing is spoken in o'clock units
                if (direction_format == PreferencesTools.BARING_PROMPTS_OCLOCK) {
                    degrees = convertDegreesToOClock(relative_bearing);
                    full_degrees_text = String.format(Locale.getDefault(), getApplicationContext().getResources().getQuantityString(R.plurals.o_clock_plurals, degrees, degrees), relative_bearing);
                    degrees_text = full_degrees_text;
                } else {
                    // Rounds the absolute angle to the nearest 10: 34 becomes 30 and 37 becomes
                    // 40.
                    int rounded_degrees = (Math.abs(relative_bearing) + 5) / 10 * 10;
                    degrees_text = String.format(Locale.getDefault(), getString(R.string.format_turn_to_degrees), rounded_degrees);
                }

                // Below 15 degrees means straight on; 15 to 45 gives a gentle hint, 45 to 135 a
                // turn, and anything wider a turn around.
                if (Math.abs(relative_bearing) < 15) {
                    full_text += " " + getString(R.string.voice_go_straight) + ".";
                } else if ((relative_bearing >= 15) && (relative_bearing < 45)) {
                    full_text += " " + getString(R.string.voice_go_left) + " " + degrees_text + ".";
                } else if ((relative_bearing > -45) && (relative_bearing <= -15)) {
                    full_text += " " + getString(R.string.voice_go_right) + " " + degrees_text + ".";
                } else if ((relative_bearing >= 45) && (relative_bearing <= 135)) {
                    full_text += " " + getString(R.string.voice_turn_left) + " " + degrees_text + "!";
                } else if ((relative_bearing <= -45) && (relative_bearing >= -135)) {
                    full_text += " " + getString(R.string.voice_turn_right) + " " + degrees_text + "!";
                } else {
                    full_text += " " + getString(R.string.voice_turn_around) + " " + full_degrees_text + "!";
                }
            } else if (prev_pos != null) {
                int accuracy_prev = PlaceTools.getTotalAccuracy((int) prev_pos.getAccuracy(),
                        (int) now_pos.getAccuracy());
                results = new float[3];
                Location.distanceBetween(now_pos.getLatitude(), now_pos.getLongitude(),
                                         prev_pos.getLatitude(), prev_pos.getLongitude(), results);
                if (((int) results[0]) > 2 * accuracy_prev) {
                    // Motion direction minus the direction to the target, brought into -180 to
                    // 180; the band edges here are 15, 60 and 135 degrees.
                    degrees = (int) prev_pos.bearingTo(now_pos);
                    if (degrees < 0) {
                        degrees += 360;
                    }
                    if (phone_bearing < 0) {
                        phone_bearing += 360;
                    }
                    degrees -= phone_bearing;
                    if (degrees > 180) {
                        degrees -= 360;
                    }
                    if (degrees < -180) {
                        degrees += 360;
                    }
                    if (Math.abs(degrees) < 15) {
                        full_text += " " + getString(R.string.voice_go_straight) + ".";
                    } else if ((degrees >= 15) && (degrees <= 60)) {
                        full_text += " " + getString(R.string.voice_go_left) + ".";
                    } else if ((degrees >= -60) && (degrees <= -15)) {
                        full_text += " " + getString(R.string.voice_go_right) + ".";
                    } else if ((degrees > 60) && (degrees < 135)) {
                        full_text += " " + getString(R.string.voice_turn_left) + "!";
                    } else if ((degrees < -60) && (degrees > -135)) {
                        full_text += " " + getString(R.string.voice_turn_right) + "!";
                    } else {
                        full_text += " " + getString(R.string.voice_turn_around) + "!";
                    }
                }
            }
        }
        return full_text;
    }

    /**
     * Maps a relative angle to a clock hour with 12 straight ahead and hours rounded to 30 degree
     * steps. For example, 60 gives 12 - 75/30 = 10, -60 gives 75/30 = 2, and 180 or -180 gives 6.
     */
    private int convertDegreesToOClock(int rel_degrees) {
        if (rel_degrees >= 0) {
            return (12 - (rel_degrees + 15) / 30);
        } else {
            return ((15 - rel_degrees) / 30);
        }
    }

    /**
     * Decides whether the reported bearing is steady enough to use, from the last three bearing
     * and speed samples.
     */
    private static class BearingController {
        /**
         * Any sample slower than this, in meters per second, makes the bearing unusable.
         */
        private static final float MIN_SPEED_LIMIT_M_S = 0.28f;
        private static final float MAX_BEARING_DELTA_GRAD = 20.0f;

        /**
         * Each queue keeps three entries and drops the oldest once full.
         */
        private final CircularFifoQueue<Float> speed_queue;
        private final CircularFifoQueue<Float> bearing_queue;

        BearingController() {
            speed_queue = new CircularFifoQueue<>(3);
            bearing_queue = new CircularFifoQueue<>(3);
        }

        void addData(final float bearing, final float speed) {
            // A zero bearing clears both windows, so three new nonzero samples are needed again.
            if (bearing == 0.0f) {
                clearData();
            } else {
                speed_queue.add(speed);
                bearing_queue.add(bearing);
            }
        }

        Boolean isBearingOk() {
            // Until three samples are held the answer is false; after that, every speed must reach
            // the limit and the turn over the window must stay under 20 degrees.
            if (speed_queue.isAtFullCapacity() && bearing_queue.isAtFullCapacity()) {
                for (Float val : speed_queue) {
                    if (val < MIN_SPEED_LIMIT_M_S) {
                        return false;
                    }
                }
                // Index 0 is the oldest sample, and the sum adds the two successive changes, each
                // the short way round the circle. For example, 100, 110, 105 gives 10 + 5 = 15,
                // and 355, 5, 358 gives 10 + 7 = 17; both pass.
                float change1 = Math.abs(bearing_queue.get(0) - bearing_queue.get(1));
                float change2 = Math.abs(bearing_queue.get(1) - bearing_queue.get(2));
                float sum = Math.min(change1, 360 - change1) + Math.min(change2, 360 - change2);
                if (sum < MAX_BEARING_DELTA_GRAD) {
                    return true;
                }
            }
            return false;
        }

        void clearData() {
            speed_queue.clear();
            bearing_queue.clear();
        }
    }

    /**
     * The device counts as being at the place when the distance is within the combined accuracy;
     * 12 m with an accuracy of 15 m is there, and 16 m is not.
     */
    private boolean areYouThere(int direct_distance_to_target, int accuracy_sum) {
        return (direct_distance_to_target <= accuracy_sum);
    }

    /**
     * Number of at-the-place texts built in a row; getTextForDirection raises it and resets it.
     */
    private int mSaidCount = 0;
}

/*
 * Reads and writes the app's settings and small pieces of persistent state in the default
 * SharedPreferences for whatever Context is passed in. When a key is absent, each getter returns a
 * fixed default. Some keys are constant strings declared here; others are looked up from string
 * resources on every call. A location is stored as four string entries that share one key prefix,
 * and it is rebuilt only when latitude, longitude and accuracy are all present. Every write uses
 * apply(), so later reads in the same process see the new value right away while the disk write
 * finishes in the background.
 */
package su.selralia.forestplaces.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;

import su.selralia.forestplaces.BuildConfig;
import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.R;

/**
 * Every member is static, and every method fetches the default preferences again from the given
 * Context instead of caching them, so callers can pass any Context of the app.
 */
public class PreferencesTools {
    /**
     * This key is public, unlike the other fixed keys, so code outside this class can refer to the
     * same preference entry directly.
     */
    public static final String KEY_REQUESTING_LOCATION_UPDATES =
            "pref_key_requesting_location_updates";
    private static final String KEY_MAP_TYPE =
            "pref_key_map_type";
    private static final String KEY_NUMBER_OF_STARTS =
            "key_number_of_starts";
    private static final String KEY_DISCLAIMER_WAS_SHOWN =
            "key_disclaimer_was_shown";
    /**
     * The stored flag is true while asking for a rating is allowed: checkAskRating defaults to
     * true, setDoNotAskRating writes false and resetDoNotAskRating writes true again.
     */
    private static final String KEY_ASK_RATING =
            "key_do_not_ask_rating";
    /**
     * The value is a millisecond timestamp from System.currentTimeMillis, and 0 means no request
     * has been recorded yet.
     */
    private static final String KEY_TIME_OF_RATING_REQUEST =
            "key_date_of_rating_request";
    private static final String KEY_PREV_BATTERY_LEVEL =
            "key_prev_battery_level";
    private static final String KEY_NEXT_TRACK_ID =
            "key_next_track_id";
    private static final String KEY_DAYS_FOR_TRACKS_DELETION =
            "key_days_for_tracks_deletion";
    private static final String KEY_SOURCE_TYPE =
            "key_source_type";
    private static final String KEY_SORT_ORDER_ID =
            "key_sort_order_id";
    private static final String KEY_APP_VERSION =
            "key_app_version";
    private static final String KEY_PREFERRED_MAP_TYPE =
            "key_preferred_map_type";
    private static final String KEY_LATEST_BACKUP_NAME =
            "key_latest_backup_name";

    /**
     * These two codes are the values getBearingUnit can parse from the stored string: "0" gives
     * degrees and "1" gives the o'clock form.
     */
    public static final int BARING_PROMPTS_DEGREE = 0;
    public static final int BARING_PROMPTS_OCLOCK = 1;


    static public int getNotificationPeriod(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The interval is stored as a string and parsed here. If nothing is stored the result is
        // 30, and a non-numeric stored value makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(prefs.getString(context.getString(R.string.pref_key_notification_interval), "30"));
    }

    public static boolean requestingLocationUpdates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    public static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
                .apply();
    }

    /**
     * The key acts as a prefix. For key "last" the entries are last_LAT, last_LNG, last_ACCURACY
     * and last_PROVIDER, and each is written in its own edit and apply.
     */
    public static void putLocationInSharedPreferences(Context context,
                                                      String key,
                                                      Location loc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A null location removes all four entries, which is how
        // removeLocationFromSharedPreferences clears a stored location.
        if (loc == null) {
            prefs.edit()
                    .remove(key + "_LAT").apply();
            prefs.edit()
                    .remove(key + "_LNG").apply();
            prefs.edit()
                    .remove(key + "_ACCURACY").apply();
            prefs.edit()
                    .remove(key + "_PROVIDER").apply();
        } else {
            // The numbers are saved as text through String.valueOf and parsed back with
            // Double.parseDouble or Float.parseFloat in getLocationFromSharedPreferences, so the
            // same values come back.
            prefs.edit()
                    .putString(key + "_LAT", String.valueOf(loc.getLatitude())).apply();
            prefs.edit()
                    .putString(key + "_LNG", String.valueOf(loc.getLongitude())).apply();
            prefs.edit()
                    .putString(key + "_ACCURACY", String.valueOf(loc.getAccuracy())).apply();
            prefs.edit()
                    .putString(key + "_PROVIDER", loc.getProvider()).apply();
        }
    }

    public static void removeLocationFromSharedPreferences(Context context,
                                                      String key) {
        // Passing null takes the removal branch of putLocationInSharedPreferences, so all four
        // prefixed entries are deleted.
        putLocationInSharedPreferences(context, key, null);
    }

    public static Location getLocationFromSharedPreferences(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lat = prefs.getString(key + "_LAT", null);
        String lng = prefs.getString(key + "_LNG", null);
        String acc = prefs.getString(key + "_ACCURACY", null);
        Location loc = null;
        // The result stays null unless latitude, longitude and accuracy are all stored. The
        // provider entry is not required and may be null.
        if ((lat != null) && (lng != null) && (acc != null)) {
            String provider = prefs.getString(key + "_PROVIDER", null);
            // Only latitude, longitude, accuracy and provider are restored; any other Location
            // field keeps the value a new Location starts with.
            loc = new Location(provider);
            loc.setLatitude(Double.parseDouble(lat));
            loc.setLongitude(Double.parseDouble(lng));
            loc.setAccuracy(Float.parseFloat(acc));
        }
        return loc;
    }

    public static int getMapType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(KEY_MAP_TYPE, GoogleMap.MAP_TYPE_HYBRID);
    }

    public static void setMapType(Context context, int mapType) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(KEY_MAP_TYPE, mapType).apply();
    }

    public static int getNumberOfStarts(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(KEY_NUMBER_OF_STARTS, 0);
    }

    public static void incNumberOfStarts(Context context) {
        int number_of_starts = getNumberOfStarts(context);
        // The counter stops at 1000. At 999 a call stores 1000, and every later call finds the
        // value not below 1000 and writes nothing.
        if (number_of_starts < 1000) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putInt(KEY_NUMBER_OF_STARTS, ++number_of_starts)
                    .apply();
        }
    }

    public static int getPrevBatteryLevel(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(KEY_PREV_BATTERY_LEVEL, 100);
    }

    public static void setBatteryLevel(Context context, int level) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(KEY_PREV_BATTERY_LEVEL, level)
                .apply();
    }

    public static boolean isVoiceEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The voice flag uses the notifications preference key from resources and defaults to
        // true, and setVoiceEnabled writes the same key.
        return prefs.getBoolean(context.getResources().getString(R.string.pref_key_enable_notifications), true);
    }

    public static void setVoiceEnabled(Context context, boolean status) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .putBoolean(context.getResources().getString(R.string.pref_key_enable_notifications), status)
                .apply();
    }

    /**
     * @return 0 for manual rotation, 1 for rotation by compass
     */
    public static int getMapRotationType(Context context) {
        // The stored text is matched against the two rotation resource strings. Anything else,
        // including a null result, falls through to the manual return at the end.
        String mapRotationTypeStr = getMapRotationTypeStr(context);
        if (mapRotationTypeStr != null) {
            if (mapRotationTypeStr
                    .equals(context.getString(R.string.pref_rotation_manual))) {
                return Constants.MAP_ROTATION_MANUAL;
            }
            if (mapRotationTypeStr
                    .equals(context.getString(R.string.pref_rotation_by_compass))) {
                return Constants.MAP_ROTATION_BY_COMPASS;
            }
        }
        return Constants.MAP_ROTATION_MANUAL;
    }

    public static void setMapRotationType(Context context, int mapRotationType) {
        String rotation_name;

        // Any int other than MAP_ROTATION_BY_COMPASS is saved as the manual string, so
        // getMapRotationType later reads it back as MAP_ROTATION_MANUAL.
        if (mapRotationType != Constants.MAP_ROTATION_BY_COMPASS) {
            rotation_name = context.getString(R.string.pref_rotation_manual);
        } else {
            rotation_name = context.getString(R.string.pref_rotation_by_compass);
        }

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(context.getResources().getString(R.string.pref_key_rotation_type), rotation_name)
                .apply();
    }

    public static String getMapRotationTypeStr(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The raw stored text is returned, and the manual rotation resource string is used when
        // nothing is stored.
        return prefs.getString(context.getResources().getString(R.string.pref_key_rotation_type),
                context.getString(R.string.pref_rotation_manual));
    }

    public static boolean checkIfDisclaimerWasShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_DISCLAIMER_WAS_SHOWN, false);
    }

    public static void setDisclaimerWasShown(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_DISCLAIMER_WAS_SHOWN, true)
                .apply();
    }

    public static boolean checkAskRating(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_ASK_RATING, true);
    }

    public static void setDoNotAskRating(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_ASK_RATING, false)
                .apply();
    }

    public static void resetDoNotAskRating(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_ASK_RATING, true)
                .apply();
    }

    public static long getAskRatingTime(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(KEY_TIME_OF_RATING_REQUEST, 0);
    }

    public static void setAskRatingTime(Context context){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(KEY_TIME_OF_RATING_REQUEST, System.currentTimeMillis())
                .apply();
    }

    public static void openLocationSettings(Context context) {
        Intent intent_settings = new Intent();
        // An implicit intent with the system location-source settings action opens that screen,
        // and no extras or flags are added.
        intent_settings.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(intent_settings);
    }

    /**
     * Get track id from SharedPreferences
     * @return ID of the next track
     */
    public static long getNextTrackId(Context context) {
        // The default is 1, so the first id is 1 when nothing has been saved. Reading does not
        // advance the counter; the caller must store the next value with setNextTrackId.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_NEXT_TRACK_ID, 1);
    }

    /**
     * Set ID of next track
     * @param id new ID
     */
    public static void setNextTrackId(Context context, long id){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(KEY_NEXT_TRACK_ID, id)
                .apply();
    }

    public static void setDaysForTrackDeletion(Context context, int store_days) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(KEY_DAYS_FOR_TRACKS_DELETION, store_days)
                .apply();
    }

    /**
     * Get saved days counter for deleting tracks
     * @param context Context for request
     * @return Days
     */
    public static int getDaysForTrackDeletion(Context context) {
        // If no value has been saved, 30 days is used.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_DAYS_FOR_TRACKS_DELETION, 30);
    }

    /**
     * Get boolean if display circle of accuracy on tracks
     * @param context Context for request
     * @return boolean of preferences
     */
    public static boolean isAccuracyOnTracks(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_show_accuracy_on_tracks), false);
    }

    /**
     * Set state of preference "Display accuracy on tracks"
     * @param context Context for request
     * @param state Boolean state
     */
    public static void setAccuracyOnTracks(Context context, Boolean state){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_key_show_accuracy_on_tracks), state)
                .apply();
    }

    /**
     * Get saved ID of selected sort order
     * @param context Context for request
     * @return sort ID of selected rule
     */
    public static int getSortOrder(Context context) {
        // The default sort order is Constants.ORDER_BY_TIME.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_SORT_ORDER_ID,
                Constants.ORDER_BY_TIME);
    }

    /**
     * Set preference about chosen order of sorting
     * @param context Context for request
     * @param sort_id ID of selected order
     */
    public static void setSortOrder(Context context, int sort_id) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(KEY_SORT_ORDER_ID, sort_id)
                .apply();
    }

    /**
     * Get saved application version number
     * @param context Context for request
     * @return application version
     */
    public static int getAppVersionCode(Context context) {
        // Comparing this with BuildConfig.VERSION_CODE shows whether the installed version differs
        // from the one last recorded by setAppVersionCode.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_APP_VERSION, 0);
    }

    /**
     * Set application version number to be up-to-date
     * @param context Context for request
     */
    public static void setAppVersionCode(Context context) {
        // getAppVersionCode returns 0 until this has run once.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(KEY_APP_VERSION, BuildConfig.VERSION_CODE)
                .apply();
    }

    /**
     * Get needed location string format
     * @param context Data for request
     * @return location string format
     */
    public static int getLocationStringFormat(Context context) {
        String coordinate_format_key = context.getString(R.string.pref_key_coordinate_format);
        // The format is stored as a string and parsed to an int. With nothing stored the string
        // "0" gives format 0, and a non-numeric value throws NumberFormatException.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(coordinate_format_key, "0"));
    }

    public static int getBearingUnit(Context context) {
        String angle_unit_key =
                context.getString(R.string.pref_key_angle_prompt_unit);
        // The default is built from BARING_PROMPTS_DEGREE, so when nothing is stored the parse
        // gives 0, the degree unit, and a stored "1" gives BARING_PROMPTS_OCLOCK.
        final String angle_unit_degree = String.valueOf(PreferencesTools.BARING_PROMPTS_DEGREE);

        return Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(angle_unit_key, angle_unit_degree));
    }

    public static void setMapSource(Context context, int type_id) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(KEY_SOURCE_TYPE, type_id)
                .apply();
    }

    public static int getMapSource(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(KEY_SOURCE_TYPE, Constants.SOURCE_OPENSTREETMAP);
    }

    public static void setPreferredMapType(Context context, Constants.MapType mapType) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(KEY_PREFERRED_MAP_TYPE, mapType.ordinal())
                .apply();
    }

    public static Constants.MapType getPreferredMapType(Context context) {
        // The stored ordinal indexes values(), and 0 when nothing is stored selects the first
        // constant. A number outside the range of constants throws ArrayIndexOutOfBoundsException.
        return Constants.MapType.values()[PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(KEY_PREFERRED_MAP_TYPE, 0)];
    }

    public static void setLatestBackupName(Context context, String name) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_LATEST_BACKUP_NAME, name)
                .apply();
    }

    public static String getLatestBackupName(Context context) {
        // The result is null when no backup name has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_LATEST_BACKUP_NAME, null);
    }
}

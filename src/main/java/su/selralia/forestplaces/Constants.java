package su.selralia.forestplaces;

/**
 * App-wide keys, request codes and fixed values. Request codes handled by the same activity must
 * stay distinct, or a result cannot be told apart.
 */
public class Constants {

    // instance variable for saving
    public static final String INSTANCE_PLACE_ID = "instance_place_id";
    /**
     * Bundle keys for saved instance state; each must be unique within the activity that saves it,
     * or one value overwrites another.
     */
    public static final String INSTANCE_PLACE_ENTITY = "instance_place_entity";
    public static final String INSTANCE_TRACK_POINTS = "instance_track_points";
    public static final String INSTANCE_CURRENT_LOCATION = "instance_current_location";
    public static final String INSTANCE_HAS_CHANGED = "instance_has_changed";
    public static final String INSTANCE_MODE = "instance_mode";
    public static final String INSTANCE_DESTINATION = "instance_destination";
    public static final String INSTANCE_PHOTO_FILE_NAME = "instance_photo_file_name";
    public static final String INSTANCE_IMAGE_TYPE = "instance_image_type";
    public static final String INSTANCE_TRACK_ID = "instance_track_id";
    public static final String INSTANCE_LIST_OF_PICKED_TRACKS = "instance_list_of_picked_tracks";
    public static final String INSTANCE_STORED_TRACKS = "instance_stored_tracks";
    public static final String INSTANCE_SORT_ORDER_ID = "instance_sort_order_id";

    // IDs for speech-to-text
    public static final int REQUEST_SPEECH_2_TEXT_NAME = 123;
    /**
     * Must differ from REQUEST_SPEECH_2_TEXT_NAME so the returned result shows which field gets
     * the recognized text.
     */
    public static final int REQUEST_SPEECH_2_TEXT_NOTE = 124;

    // request code for permissions
    public static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    public static final int REQUEST_PERMISSIONS_REQUEST_LOCATION = 77;

    // request code for checking GPS settings
    public static final int REQUEST_CHECK_GPS_SETTINGS = 322;

    // request code for checking GPS settings when caller is SMS
    public static final int REQUEST_CHECK_GPS_SETTINGS_FOR_SMS = 333;

    //for pick point intent
    public static final int REQUEST_PICK_POINT = 444;

    // critical level of accuracy to keep track
    public static final int CRITICAL_ACCURACY = 30;

    public static final int NUM_OF_SIGMA = 2;
    // enumeration of map types
    public enum MapType {GOOGLE_MAP, OSM};

    // constant vars for map view rotation
    // manual - map does not rotate,
    // by compass - map rotates according compass
    public static final int MAP_ROTATION_MANUAL = 0;
    public static final int MAP_ROTATION_BY_COMPASS = 1;


    // shared prefs
    public static final String PREF_PREV_MARKER_LOCATION = "PREF_PREV_MARKER_LOCATION";
    /**
     * This key and the next are stored in SharedPreferences; renaming one loses the value saved
     * under the old name.
     */
    public static final String PREF_LATEST_MARKER_LOCATION = "PREF_LATEST_MARKER_LOCATION";
    public static final String PREF_MY_LATEST_LOCATION = "pref_my_latest_location";

    // interval between requesting location updates in calculate average location mode
    public static final int LOCATION_REQUEST_INTERVAL = 10;

    // Intent request code
    public static final String INTENT_REQUEST_CODE = "requestCode";

    // sort orders
    //ordered by distance
    public static final int ORDER_BY_DISTANCE = 1;
    //ordered by time
    public static final int ORDER_BY_TIME = 2;

    // map sources
    public static final int SOURCE_OPENSTREETMAP = 1;
    public static final int SOURCE_HIKEBIKE = 2;
    public static final int SOURCE_OPENTOPO = 3;

    //modes for place activity
    //mode = Constants.MODE_PLACE_ADD_NEW -- add a new place,
    //mode = Constants.MODE_PLACE_VIEW -- view a place,
    //mode = Constants.MODE_PLACE_EDIT -- edit a mark,
    //mode = Constants.MODE_PLACE_FROM_FILE -- view a place from imported file.
    public static final int MODE_PLACE_ADD_NEW = 0;
    /**
     * Modes are compared by value, so the four numbers from 0 to 3 must stay distinct.
     */
    public static final int MODE_PLACE_VIEW = 1;
    public static final int MODE_PLACE_EDIT = 2;
    public static final int MODE_PLACE_FROM_FILE = 3;

    //param constants
    public static final String PARAM_NAME = "n";
    /**
     * These short keys must match wherever they are written and read, so change every side
     * together.
     */
    public static final String PARAM_LOCATION = "q";
    public static final String PARAM_ID = "id";
    public static final String PARAM_TIME = "t";
    public static final String PARAM_ACCURACY = "s";

    //special constants value
    public static final String NO_AUTHOR = "no_author";
    public static final String NO_USER_ID = "no_user_id";
    public static final String JSON_FILE_NAME = "place.json";
    public static final String DEF_SHARE_FILE_NAME = "from_my_places.fpc";
    public static final String DEF_SHARE_TRACK_FILE_NAME = "track.gpx";

    // constants for notifications
    public static final String CHANNEL_ID = "FORSTER_MESSAGES_CHANNEL_02";
    /**
     * Posting again with the same id replaces the shown notification instead of adding a second
     * one.
     */
    public static final int NOTIFICATION_ID = 1242;
}

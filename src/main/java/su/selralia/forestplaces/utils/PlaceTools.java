/*
 * Static helpers for a places-and-tracks app: sharing a place, sorting place and track lists,
 * formatting distances and coordinates, and working out track bounds, track headers and
 * duplicates. Sharing runs in a fixed order: sharePlaceWithDynaLink builds a long deep link with
 * Location2Uri, asks Firebase for a short link asynchronously, then hands the result to
 * sharePlace. sharePlace sends either plain text or a zip archive with the place as JSON and its
 * photo, if one exists. The sort methods reorder the caller's list in place and return that same
 * list. The class holds no mutable state, only constants.
 */
package su.selralia.forestplaces.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import su.selralia.forestplaces.ErrorTrap;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.Track;
import su.selralia.forestplaces.db.TrackHeader;
import su.selralia.forestplaces.db.TrackPoint;

import timber.log.Timber;

public class PlaceTools {

    /**
     * Host prefix for the short links. LINK_PREFIX below is the base of the long link that the
     * short link points to.
     */
    private static final String DOMAIN_URI_PREFIX = "https://maps.example/map";
    private static final String LINK_PREFIX  = "https://maps.example";
    /**
     * One-letter query keys written by Location2Uri, so whatever reads the link must use the same
     * letters.
     */
    private static final String PARAM_ACCURACY = "s";
    private static final String PARAM_LOCATION = "q";
    private static final String PARAM_NAME = "n";
    private static final String PARAM_TIME = "t";

    /**
     * An activity that implements this shows its own progress indicator while the short link is
     * being built; any other context gets a toast instead.
     */
    public interface Waiting{
        void startWaiting();
        void stopWaiting();
    }

    /**
     * Starts an asynchronous short-link request and returns at once. The share sheet opens later,
     * in the completion listener, which is tied to the activity's lifecycle.
     */
    public static void sharePlaceWithDynaLink(final Activity context, PlaceEntity place, final boolean isShareAsFile) {

        if(context instanceof Waiting)((Waiting)context).startWaiting();
        else Toast.makeText(context, R.string.composing_message, Toast.LENGTH_SHORT).show();

        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Location2Uri(LINK_PREFIX, place.getLocation(),place.getPlaceName()))
                .setDomainUriPrefix(DOMAIN_URI_PREFIX)
                // Open links with this app on Android
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build())
                .buildShortDynamicLink(2)
                .addOnCompleteListener(context, task -> {
                    // The indicator is stopped before the branch, so it also ends when the request
                    // fails.
                    if(context instanceof Waiting)((Waiting)context).stopWaiting();
                    if (task.isSuccessful()) {
                        // Short link created
                        sharePlace(context, place, task.getResult() != null ? task.getResult().getShortLink() : null, isShareAsFile);
                    } else {
                        // Error
                        new HelpSpeaker(context).showAndSay(context.getString(R.string.check_internet_connection),!PreferencesTools.isVoiceEnabled(context));
                    }
                });
    }

    /**
     * Builds and launches the send intent. Callers may pass a null shortLink; a null place is
     * ignored.
     */
    private static void sharePlace(Context context, PlaceEntity place, Uri shortLink, boolean isShareAsFile) {
        if(place==null) return;
        // Changes the caller's place object. Without this, the StringBuilder below would append
        // the word "null", and the JSON would lack the field.
        if(place.getDescription()==null)place.setDescription("");
        Intent intent = new Intent();
        if (isShareAsFile){
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("vnd.android.cursor.dir/email");

            // Fixed file name in the external cache, overwritten on every file share.
            String tempGsonFilePath = context.getExternalCacheDir() + "/place.json";
            boolean imageFileExists = false;
            String zipFilePath ;
            String imageFilePath = null;
            if (!TextUtils.isEmpty(place.getPreferredPhotoUri())) {
                File appDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // The archive is named after the photo file name with its extension removed and
                // ".fpc" added. Places without a photo use a fixed archive name.
                zipFilePath = context.getExternalCacheDir() + "/"+FileTools.stripExtension(place.getPreferredPhotoUri())+".fpc";
                File file = new File(appDir,place.getPreferredPhotoUri());
                imageFilePath = file.getAbsolutePath();
                // A stored photo name whose file is missing is treated like no photo, so it is
                // neither zipped nor attached.
                imageFileExists = new File(imageFilePath).exists();

            }else {
                zipFilePath = context.getExternalCacheDir() + "/from_my_places.fpc";
            }

            Gson gson = new Gson();
            try (FileWriter w = new FileWriter(tempGsonFilePath)) {
                gson.toJson(place, w);
                w.flush();
            } catch (IOException | JsonIOException e) {
                // After a write failure nothing is zipped or shared.
                ErrorTrap.showErrorMsg(context.getApplicationContext(), e);
                // The caller gets no result back; the error message is the only feedback.
                return;
            }

            // The archive always holds the JSON; the photo is added first only when it exists.
            String[] filesToZip = (!imageFileExists) ? new String[] {tempGsonFilePath} : new String[] {imageFilePath, tempGsonFilePath};
            ZipManager.zip(filesToZip, zipFilePath);

            Uri fileUri;
            Uri imageUri = null;

            // API 24 and above gets content URIs through the FileProvider authority. Older
            // versions get plain file URIs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (imageFileExists) {
                    imageUri = FileProvider.getUriForFile(context, "su.selralia.forestplaces.full.fileprovider", new File(imageFilePath));
                }
                fileUri = FileProvider.getUriForFile(context, "su.selralia.forestplaces.full.fileprovider", new File(zipFilePath));
            } else {
                if (imageFileExists) {
                    imageUri = Uri.fromFile(new File(imageFilePath));
                }
                fileUri = Uri.fromFile(new File(zipFilePath));
            }

            // The photo, if present, is attached both inside the archive and as a separate stream
            // ahead of it.
            ArrayList<Uri> extraStreams = new ArrayList<>();
            if (imageUri != null)
                extraStreams.add(imageUri);
            extraStreams.add(fileUri);

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, extraStreams);
        }else{
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
        }
        // Both subject and title carry the place name, so mail apps and other targets show it
        // wherever they read it.
        intent.putExtra(Intent.EXTRA_SUBJECT, place.getPlaceName());
        intent.putExtra(Intent.EXTRA_TITLE, place.getPlaceName());

        // Body layout: name, description, coordinates in the user's chosen format, a blank line,
        // then the optional short link and the map link.
        StringBuilder stringSB = new StringBuilder()
                .append(place.getPlaceName()).append("\n")
                .append(place.getDescription()).append("\n")
                .append(pointCoordinatesForText(context,place.getLatLng())).append("\n\n");

        if(shortLink!=null){
            stringSB.append(shortLink.toString()).append("\n\n");
        }

        // Double.toString always uses a dot as the decimal mark, so the link stays valid even
        // though the pattern is formatted with the default locale.
        String mapLink = String.format(Locale.getDefault(),
                context.getString(R.string.link_for_google_maps_app),
                Double.toString(place.getLocation().getLatitude()),
                Double.toString(place.getLocation().getLongitude()));

        stringSB.append(mapLink);

        intent.putExtra(Intent.EXTRA_TEXT, stringSB.toString());

        Intent chooser = Intent.createChooser(intent, context.getString(R.string.title_share_place_by));
        // When no app can handle the intent, the method returns without showing anything.
        if(intent.resolveActivity(context.getPackageManager())!=null) {
            context.startActivity(chooser);
        }
    }

    /**
     * Ascending by distance, nearest first. getDistanceTo is called again on every comparison, not
     * cached.
     */
    public static List<PlaceEntity> getSortedByDistanceToThePoint(List<PlaceEntity> entityList, Location location) {
        Collections.sort(entityList, (o1, o2) -> Integer.compare(o1.getDistanceTo(location), o2.getDistanceTo(location)));
        return entityList;
    }

    public static List<PlaceEntity> getSortedByVisitTime(List<PlaceEntity> entityList) {
        // Arguments are swapped (o2 before o1), so the most recent visit comes first.
        Collections.sort(entityList, (o1, o2) -> Long.compare(o2.getTimeOfVisit(),o1.getTimeOfVisit()));
        return entityList;
    }

    public static List<TrackHeader> getSortedByMinDistanceToThePoint(List<TrackHeader> eList, Location location) {
        // Nearest track area first; the distance is recomputed on each comparison like the place
        // version above.
        Collections.sort(eList, (o1, o2) -> Integer.compare(o1.getMinDistanceToArea(location), o2.getMinDistanceToArea(location)));
        return eList;
    }

    public static List<TrackHeader> getSortedByFinishTime(List<TrackHeader> eList) {
        // Swapped arguments again: the track that finished most recently comes first.
        Collections.sort(eList, (o1, o2) -> Long.compare(o2.getFinishTime(),o1.getFinishTime()));
        return eList;
    }

    /**
     * Four ranges. Under 100 m the metres are exact. From 100 to 999 they are cut down to tens:
     * 457 becomes 45, then 450. From 1000 to 9999 the value is passed as fractional kilometres:
     * 2345 gives 2.345, and the resource pattern sets the decimals. At 10000 and above it is whole
     * kilometres, truncated: 15780 gives 15. Negative input falls into the first range.
     */
    public static String getDistanceString(Context context, long distanceInMeters) {
        String distanceString;
        if(distanceInMeters<100L) {
            distanceString = String.format(context.getString(R.string.format_distance_m),distanceInMeters );
        }else if(distanceInMeters<1000L) {
            distanceInMeters = distanceInMeters/10l;
            distanceInMeters *= 10l;
            distanceString = String.format(context.getString(R.string.format_distance_m), distanceInMeters);
        }else if(distanceInMeters<10000L){
            distanceString = String.format(context.getString(R.string.format_distance_10km),distanceInMeters/1000.0);
        }else{
            distanceString = String.format(context.getString(R.string.format_distance_km),distanceInMeters/1000l);
        }
        return distanceString;
    }

    /**
     * Same ranges and rounding as getDistanceString, but with the brief format resources.
     */
    public static String getDistanceBriefString(Context context, long distanceInMeters) {
        String distanceString;
        if(distanceInMeters<100L) {
            distanceString = String.format(context.getString(R.string.format_distance_m_brief),distanceInMeters );
        }else if(distanceInMeters<1000L) {
            distanceInMeters = distanceInMeters/10l;
            distanceInMeters *= 10l;
            distanceString = String.format(context.getString(R.string.format_distance_m_brief), distanceInMeters);
        }else if(distanceInMeters<10000L){
            distanceString = String.format(context.getString(R.string.format_distance_10km_brief),distanceInMeters/1000.0);
        }else{
            distanceString = String.format(context.getString(R.string.format_distance_km_brief),distanceInMeters/1000);
        }
        return distanceString;
    }

    /**
     * Only checks that a GPS provider exists on the device, enabled or not. isGpsOn checks whether
     * it is switched on.
     */
    public static boolean hasGPSDevice(Context context){
        final LocationManager mgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if ( mgr == null )
            return false;
        final List<String> providers = mgr.getAllProviders();
        return providers.contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * Default title for a new location: the current time in the pattern from resources, using the
     * default locale.
     */
    public static String getLocationTitle(Context context){
        SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.format_date_and_time), Locale.getDefault());
        return formatter.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Gives "lat | lng", with each part converted by Location.convert in the format from
     * preferences. A null location gives an empty string, although the preference is read first.
     */
    public static String pointCoordinates(Context context, LatLng location) {
        int coordinateFormat = PreferencesTools.getLocationStringFormat(context);

        if(location == null)return "";
        return String.format(Locale.getDefault(), "%s | %s",
                Location.convert(location.latitude, coordinateFormat),
                Location.convert(location.longitude, coordinateFormat));
    }

    /**
     * Same conversion as pointCoordinates, but the layout comes from a resource pattern, for use
     * in shared text.
     */
    public static String pointCoordinatesForText(Context context, LatLng location) {
        int coordinateFormat = PreferencesTools.getLocationStringFormat(context);

        if(location == null)return "";
        return String.format(Locale.getDefault(),context.getString(R.string.format_coordinates),
                Location.convert(location.latitude, coordinateFormat),
                Location.convert(location.longitude, coordinateFormat));
    }

    /**
     * Returns null for a null or empty list. Otherwise it scans every point for the minimum and
     * maximum latitude and longitude, starting from the first point.
     */
    public static LatLngBounds getTrackBounds(List<TrackPoint> track) {

        if (track == null || track.size() == 0)
            return null;

        long timeOfTrackMin  = track.get(0).getPointTime(),
            timeOfTrackMax  = track.get(0).getPointTime();

        double minLat = track.get(0).getLatitude(),
                maxLat = track.get(0).getLatitude(),
                minLng = track.get(0).getLongitude(),
                maxLng = track.get(0).getLongitude();

        for (TrackPoint p : track){
            if(p.getPointTime()<timeOfTrackMin)
                timeOfTrackMin = p.getPointTime();
            if(p.getPointTime()>timeOfTrackMax)
                timeOfTrackMax = p.getPointTime();

            if(minLat > p.getLatitude())
                minLat = p.getLatitude();
            if(maxLat < p.getLatitude())
                maxLat = p.getLatitude();
            if(minLng > p.getLongitude())
                minLng = p.getLongitude();
            if(maxLng < p.getLongitude())
                maxLng = p.getLongitude();
        }
        // Adding the four corners of the min/max box makes the builder return exactly that
        // rectangle.
        LatLngBounds.Builder bb = new LatLngBounds.Builder();
        bb.include(new LatLng(minLat, minLng));
        bb.include(new LatLng(minLat, maxLng));
        bb.include(new LatLng(maxLat, minLng));
        bb.include(new LatLng(maxLat, maxLng));
        return bb.build();
    }

    /**
     * Joins every track's bounds by including each corner pair; tracks without bounds are skipped.
     * LatLngBounds.Builder.build throws IllegalStateException when nothing was included, so an
     * empty list, or one where every track has null bounds, throws.
     */
    public static LatLngBounds getBoundOfTracks(List<Track> tracks) {
        LatLngBounds.Builder bb = new LatLngBounds.Builder();

        for (Track t : tracks){
            LatLngBounds pb = t.getBounds();
            if(pb!=null){
                bb.include(pb.northeast);
                bb.include(pb.southwest);
            }
        }
        return bb.build();
    }

    /**
     * Two times fall on the same calendar day in the device's default time zone when they format
     * to the same day/month/year string.
     */
    public static boolean areDatesTheSame(long time0, long time1) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String dt0 = sdf.format(new Date(time0));
        String dt1 = sdf.format(new Date(time1));
        return dt0.equals(dt1);
    }


    /**
     * Builds a link of the form prefix?q=lat,lng&n=name&t=fixTimeMillis&s=accuracy, with the
     * parameters encoded by Uri.Builder. A %s with a double goes through Double.toString, so the
     * coordinates always use a dot.
     */
    private static Uri Location2Uri(String link_url, Location location, String placeName) {
        return Uri.parse(link_url).buildUpon()
                    .appendQueryParameter(PARAM_LOCATION, String.format("%s,%s",
                            location.getLatitude(),
                            location.getLongitude()))
                    .appendQueryParameter(PARAM_NAME,placeName)
                    .appendQueryParameter(PARAM_TIME, String.valueOf(location.getTime()))
                    .appendQueryParameter(PARAM_ACCURACY,String.valueOf(location.getAccuracy()))
                    .build();
    }

    /**
     * The list must not be empty, because get(0) would throw. The track id is taken from the first
     * point, and the time span and bounding box come from scanning every point.
     */
    public static TrackHeader getTrackHeaderFromPoints(List<TrackPoint> points) {

        long trackId = points.get(0).getTrackId();
        TrackPoint prevPoint = points.get(0);

        long  minTime = points.get(0).getPointTime(),
              maxTime = points.get(0).getPointTime();

        double minLat = points.get(0).getLatitude(),
               maxLat = points.get(0).getLatitude(),
               minLng = points.get(0).getLongitude(),
               maxLng = points.get(0).getLongitude();
        long trackLength = 0L;

        for(TrackPoint point : points){
            // On the first pass prevPoint is the point itself, so the total is the sum of
            // distances between consecutive points, in list order.
            trackLength += prevPoint.distanceTo(point);

            if(point.getPointTime()<minTime)
                minTime = point.getPointTime();
            if(point.getPointTime()>maxTime)
                maxTime = point.getPointTime();

            if(minLat > point.getLatitude())
                minLat = point.getLatitude();
            if(maxLat < point.getLatitude())
                maxLat = point.getLatitude();
            if(minLng > point.getLongitude())
                minLng = point.getLongitude();
            if(maxLng < point.getLongitude())
                maxLng = point.getLongitude();

            prevPoint = point;
        }

        // The header starts with an empty name and zero for the last argument; only the values
        // worked out above are filled in.
        TrackHeader trackHeader = new TrackHeader(trackId, minTime, maxTime, trackLength, "", 0);
        trackHeader.setMinLat(minLat);
        trackHeader.setMinLng(minLng);
        trackHeader.setMaxLat(maxLat);
        trackHeader.setMaxLng(maxLng);

        return trackHeader;
    }

    /**
     * True as soon as any track to save matches an existing header. An empty list of tracks gives
     * false.
     */
    public static boolean thereIsDuplication(List<Track> tracksToSave, List<TrackHeader> trackHeaders) {
        for (Track trackToSave : tracksToSave){
            if (trackExists(trackToSave, trackHeaders))
                return true;
        }
        return false;
    }

    public static boolean trackExists(Track trackToSave, List<TrackHeader> trackHeaders) {
        // A track without a header is never counted as a duplicate.
        if(trackToSave.getTrackHeader()==null)
            return false;

        // A track counts as a duplicate when name, start and finish time match
        for (TrackHeader h : trackHeaders){
            if(trackToSave.getTrackHeader().getName().equals(h.getName()) &&
                    trackToSave.getTrackHeader().getStartTime() == h.getStartTime() &&
                    trackToSave.getTrackHeader().getFinishTime() == h.getFinishTime())
                return true;
        }
        return false;
    }

    /**
     * Returns false when the location service is missing or the provider check throws; the
     * exception is only logged.
     */
    public static boolean isGpsOn(Context context) {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsOn = false;

        if (locationManager != null) {
            try{
                gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }catch (Exception e) {
                Timber.e( e);
            }
        }
        return gpsOn;
    }

    /**
     * Adds the current hour and minute to the given name, so "Spring" becomes "Spring 14:05".
     */
    public static String getNewPlaceNameByDefault(Context context, String placeName) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

        String timeOfVisit = formatter.format(new Date(System.currentTimeMillis()));
        return placeName + " " + timeOfVisit;
    }

    // Default names end with the "HH:mm" time of creation
    public static boolean isPlaceNameByDefault(String placeName) {
        // Any colon anywhere counts, so a name the user typed with a colon is also treated as a
        // default name.
        return placeName.contains(":");
    }

    /**
     * Combines two accuracy radii as the root of the sum of their squares, truncated to an int: 3
     * and 4 give 5, while 1 and 1 give 1.41, truncated to 1.
     */
    public static int getTotalAccuracy(int accuracy, int otherAccuracy){
        return (int) Math.sqrt(accuracy*accuracy + otherAccuracy*otherAccuracy);
    }
}

package su.selralia.forestplaces.db;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A saved place. An id of 0 makes the database give the place a new id when it is inserted.
 * Gson writes the fields as they are to place.json.
 */
@Entity(tableName = "places")
public class PlaceEntity implements Parcelable {

    @PrimaryKey(autoGenerate = true)
    private long id;
    private String placeName;
    private String description;
    private long timeOfVisit;
    private String preferredPhotoUri;
    private String userId;
    @Embedded
    private PlaceLocation placeLocation;

    public PlaceEntity(long id, String placeName, String description, long timeOfVisit,
                       String preferredPhotoUri, String userId, PlaceLocation placeLocation) {
        this.id = id;
        this.placeName = placeName;
        this.description = description;
        this.timeOfVisit = timeOfVisit;
        this.preferredPhotoUri = preferredPhotoUri;
        this.userId = userId;
        this.placeLocation = placeLocation;
    }

    @Ignore
    public PlaceEntity(long id, String placeName, LatLng latLng, int sigma) {
        this(id, placeName, null, System.currentTimeMillis(), null, null,
                new PlaceLocation(latLng.latitude, latLng.longitude, sigma));
    }

    public long getId() {
        return id;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getTimeOfVisit() {
        return timeOfVisit;
    }

    public void setTimeOfVisit(long timeOfVisit) {
        this.timeOfVisit = timeOfVisit;
    }

    /**
     * Parses the text with the given SimpleDateFormat pattern. A text that does not match throws
     * IllegalArgumentException, and the visit time is then left as it was.
     */
    public void setTimeOfVisit(String text, String format) {
        try {
            this.timeOfVisit = new SimpleDateFormat(format, Locale.getDefault()).parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getPreferredPhotoUri() {
        return preferredPhotoUri;
    }

    public String getUserId() {
        return userId;
    }

    public PlaceLocation getPlaceLocation() {
        return placeLocation;
    }

    public void setPlaceLocation(PlaceLocation placeLocation) {
        this.placeLocation = placeLocation;
    }

    /**
     * A new Location of the place: its accuracy is the sigma and its time the visit time.
     */
    public Location getLocation() {
        Location location = new Location("");
        location.setLatitude(placeLocation.getLatitude());
        location.setLongitude(placeLocation.getLongitude());
        location.setAccuracy(placeLocation.getSigma());
        location.setTime(timeOfVisit);
        return location;
    }

    public LatLng getLatLng() {
        return new LatLng(placeLocation.getLatitude(), placeLocation.getLongitude());
    }

    /**
     * The distance from the location to the place, rounded to whole metres.
     */
    public int getDistanceTo(Location location) {
        return Math.round(location.distanceTo(getLocation()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Written in the order CREATOR reads it back.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(placeName);
        dest.writeString(description);
        dest.writeLong(timeOfVisit);
        dest.writeString(preferredPhotoUri);
        dest.writeString(userId);
        dest.writeDouble(placeLocation.getLatitude());
        dest.writeDouble(placeLocation.getLongitude());
        dest.writeInt(placeLocation.getSigma());
    }

    public static final Creator<PlaceEntity> CREATOR = new Creator<PlaceEntity>() {
        @Override
        public PlaceEntity createFromParcel(Parcel in) {
            return new PlaceEntity(in.readLong(), in.readString(), in.readString(), in.readLong(),
                    in.readString(), in.readString(),
                    new PlaceLocation(in.readDouble(), in.readDouble(), in.readInt()));
        }

        @Override
        public PlaceEntity[] newArray(int size) {
            return new PlaceEntity[size];
        }
    };
}

/*
 * Room entity for the summary row of one track, plus its Parcelable form. The box fields are
 * filled by setters after construction, and with them getMinDistanceToArea measures how far a
 * location lies from a track without loading its points.
 */
package su.selralia.forestplaces.db;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * The summary of a track, under the track's id: start and finish time, length in metres, name,
 * lock (above 0 keeps the track from deletion) and the latitude and longitude box of its points.
 */
@Entity(tableName = "track_headers")
public class TrackHeader implements Parcelable {

    @PrimaryKey
    private long trackId;
    /**
     * Start, finish and length are final and set only through the constructor, which Room also
     * uses to build rows.
     */
    private final long startTime;
    private final long finishTime;
    private final long length;
    private String name;
    private int locked;
    /**
     * The box is not a constructor parameter; it stays 0 until the setters fill it, and Room
     * restores it through those setters.
     */
    private double minLat;
    private double minLng;
    private double maxLat;
    private double maxLng;

    public TrackHeader(long trackId, long startTime, long finishTime, long length, String name, int locked) {
        this.trackId = trackId;
        this.startTime = startTime;
        this.finishTime = finishTime;
        this.length = length;
        this.name = name;
        this.locked = locked;
    }

    @Ignore
    private TrackHeader(Parcel in) {
        this(in.readLong(), in.readLong(), in.readLong(), in.readLong(), in.readString(), in.readInt());
        minLat = in.readDouble();
        minLng = in.readDouble();
        maxLat = in.readDouble();
        maxLng = in.readDouble();
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public long getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLocked() {
        return locked;
    }

    public void setLocked(int locked) {
        this.locked = locked;
    }

    public double getMinLat() {
        return minLat;
    }

    public void setMinLat(double minLat) {
        this.minLat = minLat;
    }

    public double getMinLng() {
        return minLng;
    }

    public void setMinLng(double minLng) {
        this.minLng = minLng;
    }

    public double getMaxLat() {
        return maxLat;
    }

    public void setMaxLat(double maxLat) {
        this.maxLat = maxLat;
    }

    public double getMaxLng() {
        return maxLng;
    }

    public void setMaxLng(double maxLng) {
        this.maxLng = maxLng;
    }

    /**
     * The distance in metres from the location to the nearest point of the track's box, 0 when
     * the location is inside it.
     */
    public int getMinDistanceToArea(Location location) {
        // Clamping each coordinate into the box gives its nearest point: a latitude of 55.5 with a
        // box from 55.0 to 55.2 clamps to 55.2, while a longitude inside the box stays unchanged.
        double lat = Math.min(Math.max(location.getLatitude(), minLat), maxLat);
        double lng = Math.min(Math.max(location.getLongitude(), minLng), maxLng);
        // Both clamps returned the input unchanged, so the location lies in the box; the exact
        // comparison holds because min and max return one of their arguments.
        if (lat == location.getLatitude() && lng == location.getLongitude()) {
            return 0;
        }
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), lat, lng, results);
        // Distance from the location to the clamped point, rounded to whole metres.
        return Math.round(results[0]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Written in the order the Parcel constructor reads it back.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(trackId);
        dest.writeLong(startTime);
        dest.writeLong(finishTime);
        dest.writeLong(length);
        dest.writeString(name);
        dest.writeInt(locked);
        dest.writeDouble(minLat);
        dest.writeDouble(minLng);
        dest.writeDouble(maxLat);
        dest.writeDouble(maxLng);
    }

    public static final Creator<TrackHeader> CREATOR = new Creator<TrackHeader>() {
        @Override
        public TrackHeader createFromParcel(Parcel in) {
            return new TrackHeader(in);
        }

        @Override
        public TrackHeader[] newArray(int size) {
            return new TrackHeader[size];
        }
    };
}

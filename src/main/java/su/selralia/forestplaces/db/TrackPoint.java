/*
 * Room entity for one stored fix, plus its Parcelable form. All fields except id and trackId are
 * fixed at construction, and distanceTo measures between two fixes with Android's location math.
 */
package su.selralia.forestplaces.db;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * One fix of a track: the points that share a trackId make one track. The sigma is the accuracy
 * in metres.
 */
@Entity(tableName = "track_points")
public class TrackPoint implements Parcelable {

    /**
     * Room fills it on insert when it is 0; TrackDao orders a track's points by it, so insertion
     * order is the track's order.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;
    /**
     * Settable after construction, unlike the fix values.
     */
    private long trackId;
    private final long pointTime;
    private final double latitude;
    private final double longitude;
    private final int sigma;

    public TrackPoint(long trackId, long pointTime, double latitude, double longitude, int sigma) {
        this.trackId = trackId;
        this.pointTime = pointTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.sigma = sigma;
    }

    @Ignore
    private TrackPoint(Parcel in) {
        this(in.readLong(), in.readLong(), in.readDouble(), in.readDouble(), in.readInt());
        id = in.readLong();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public long getPointTime() {
        return pointTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getSigma() {
        return sigma;
    }

    /**
     * The distance to the other point in metres.
     */
    public float distanceTo(TrackPoint point) {
        // distanceBetween writes the distance into results[0]; a one-element array asks for no
        // bearings.
        float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, point.getLatitude(), point.getLongitude(), results);
        return results[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Written in the order the Parcel constructor reads it back.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(trackId);
        dest.writeLong(pointTime);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(sigma);
        // id goes last because the Parcel constructor must pass the first five values to this()
        // before it can read anything else.
        dest.writeLong(id);
    }

    public static final Creator<TrackPoint> CREATOR = new Creator<TrackPoint>() {
        @Override
        public TrackPoint createFromParcel(Parcel in) {
            return new TrackPoint(in);
        }

        @Override
        public TrackPoint[] newArray(int size) {
            return new TrackPoint[size];
        }
    };
}

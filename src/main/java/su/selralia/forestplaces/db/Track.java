/*
 * Bundles a track's header and its ordered points so a whole track can travel between components
 * as one Parcelable.
 */
package su.selralia.forestplaces.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

import su.selralia.forestplaces.utils.PlaceTools;

/**
 * A track's header together with its points. The header may be null when none was stored.
 */
public class Track implements Parcelable {

    /**
     * The list is kept as given, not copied, so later changes to the caller's list show here.
     */
    private final TrackHeader trackHeader;
    private final List<TrackPoint> listOfPoints;

    public Track(TrackHeader trackHeader, List<TrackPoint> listOfPoints) {
        this.trackHeader = trackHeader;
        this.listOfPoints = listOfPoints;
    }

    /**
     * Reads in the order writeToParcel writes, header first; a null header written by
     * writeParcelable reads back as null.
     */
    private Track(Parcel in) {
        trackHeader = in.readParcelable(TrackHeader.class.getClassLoader());
        listOfPoints = in.createTypedArrayList(TrackPoint.CREATOR);
    }

    public TrackHeader getTrackHeader() {
        return trackHeader;
    }

    public List<TrackPoint> getListOfPoints() {
        return listOfPoints;
    }

    /**
     * The box around the points, null when there are none.
     */
    public LatLngBounds getBounds() {
        return PlaceTools.getTrackBounds(listOfPoints);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(trackHeader, flags);
        // writeTypedList stores the count and then each point through its own writeToParcel;
        // createTypedArrayList rebuilds them with TrackPoint.CREATOR.
        dest.writeTypedList(listOfPoints);
    }

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };
}
